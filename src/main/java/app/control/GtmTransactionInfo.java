package app.control;

/**
 * One slot of GtmTransactionManager's transaction table. Each slot keeps its own snapshot
 * object, which getSnapshot fills.
 */
final class GtmTransactionInfo {
    int handle;
    int gxid;
    int state;
    int coordId;
    int backendId;
    long threadId;
    int xmin;
    int flags;
    int subCount;
    int lockCount;
    boolean inUse;
    boolean excluded;
    boolean snapshotSet;
    GtmSnapshot snapshot = new GtmSnapshot();
}
