/*
 * Tracks which client connections occupy a fixed table of slots, and sends the disconnect message
 * for a slot whose worker has stopped. All state is static and guarded by one lock object, so
 * every instance shares the table and building a new pool resets it. A slot moves through three
 * steps: addThread stores the socket and counts it active, removeThread only flags it removed when
 * the worker stops, and sendDisconnect, given that slot's index, writes the disconnect message,
 * closes the stored socket and frees the slot. A slot that still holds a socket is not reused
 * until that last step.
 */
package app.gtm.proxy;

import app.io.ByteCodec;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class WorkerPool {
    private static int slotCount;
    private static WorkerSlot[] slots;
    private static int nextIndex;
    private static int activeCount;
    private static int logLevel;
    /**
     * Slot count used by both public constructors.
     */
    private static int defaultSlots = 512;

    private static Object lock;

    private WorkerPool(int size, ProxyThreadInfo info, int level, boolean timestamp) {
        lock = new Object();
        slotCount = size;
        nextIndex = 0;
        activeCount = 0;
        slots = new WorkerSlot[size];
        // Every slot starts free, with no socket and not removed.
        for (int i = 0; i < size; i++) {
            slots[i] = new WorkerSlot(this);
        }

        logLevel = level;
    }

    public WorkerPool(ProxyThreadInfo info, int level, boolean timestamp) {
        this(defaultSlots, info, level, timestamp);
    }

    public WorkerPool(ProxyThreadInfo info) {
        this(defaultSlots, info, 0, false);
    }

    public static int addThread(Socket socket) {
        int i = 0;
        synchronized (lock) {
            // One slot always stays unused: with 512 slots and 510 active the check passes and the
            // count becomes 511, and the next call gets -1. Because activeCount equals the number
            // of slots holding a socket, the scan below always finds a free one.
            if (slotCount <= activeCount + 1) {
                return -1;
            }

            // Takes the first slot without a socket
            for (i = 0; (i < slotCount) && (slots[i].socket != null); i++) {
            }
            slots[i].socket = socket;
            slots[i].removed = false;
            activeCount += 1;

            if (4 <= logLevel) {
                System.out.println("GTMProxy_Threads.GTMProxy_ThreadAdd:   thrinfo[" + i + "]    gt_active_thread_num = " + activeCount + "     gt_thread_count = " + 0);

                if (5 <= logLevel) {
                    for (int j = 0; j < slotCount; j++) {
                        if (slots[j].socket != null) {
                            System.out.println("    thrinfo[" + j + "].sort != null");
                        }
                    }
                }
            }
        }
        return i;
    }

    public static void removeThread(int slot) {
        synchronized (lock) {
            // Only flags the slot; the socket and active count stay until sendDisconnect, and
            // repeat calls do nothing.
            if (!slots[slot].removed) {
                slots[slot].removed = true;

                if (4 <= logLevel) {
                    System.out.println("GTMProxy_Threads.removeThread(" + slot + ")");
                }
            }
        }
    }

    /**
     * Sends only the trailing 20 bytes and waits for no reply; backendId is 0 because its bytes
     * lie in the unsent part.
     */
    public final void disconnectBackend(Socket socket, int slot) {
        sendDisconnect(false, socket, 0, slot);
    }

    public final void disconnectBackendWithReply(Socket socket, int backendId, int slot) {
        sendDisconnect(true, socket, backendId, slot);
    }

    /**
     * Does nothing beyond logging unless the slot is marked removed. In that case it fills in the
     * template, sends it on the given socket, optionally reads one reply, and frees the slot, all
     * under the lock. Holding the lock across the network write and read keeps addThread and
     * removeThread waiting until it finishes.
     */
    private static void sendDisconnect(boolean expectReply, Socket socket, int backendId, int slot) {
        byte[] reply = new byte[10];

        // The first 17 bytes are only sent when a reply is expected
        byte[] message = {77, 0, 0, 0, 36, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 67, 0, 0, 0, 10, 0, 0, 0, 0, 0, 28, 70, 0, 0, 0, 8, 0, 0, 0, 27};
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            synchronized (lock) {
                if (slots[slot].removed) {
                    // backendId goes into bytes 5-8, which only the reply form sends, while the
                    // slot index goes little-endian into bytes 22-23, which both forms send.
                    ByteCodec.writeIntBigEndian(message, backendId, 5);

                    message[6] = 1;

                    ByteCodec.writeShortLittleEndian(message, (short) slot, 22);

                    try {
                        if (expectReply) {
                            out.write(message, 0, 37);
                        } else {
                            out.write(message, 17, 20);
                        }

                        out.flush();

                        if (4 <= logLevel) {
                            System.out.println("GTMProxy_Threads.backendDisconnect: send *** MSG_BACKEND_DISCONNECT *** to GTM");
                        }

                        if (expectReply) {
                            DataInputStream in = new DataInputStream(socket.getInputStream());

                            // One read of up to 10 bytes; a failed read is only logged, and the
                            // slot is freed regardless.
                            int read = in.read(reply);
                            if (read <= 0) {
                                System.err.println("FATAL: MSG_BACKEND_DISCONNECT Failure.");
                            }

                            assert (read == 9);
                        }
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }

                    try {
                        // Closes the client socket stored by addThread, not the socket the message
                        // was written to.
                        if (slots[slot].socket != null) {
                            slots[slot].socket.close();
                        }
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }

                    // Frees the slot for addThread and undoes its increment of activeCount.
                    slots[slot].socket = null;
                    slots[slot].removed = false;
                    activeCount -= 1;
                }

                if (5 <= logLevel) {
                    for (int j = 0; j < slotCount; j++)
                        if (slots[j].socket != null)
                            System.out.println("    thrinfo[" + j + "].sort != null");
                }
            }
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }
}
