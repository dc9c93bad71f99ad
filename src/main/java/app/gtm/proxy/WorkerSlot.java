package app.gtm.proxy;

import java.net.Socket;

final class WorkerSlot {
    Socket socket;
    boolean inUse;

    public WorkerSlot(WorkerPool pool) {
        this.socket = null;
        this.inUse = false;
    }
}
