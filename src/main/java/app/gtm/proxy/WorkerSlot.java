/*
 * One pool table entry: the occupying socket, null when free, and whether its worker has stopped.
 */
package app.gtm.proxy;

import java.net.Socket;

final class WorkerSlot {
    Socket socket;
    boolean removed;

    public WorkerSlot(WorkerPool pool) {
        this.socket = null;
        this.removed = false;
    }
}
