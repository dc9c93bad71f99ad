/*
 * Serves one coordinator connection on its own thread. It claims a slot in the worker pool and
 * answers the opening 'A' startup message. It then loops, taking each socket read as one message
 * and turning transaction and snapshot commands into pending entries on the shared
 * ProxyThreadInfo. Request bytes are parsed through a ByteBuffer that wraps the same array; it is
 * big-endian by default and switches to little-endian only while reading transaction ids. However
 * the loop ends, the finally block closes the socket, marks the pool slot removed and queues a
 * disconnect for this worker id, and that removed mark is what later lets
 * WorkerPool.sendDisconnect free the slot.
 */
package app.gtm.proxy;

import app.io.ByteCodec;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ClientWorker extends Thread {
    private Socket clientSocket;
    private WorkerPool pool;
    private ProxyThreadInfo info;
    private int workerId;
    private int backendPid;
    private boolean isProxy;
    private int logLevel;

    public ClientWorker(Socket socket, WorkerPool pool, ProxyThreadInfo info,
                        int logLevel, boolean timestamp) {
        // Stays -1 until run() claims a pool slot.
        this.workerId = -1;

        this.clientSocket = socket;
        this.pool = pool;
        this.info = info;
        this.logLevel = logLevel;
    }

    @Override
    public void run() {
        // Each read fills at most 2048 bytes and is taken as one whole message; wrapping the array
        // lets requestBuffer parse whatever the latest read put there without copying.
        byte[] request = new byte[2048];
        byte[] response = new byte[2048];
        ByteBuffer requestBuffer = ByteBuffer.wrap(request);
        ByteBuffer responseBuffer = ByteBuffer.wrap(response);
        DataOutputStream out = null;
        DataInputStream in = null;

        // A full pool returns -1, and that stops the whole process, not just this thread.
        this.workerId = this.pool.addThread(this.clientSocket);
        if (this.workerId == -1) {
            System.err.println("ERROR: GTMProxyThreads.GTMProxy_ThreadAdd() can't add this Thread.");
            System.exit(-1);
        }
        try {
            out = new DataOutputStream(this.clientSocket.getOutputStream());
            in = new DataInputStream(this.clientSocket.getInputStream());
            // The first read must hold the startup message; returning here still runs the finally
            // block, so the slot is marked removed and a disconnect is queued.
            int firstRead = in.read(request);
            if (firstRead <= 0) {
                System.err.println("ERROR: GTMProxy_Worker: Can't read message from coordinator.");
                return;
            }

            if (request[0] != 'A') {
                System.err.println("ERROR: GTMProxy_Worker: Invalid message from coordinator.");
                return;
            }

            // A startup reply that can't be written ends the worker through the same finally path.
            if (!handleStartup(this.pool, this.workerId, out, request)) {
                return;
            }

            boolean running = true;

            while (running) {
                int length = 0;
                int read = 0;

                // Level 5 and above traces each loop step; level 4 logs each queued transaction
                // command.
                if (5 <= this.logLevel) {
                    System.out.println("GTMProxy_Worker:mainLoop before in.read()");
                }

                // clear() moves the position back to 0 so each message is parsed from the start of
                // the array, but it keeps the byte order, which is why every little-endian read
                // below restores BIG_ENDIAN.
                requestBuffer.clear();
                responseBuffer.clear();

                try {
                    // An IOException here leaves the loop without the stack trace that the outer
                    // catch would print.
                    read = in.read(request);
                } catch (IOException readException) {
                    if (5 <= this.logLevel) {
                        System.out.println("GTMProxy_Worker:mainLoop in.read() BREAK WHILE LOOP");
                    }
                    break;
                }

                if (5 <= this.logLevel) {
                    System.out.println("GTMProxy_Worker:mainLoop after in.read()");
                }

                // End of stream (-1) or an empty read ends the loop normally.
                if ((read == -1) || (read == 0)) {
                    running = false;

                    if (5 <= this.logLevel) {
                        System.out.println("GTMProxy_Worker:mainLoop after in.read() <= 0   BREAK WHILE LOOP");
                    }
                } else {
                    // Byte 0 is the message type, bytes 1-4 a big-endian length, and for 'C' bytes
                    // 5-8 the command; for example 'C', 0,0,0,12, 0,0,0,4 gives type 'C', length
                    // 12 and command 4.
                    byte messageType = requestBuffer.get();
                    length = requestBuffer.getInt();

                    switch (messageType) {
                        case 'A':
                            if (5 <= this.logLevel) {
                                System.out.println("ERROR: GTMProxy_Worker: Invalid message from coordinator.");
                            }

                            // A repeated startup message is answered again, and a reply that can't
                            // be written stops the loop.
                            running = handleStartup(this.pool, this.workerId, out, request);
                            break;
                        case 'C':
                            if (5 <= this.logLevel) {
                                System.out.println("GTMProxy_Worker:mainLoop 'C'Massage");
                            }

                            // Every command's arguments start at offset 9, right after this int.
                            int command = requestBuffer.getInt();

                            switch (command) {
                                case 2:
                                    // Command 2 only consumes one int argument; nothing is queued
                                    // and no reply is written here.
                                    requestBuffer.getInt();

                                    switch (command) {
                                        case 2:
                                            break;
                                        default:
                                            assert (false);
                                    }

                                    break;
                                case 4:
                                    // Reads the isolation level, then a one-byte flag where any
                                    // nonzero value is true, and queues both with the command for
                                    // info to handle.
                                    int isoLevel = requestBuffer.getInt();
                                    boolean beginFlag = requestBuffer.get() != 0;
                                    if (4 <= this.logLevel) {
                                        System.out.println("GTMProxy_Worker(" + this.workerId + ").ProcessTransactionCommand(MSG_TXN_BEGIN_GETGXID) : iso_level=" + isoLevel);
                                    }

                                    this.info.addPendingCommand(this.workerId, this.clientSocket, command, beginFlag, isoLevel);
                                    break;
                                case 7:
                                case 9:
                                    boolean txnFlag = requestBuffer.get() != 0;
                                    // The transaction id is little-endian, unlike the length and
                                    // command, so the order is switched just for this read; from
                                    // offset 9 the layout is a flag byte, then the gxid at offsets
                                    // 10-13.
                                    requestBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    int gxid = requestBuffer.getInt();
                                    if ((4 <= this.logLevel) && (command == 7)) {
                                        System.out.println("GTMProxy_Worker(" + this.workerId + ").ProcessTransactionCommand(MSG_TXN_COMMIT) : gxid=" + gxid);
                                    } else if ((4 <= this.logLevel) && (command == 9)) {
                                        System.out.println("GTMProxy_Worker(" + this.workerId + ").ProcessTransactionCommand(MSG_TXN_ROLBACK) : gxid=" + gxid);
                                    }

                                    // Restoring big-endian matters because clear() keeps the
                                    // order, so the next message's length would otherwise be read
                                    // little-endian.
                                    requestBuffer.order(ByteOrder.BIG_ENDIAN);

                                    this.info.addPendingCommand(this.workerId, this.clientSocket, command, txnFlag, gxid);
                                    break;
                                case 26:
                                    // Same layout as command 4: isolation level, then flag.
                                    int autovacuumIsoLevel = requestBuffer.getInt();
                                    boolean autovacuumFlag = requestBuffer.get() != 0;
                                    if (4 <= this.logLevel) {
                                        System.out.println("GTMProxy_Worker(" + this.workerId + ").ProcessTransactionCommand(MSG_TXN_BEGIN_GETGXID_AUTOVACUUM) : iso_level=" + autovacuumIsoLevel);
                                    }

                                    this.info.addPendingCommand(this.workerId, this.clientSocket, command, autovacuumFlag, autovacuumIsoLevel);
                                    break;
                                case 11:
                                    System.err.println("FATAL: Support not yet added for these message types");
                                    System.err.println("                        processTransactionCommand   MSG_TXN_GET_GXID  ***** Do Nothing");

                                    // System.exit stops the whole proxy, every other worker
                                    // included.
                                    System.exit(-1);
                                    break;
                                case 3:
                                    System.err.println("FATAL: Support not yet added for these message types");
                                    System.err.println("                        processTransactionCommand   MSG_TXN_BEGIN ***** Do Nothing");

                                    System.exit(-1);
                                    break;
                                case 6:
                                    // Passes the declared length and the buffer positioned just
                                    // after the command at offset 9, so info reads the rest of the
                                    // body itself.
                                    this.info.addProxyPendingCommand(this.workerId, this.clientSocket, command, length, requestBuffer);
                                    break;
                                case 12:
                                    // A zero first byte means no transaction id follows, and info
                                    // is only asked to sync its pending work; otherwise a flag and
                                    // a little-endian gxid follow, read as for commit and
                                    // rollback.
                                    boolean hasSnapshot = requestBuffer.get() != 0;
                                    if (!hasSnapshot) {
                                        this.info.syncPending();
                                    } else {
                                        boolean snapshotFlag = requestBuffer.get() != 0;
                                        requestBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                        int snapshotGxid = requestBuffer.getInt();
                                        if (4 <= this.logLevel) {
                                            System.out.println("GTMProxy_Worker(" + this.workerId + ").ProcessSnapshotCommand(MSG_SNAPSHOT_GET) : gxid=" + snapshotGxid);
                                        }

                                        requestBuffer.order(ByteOrder.BIG_ENDIAN);
                                        this.info.addPendingCommand(this.workerId, this.clientSocket, command, snapshotFlag, snapshotGxid);
                                    }
                                    break;
                                case 14:
                                    System.err.println("FATAL: MSG_SNAPSHOT_GXID_GET received !!!");
                                    System.err.println("\tGoing down.......");

                                    System.exit(-1);
                                    break;
                                case 5:
                                case 8:
                                case 13:
                                case 24:
                                case 25:
                                // These codes, and any code not listed, close this connection and
                                // then stop the process.
                                default:
                                    System.err.println("FATAL: Invalid message received.");
                                    System.err.println("\tGoing down.......");
                                    try {
                                        this.clientSocket.close();
                                    } catch (Exception ignored) {
                                    }
                                    System.exit(-1);
                                    break;
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                    // Same pass-through as command 6.
                                    this.info.addProxyPendingCommand(this.workerId, this.clientSocket, command, length, requestBuffer);
                                    break;
                                }

                            break;
                        // Any message type other than 'A' or 'C' ends the loop normally.
                        default:
                            if (this.logLevel > 0) {
                                System.out.println("GTMProxy_Worker:mainLoop 'X'Massage  BREAK WHILE LOOP");
                            }

                            running = false;
                    }
                }
            }
        }
        catch (Exception exception)
        {
            // Any other failure is printed and the socket closed; the finally block closes it
            // again, which a closed Socket ignores.
            exception.printStackTrace();
            try
            {
                this.clientSocket.close();
            } catch (Exception closeException) {
                closeException.printStackTrace();
            }
        }
        finally
        {
            if (this.logLevel > 0) {
                System.out.println("GTMProxy_Worker(" + this.workerId + ")  stopped.");
            }
            try {
                this.clientSocket.close();
            } catch (Exception closeException) {
                closeException.printStackTrace();
            }

            if (5 <= this.logLevel) {
                System.err.println("GTMProxy_Worker:after mainLoop: before GTMProxyThreads.removeThread(" + this.workerId + ") + GTMProxyThreadInfo.setDisconnectHandle_and_Notify(" + this.workerId + ")");
            }

            // This only marks the slot removed; the socket reference and active count are released
            // later by WorkerPool.sendDisconnect, which acts only on removed slots, and
            // addDisconnect hands this id to info.
            this.pool.removeThread(this.workerId);
            this.info.addDisconnect(this.workerId);

            if (5 <= this.logLevel) {
                System.err.println("GTMProxy_Worker:after mainLoop: after GTMProxyThreads.removeThread(" + this.workerId + ") + GTMProxyThreadInfo.setDisconnectHandle_and_Notify(" + this.workerId + ")");
            }
        }
    }

    /**
     * Parses the startup message at fixed offsets: a big-endian length at offset 1 (expected to be
     * 12), the backend pid little-endian at 5, and the proxy flag at 9. It then writes a 5-byte
     * reply, 'R' followed by a big-endian length of 4, and returns false only when that reply
     * can't be written. The asserts run only when assertions are enabled.
     */
    private boolean handleStartup(WorkerPool workerPool, int id, DataOutputStream out, byte[] message) {
        assert (message[0] == 'A');

        int length = ByteCodec.readIntBigEndian(message, 1);
        assert (length == 12);

        this.backendPid = ByteCodec.readIntLittleEndian(message, 5);
        this.isProxy = (message[9] != 0);

        // A length of 4 covers only the length field itself, so the reply carries no body.
        byte[] reply = {'R', 0, 0, 0, 4};
        try {
            out.write(reply, 0, 5);

            out.flush();
        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
            return false;
        }

        return true;
    }
}
