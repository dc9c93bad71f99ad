/*
 * Checks that PipeChannel hands frames over one at a time between threads. A frame written by a
 * thread that has already ended can still be read, and a reader thread that ended after taking a
 * frame leaves the pipe usable. A second writer stays blocked until the frame before it is read.
 */
package app.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;

class PipeChannelTest {

    /** mgtm's threads come and go: frames pass whether their writer or the last reader has ended. */
    @Test
    void framesPassOneAtATimeBetweenThreadsThatEnd() throws Exception {
        PipeChannel pipe = new PipeChannel();
        byte[] buffer = new byte[8];
        // The length argument 3 sends only the first three of the four bytes, and readFrame
        // returns that count.
        Thread writer = new Thread(() -> pipe.writeFrame(new byte[] {1, 2, 3, 4}, 3));
        writer.start();
        writer.join();
        assertEquals(3, pipe.readFrame(buffer));
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(buffer, 3));

        pipe.writeFrame(new byte[] {5}, 1);
        Thread reader = new Thread(() -> {
            try {
                pipe.readFrame(new byte[8]);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        reader.start();
        reader.join();
        // This write returns only because the ended reader thread took frame {5}; otherwise the
        // main thread would block here.
        pipe.writeFrame(new byte[] {6, 7}, 2);
        AtomicBoolean secondWritten = new AtomicBoolean();
        Thread second = new Thread(() -> {
            pipe.writeFrame(new byte[] {8}, 1);
            secondWritten.set(true);
        });
        second.start();
        // The 200 ms pause lets an unblocked writer finish first, so the check below is likely to
        // catch a write that did not wait, but not certain to.
        Thread.sleep(200);
        assertFalse(secondWritten.get(), "a frame waits until the one before it is taken");
        assertEquals(2, pipe.readFrame(buffer));
        assertEquals(7, buffer[1]);
        // The read above should release the blocked writer, so this join returns and frame {8} is
        // the next one read.
        second.join();
        assertEquals(1, pipe.readFrame(buffer));
        assertEquals(8, buffer[0]);
    }
}
