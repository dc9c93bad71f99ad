package app.io;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries one frame at a time over a connected pipe pair. pendingWrites is 1 from the start of a
 * write until a reader finishes the frame.
 */
public class PipeChannel {

    private PipedInputStream input;
    private PipedOutputStream output;
    private Object readLock;
    private Object writeLock;
    private AtomicInteger pendingWrites;

    public PipeChannel() {
        try {
            // WRITE SIDE {[FOUR BIG-ENDIAN LENGTH BYTES][VARIABLE LENGTH PACKAGE]}

            this.input = new PipedInputStream();
            // If connecting fails, the exception is only printed and the streams may stay null.
            this.output = new PipedOutputStream(input);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.readLock = new Object();
        this.writeLock = new Object();
        this.pendingWrites = new AtomicInteger(0x00000000);
    }

    /**
     * Only the input end is closed and dropped.
     */
    public final void close() {
        if (this.input != null) {
            try {
                this.input.close();
            } catch (Exception ex) {
                System.err.println(ex);
                ex.printStackTrace();
            }
        }
        this.input = null;
    }

    public final void writeFrame(byte[] buffer, int length) {
        byte[] size = new byte[4];
        assert size.length == 4;
        // A length of 300 is sent as 00 00 01 2C.
        size[0] = (byte)(length >> 24);
        size[1] = (byte)(length >>> 16);
        size[2] = (byte)(length >>> 8);
        size[3] = (byte)length;

        try {
            synchronized(this.writeLock) {
                // The spin holds writeLock, so other writers block until readFrame brings the
                // count back to zero.
                while (this.pendingWrites.get() != 0x00000000) {
                    // busy-wait until the reader has taken the previous frame
                }
                // pending writes has to be zero because of the above loop
                this.pendingWrites.incrementAndGet();
                assert this.pendingWrites.get() == 0x00000001;

                // A piped write blocks while the pipe buffer is full, until the reader drains it.
                this.output.write(size, 0, 4);
                this.output.write(buffer, 0, length);
                this.output.flush();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final int readFrame(byte[] buffer) {
        byte[] size = new byte[4];
        int length = -1;

        try {
            synchronized(this.readLock) {
                assert this.pendingWrites.get() == 0x00000001;

                // The result is the count from a single read call. buffer must be at least the
                // announced length.
                this.input.read(size, 0, 4);
                assert size.length == 4;
                length = this.input.read(buffer, 0, (size[0] & 0xff) << 24 | 
                                                    (size[1] & 0xff) << 16 |
                                                    (size[2] & 0xff) << 8 |
                                                    (size[3] & 0xff));
            }
        } 
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            // release the frame and return even if the read failed
            this.pendingWrites.decrementAndGet();
            assert this.pendingWrites.get() == 0x00000000;
            // A return inside finally discards any exception still in flight. If the read threw,
            // the result is -1.
            return length;
        }
    }
}
