package app.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Carries one frame at a time between threads: a writer waits until a reader has taken the
 * previous frame. Any thread may write or read, and the channel outlives the threads that used
 * it.
 */
public class PipeChannel {

    private final BlockingQueue<byte[]> frames = new ArrayBlockingQueue<byte[]>(1);

    /**
     * Drops a frame that no reader has taken.
     */
    public final void close() {
        this.frames.clear();
    }

    public final void writeFrame(byte[] buffer, int length) {
        try {
            this.frames.put(Arrays.copyOf(buffer, length));
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Waits for the next frame and copies it to buffer, which must hold it; returns its length.
     */
    public final int readFrame(byte[] buffer) throws IOException {
        byte[] frame;
        try {
            frame = this.frames.take();
        } catch (InterruptedException ex) {
            throw new InterruptedIOException("readFrame interrupted");
        }
        System.arraycopy(frame, 0, buffer, 0, frame.length);
        return frame.length;
    }
}
