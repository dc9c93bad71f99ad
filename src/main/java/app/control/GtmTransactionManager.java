/*
 * Hands out transaction handles from a fixed table of 2048 reusable slots, gives them rising
 * global ids (gxids), and builds snapshots listing which gxids are still running. A handle is
 * taken by beginTransactions and added to openTransactions, then given a gxid by assignGxids. It
 * is read by getSnapshot and freed by commitTransactions, rollbackTransactions or releaseSession,
 * and freeing can move latestCompletedXid forward, which sets the xmax of later snapshots. xidLock
 * guards the id counter and gtmState, while txnLock guards the open list and the slot entries.
 * Failures are reported through ErrorResponseBuilder.setPayload with code 1 and, for multi-handle
 * calls, a status of -1 per handle.
 */
package app.control;

import app.config.ErrorResponseBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class GtmTransactionManager {
    /**
     * Guards nextXid and gtmState; assignGxids, getNextXid and setNextXid take it, so two threads
     * never read the same nextXid before it is advanced.
     */
    private Object xidLock;
    /**
     * Guards openTransactions and the slot entries' fields during begin, release, state changes
     * and snapshot building; it is separate from xidLock, so id assignment does not wait for
     * snapshot work.
     */
    private Object txnLock;
    /**
     * Entries that have begun and are not yet released, in begin order; getSnapshot,
     * findHandleByGxid, releaseSession and dumpState walk it. Being static, it is shared by every
     * instance and replaced by each constructor call.
     */
    private static ArrayList<GtmTransactionInfo> openTransactions;
    /**
     * Size of the slot table, so valid handles run from 0 to 2047.
     */
    private int maxTxnSlots = 2048;
    /**
     * Slot handed out most recently; -1 makes the first search start at slot 0.
     */
    private int lastSlot = -1;
    /**
     * Next gxid to hand out; isXidNormal treats ids below 3 as not normal, so counting starts at
     * 3.
     */
    private int nextXid = 3;

    private int oldestXid = 3;
    /**
     * The warn and stop limits are not assigned in this class and keep the value 0, which makes
     * assignGxids skip its limit check.
     */
    private int xidWarnLimit; 
    private int xidStopLimit; 
    private int xidWrapLimit; 
    /**
     * Recent global xmin from the latest getSnapshot call, kept here for dumpState.
     */
    private int recentGlobalXmin;
    /**
     * Highest normal gxid among released transactions; getSnapshot uses one past it as the
     * snapshot xmax.
     */
    private int latestCompletedXid = 3;

    /**
     * Chooses how releaseSession matches a session's transactions: by coordinator id and backend
     * id when true, by calling thread and backend id when false.
     */
    private boolean multiplexed = false;
    /**
     * One reusable entry per handle; begin marks an entry in use and release clears the flag
     * instead of dropping the object.
     */
    private static GtmTransactionInfo [] txnInfoSlots; 
    /* 0 = initializing, 1 = running, 2 = shutting down */
    private int gtmState;

    /**
     * Trace threshold: above 0 logs per-handle errors, 4 and up logs session release and begin, 5
     * and up logs dumpState and per-call detail.
     */
    public int logLevel;

    /*
     * ignoredCount and ignoredFlag are accepted but not used
     */
    public GtmTransactionManager(int startXid, int ignoredCount, boolean multiplexed, int logLevel, boolean ignoredFlag)
    {
        openTransactions = new ArrayList<GtmTransactionInfo>();
        txnInfoSlots = new GtmTransactionInfo[maxTxnSlots];
        // Every slot object is built here, so getTxnInfo and beginTransactions can index
        // txnInfoSlots without null checks.
        for (int slot = 0; slot < maxTxnSlots; slot++) {
            txnInfoSlots[slot] = new GtmTransactionInfo();
        }
        gtmState = 0;
        xidLock = new Object();
        txnLock = new Object();
        this.logLevel = logLevel;
        this.multiplexed = multiplexed;

        // A start id of 0 leaves nextXid at 3 and gtmState at 0, and any other value also sets
        // state 1 through setNextXid. Example: startXid 100 gives nextXid 100 and
        // latestCompletedXid 99, while startXid 0 gives latestCompletedXid -1, which getSnapshot
        // raises to 3 for its xmax.
        if (isNonZero(startXid)) {
            setNextXid(startXid);
        }
        latestCompletedXid = startXid - 1;
    }

    /**
     * Print the manager state and all open transactions
     */
    public
    void dumpState(String title)
    {
        // Prints only at log level 5 or more; the list walk holds txnLock so entries are not added
        // or removed while they are printed.
        if (5 <= logLevel) {
            System.out.println("--" + title + "--  thread_id = " + Thread.currentThread().getId());
            System.out.println("\tgt_gtm_state:" + gtmState);
            System.out.println("\tgt_nextXid:" + nextXid);
            System.out.println("\tgt_oldestXid:" + oldestXid);
            System.out.println("\tgt_latestCompletedXid:" + latestCompletedXid);
            System.out.println("\tgt_recent_global_xmin:" + recentGlobalXmin);
            System.out.println("\tgt_lastslot:" + lastSlot);

            synchronized(txnLock) {
                int index = 0;
                for (GtmTransactionInfo txn : openTransactions) {
                    System.out.println("\t\t[" + index + "]");
                    System.out.println("\t\tgti_handle:" + txn.handle);
                    System.out.println("\t\tgti_gxid:" + txn.gxid);
                    System.out.println("\t\tgti_state:" + txn.state);
                    System.out.println("\t\tgti_coordid:" + txn.coordId);
                    System.out.println("\t\tgti_xmin:" + txn.xmin);
                    System.out.println("\t\tgti_backend_id/:" + txn.backendId);
                    System.out.println("\t\tgti_thread_id/:" + txn.threadId);
                    System.out.println("\t\tgti_datanodecount:" + 0);
                    System.out.println("\t\tgti_coordcount:" + 0);
                    System.out.println("\t\tgti_xmin:" + txn.xmin);
                    System.out.println("\t\tgti_snapshot_set:" + (txn.snapshotSet ? "true" : "false"));

                    // Shows the snapshot stored on the entry, which getSnapshot fills by copying,
                    // not the object getSnapshot returns.
                    GtmSnapshot snapshot = txn.snapshot;
                    System.out.println("\t\t\tsn_xmin:" + snapshot.xmin);
                    System.out.println("\t\t\tsn_xmax:" + snapshot.xmax);
                    System.out.println("\t\t\tsn_recent_global_xmin:" + snapshot.recentGlobalXmin);
                    System.out.println("\t\t\tsn_xcnt:" + snapshot.xcnt);
                    for (int j = 0; j < snapshot.xipList.size(); j++) {
                        System.out.println("\t\t\t\tsn_xip[" + j + "] = " + snapshot.xipList.get(j));
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Treats 0 as not set for the start id, the warn limit, start_xid and an entry's xmin.
     */
    public static
    boolean isNonZero(int value)
    {
        if (value != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Find handle based on GXID
     */
    public
    int findHandleByGxid(int gxid)
    {
        // Linear scan under txnLock that returns the first open entry with that gxid, or -1 if
        // none matches; searching for 0 finds an entry that has begun but has no gxid yet, because
        // beginTransactions resets gxid to 0.
        synchronized(txnLock) {

            Iterator<GtmTransactionInfo> it = openTransactions.iterator();

            while (it.hasNext()) {
                GtmTransactionInfo txn = it.next();

                if (txn.gxid == gxid) {
                    return txn.handle;
                }
            }
        }
        return -1;
    }


    /**
     * Ids 0, 1 and 2 and all negative values count as not normal; the snapshot code only orders
     * and lists normal ids.
     */
    private static 
    boolean isXidNormal(int cxid)
    {
        if (cxid >= 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For two normal ids the sign of the difference decides, and since both are at least 3 the
     * subtraction cannot overflow, so the result equals xid < cxid. Example: isXidBefore(15, 21)
     * is true, and isXidBefore(21, 21) is false.
     */
    private
    boolean isXidBefore(int xid, int cxid)
    {
        if (isXidNormal(xid) && isXidNormal(cxid)) {
            if (xid - cxid < 0) {
                return true;
            } else {
                return false;
            }
        }

        return (xid < cxid);
    }

    /**
     * Complement of isXidBefore: true when xid equals or follows cxid, e.g. isXidNotBefore(21, 21)
     * is true.
     */
    private
    boolean isXidNotBefore(int xid, int cxid)
    {
        if (isXidNormal(xid) && isXidNormal(cxid)) {
            if (xid - cxid >= 0) {
                return true;
            } else {
                return false;
            }
        }

        return (xid >= cxid);
    }

    /**
     * Maps a handle to its slot entry, or sets error code 1 and returns null when the handle is
     * out of range or the slot is not in use, so a freed handle fails until its slot is begun
     * again. Takes no lock itself.
     */
    private static
    GtmTransactionInfo getTxnInfo(int handle, ErrorResponseBuilder errorBuilder)
    {
        GtmTransactionInfo txn_info;

        if (handle < 0 || handle >= txnInfoSlots.length) {
            errorBuilder.setPayload(
                    1, "Invalid transaction handle");
            return null;
        }

        txn_info = txnInfoSlots[handle];

        if ( !txn_info.inUse) {
            errorBuilder.setPayload(
                    1, "Invalid transaction handle, txn_info not in use");
            return null;
        }
        
        return txn_info;
    }

    /**
     * Shared tail of commit and rollback: null entries, left by handles that failed lookup, are
     * skipped, and each other entry leaves openTransactions, may move latestCompletedXid, and is
     * reset and marked free so beginTransactions can hand its slot out again.
     */
    private
    void releaseTxnInfos(GtmTransactionInfo[] txn_info, int count)
    {
        GtmTransactionInfo txninfo;

        synchronized(txnLock) {
            int i;
            for (i = 0; i < count; i++) {
                if (txn_info[i] == null) {
                    continue;
                }

                openTransactions.remove(txn_info[i]);

                // Only a normal gxid at or after the current value moves latestCompletedXid
                // forward. Example: with 99, releasing gxid 105 sets 105, while releasing an entry
                // whose gxid is still 0 leaves 99.
                if (isXidNormal(txn_info[i].gxid) && isXidNotBefore(txn_info[i].gxid, latestCompletedXid)) {
                    latestCompletedXid = txn_info[i].gxid;
                }

                txninfo = txn_info[i];
                txninfo.state = 7;
                // beginTransactions does not reset snapshotSet, so clearing it here is what lets
                // the next holder of this slot take a fresh snapshot in getSnapshot.
                txninfo.subCount = 0;
                txninfo.lockCount = 0;
                txninfo.inUse = false;
                txninfo.snapshotSet = false;
            }
        }
    }

    /**
     * Frees every open transaction of a departing session. Not multiplexed, it takes entries begun
     * on the calling thread with the given backend id, or with any backend id when backend_id is
     * -1. Multiplexed, it takes entries with coordinator id cid and backend id backend_id,
     * whatever thread began them. Matches get the same reset as releaseTxnInfos.
     */
    void releaseSession(int cid, int backend_id)
    {
        // Collects list positions first, because removing from openTransactions inside the
        // for-each loop would make its iterator throw ConcurrentModificationException.
        int trans_to_remove[] = new int[maxTxnSlots];
        int num_trans_to_remove = 0;
        long thread_id;

        thread_id = Thread.currentThread().getId();
        // Position of the current entry in openTransactions, advanced for every entry whether or
        // not it matches.
        int gti_index = 0;

        if (4 <= logLevel) {
            System.out.println("\tGTM_RemoveAllTransInfos  gt_open_transactions.size() = " + openTransactions.size());
        }

        synchronized(txnLock) {
            for(GtmTransactionInfo i : openTransactions) {

                if (4 <= logLevel) {
                    if (i.inUse) {
                        System.out.print("\t\tgti_in_use = TRUE");
                    } else {
                        System.out.print("\t\tgti_in_use = FALSE");
                    }
                    if (multiplexed) {
                        System.out.print("\tmultiplex = TRUE");
                    } else {
                        System.out.print("\tmultiplex = FALSE");
                    }
                    System.out.print("\t\tgti_thread_id(" + i.threadId + ") ?= thread_id(" + thread_id + ")");
                    System.out.print("\t\tgti_backend_id(" + i.backendId + ") ?= backend_id(" + backend_id + ")");
                    System.out.println("\tgti_coordid(" + i.coordId + ") ?= cid(" + cid + ")");
                }

                if (!multiplexed && i.inUse && i.threadId == thread_id &&
                        (i.backendId == backend_id  || backend_id == -1)) {
                    if (4 <= logLevel) {
                        System.out.println("\t\tRemoveTransInfo");
                    }
                    trans_to_remove[num_trans_to_remove++] = gti_index;

                    if (isXidNormal(i.gxid) && isXidNotBefore(i.gxid, latestCompletedXid)) {
                        latestCompletedXid = i.gxid;
                    }


                    i.state = 7;
                    i.subCount = 0;
                    i.lockCount = 0;
                    i.inUse = false;
                    i.snapshotSet = false;
                } else if (multiplexed &&
                           i.inUse && i.coordId == cid && i.backendId == backend_id ) {
                    if (4 <= logLevel) {
                        System.out.println("\t\tRemoveTransInfo");
                    }
                    trans_to_remove[num_trans_to_remove++] = gti_index;

                    if (isXidNormal(i.gxid) && isXidNotBefore(i.gxid, latestCompletedXid)) {
                        latestCompletedXid = i.gxid;
                    }

                    i.state = 7;
                    i.subCount = 0;
                    i.lockCount = 0;
                    i.inUse = false;
                    i.snapshotSet = false;
                }

                gti_index += 1;
            }

            /* remove by index from the end so earlier indexes stay valid */
            for (int i = num_trans_to_remove - 1; i >= 0; i--) {
                // The int argument selects ArrayList.remove(int), which removes by position, not
                // by value.
                openTransactions.remove(trans_to_remove[i]);
            }
        }
    }

    /**
     * Marks a begun transaction so that getSnapshot leaves it out of both the running-id list and
     * the recent global xmin; returns false with error code 1 for a bad handle. The next
     * beginTransactions on the slot clears the flag.
     */
    protected 
    boolean excludeFromSnapshots(int handle, ErrorResponseBuilder errorBuilder)
    {
        GtmTransactionInfo txninfo = getTxnInfo(handle, errorBuilder);

        if (txninfo == null) {
            errorBuilder.setPayload(
                    1, "Invalid transaction handle");
            return false;
        }

        txninfo.excluded = true;
        
        return true;
    }

    /**
     * Gives each handle in txn[0..count) the next gxid in turn under xidLock and returns the first
     * id handed out, or 0 in state 2. Example: nextXid 10 and count 3 give gxids 10, 11 and 12,
     * return 10, and leave nextXid at 13. An invalid handle still uses up an id, because nextXid
     * is advanced before the lookup.
     */
    public
    int assignGxids(int txn[], int count, ErrorResponseBuilder errorBuilder)
    {
        int i;
        int start_xid = 0;
        GtmTransactionInfo txninfo;

        synchronized(xidLock) {
            if (gtmState == 2) {
                errorBuilder.setPayload(
                        1, "GTM shutting down -- can not issue new transaction ids");
                return (0);
            }
            for (i = 0; i < count; i++) {
                int prevNextXid = nextXid;

                if (!isNonZero(start_xid)) {
                    start_xid = prevNextXid;
                }

                // Limit checks run only when a warn limit is set; reaching the stop limit returns
                // start_xid at once, without advancing nextXid for this or any later handle.
                if (isXidNotBefore(prevNextXid, xidWarnLimit) && isNonZero(xidWarnLimit)) {
                    if (isXidNotBefore(prevNextXid, xidStopLimit)) {
                        errorBuilder.setPayload(
                                1, "database is not accepting commands "
                                        + "to avoid wraparound data loss in database ");
                        return start_xid;
                    }
                    else if (isXidNotBefore(prevNextXid, xidStopLimit)) {
                        errorBuilder.setPayload(
                                1, "database must be vacuumed within transactions");
                    }
                }

                nextXid += 1;
                // Moving past Integer.MAX_VALUE makes the value negative, and this resets it to 3,
                // so the increment never yields 0, 1, 2 or a negative id.
                if (nextXid < 3) {
                    nextXid = 3;
                }

                txninfo = getTxnInfo(txn[i], errorBuilder);
                if (txninfo == null) {
                    continue;
                }
                txninfo.gxid = prevNextXid;
            }
        }

        return start_xid;
    }

    /*
     * Assign a gxid to one transaction - thin wrapper over assignGxids
     */
    public 
    int assignGxid(int cid, int txn, ErrorResponseBuilder errorBuilder)
    {
        // Returns the gxid given to txn, or whatever assignGxids returns on failure, such as 0 in
        // state 2.
        int in[] = new int[1];
        in[0] = txn;

        return assignGxids(in, 1, errorBuilder);
    }

    /**
     * Reads under xidLock, so any assignGxids call already in progress finishes first; the id is
     * not reserved and may be handed out right after.
     */
    public 
    int getNextXid()
    {
        int id;
        synchronized(xidLock) {
            id = nextXid;
        }
        return id;
    }

    /**
     * Setting an explicit start id also moves gtmState from 0 to 1.
     */
    private
    void setNextXid(int next_xid)
    {
        synchronized(xidLock) {
            nextXid = next_xid;
            gtmState = 1; 
        }
    }

    /**
     * Begins count transactions for coordinator cid: each takes a free slot, is reset and added to
     * openTransactions, and its handle goes into txn[i]. Returns count, or the number begun before
     * the table filled. The lock is taken per entry, so other threads can begin transactions
     * between two entries of one call.
     */
    public 
    int beginTransactions(int cid, int[] flags, boolean readonly[], short coord_backend_id[],
            int count, int[] txn, ErrorResponseBuilder errorBuilder)
    {
        GtmTransactionInfo localTxnInfo[] = new GtmTransactionInfo[count];
        int i;

        for (i = 0; i < count; i++) {
            synchronized(txnLock) {
                // Slots are searched round-robin, starting after the last slot given out. Reaching
                // lastSlot again while it is still in use means all 2048 slots are taken: this and
                // the later entries get handle -1, and the count begun so far is returned.
                int nextSlot = lastSlot + 1;
                if (nextSlot >= maxTxnSlots) {
                    nextSlot = 0;
                }
                int j;
                // The search is bounded to one pass over the table.
                for (j = 0; j < maxTxnSlots; j++) {
                    if (txnInfoSlots[nextSlot].inUse) {
                        if (nextSlot == lastSlot) {
                            errorBuilder.setPayload(
                                    1, "Max transaction limit reached");
                            Arrays.fill(txn, i, count, -1);
                            return i;
                        }
                        nextSlot = (nextSlot + 1) % maxTxnSlots;
                        continue;
                    }
                    localTxnInfo[i] = txnInfoSlots[nextSlot];
                    break;
                }
                // gxid stays 0 until assignGxids runs, and xmin stays 0 until the first
                // getSnapshot sets it; flags decide in getSnapshot whether the stored snapshot is
                // taken once or on every call.
                localTxnInfo[i].gxid = 0;
                localTxnInfo[i].xmin  = 0;
                localTxnInfo[i].state = 0;
                localTxnInfo[i].coordId = cid;
                localTxnInfo[i].flags = flags[i];
                localTxnInfo[i].backendId = coord_backend_id[i];
                localTxnInfo[i].inUse = true;
                localTxnInfo[i].handle = nextSlot;
                // A new transaction starts visible to snapshots until excludeFromSnapshots excludes
                // it.
                localTxnInfo[i].excluded = false;
                // Recorded so releaseSession can match entries to the thread that
                // began them when not multiplexed.
                localTxnInfo[i].threadId = Thread.currentThread().getId();
                if (4 <= logLevel) {
                    System.out.println("\t\tthread id = " + Thread.currentThread().getId() + "   gti_handle=" + nextSlot);
                }

                // The next search starts just after this slot.
                lastSlot = nextSlot;
                txn[i] = nextSlot;

                openTransactions.add(localTxnInfo[i]);
            }
        }

        return count;
    }

    /**
     * Begins one transaction with backend id -1, storing the isolation level as the entry's flags,
     * so isolevel 0 makes getSnapshot keep the first stored snapshot. Returns the new handle, or
     * -1 when all slots are in use, since beginTransactions then fills txn with -1.
     */
    public 
    int beginTransaction(int cid, int isolevel, boolean readonly, ErrorResponseBuilder errorBuilder)
    {
        boolean[] single_readonly = new boolean[1];
        int[] single_isolation_level = new int[1];
        short[] single_coord_backend_id = new short[1];
        int[] single_txn = new int[1];

        single_readonly[0] = readonly;
        single_isolation_level[0] = isolevel;
        single_coord_backend_id[0] = -1;

        beginTransactions(cid, single_isolation_level, single_readonly,
                single_coord_backend_id, 1, single_txn, errorBuilder);
        return single_txn[0];
    }

    /**
     * Marks each valid handle's entry with state 6 and status 0 and each invalid one with status
     * -1, then frees all valid entries together; it returns count even when handles fail, so
     * callers must read status.
     */
    public 
    int rollbackTransactions(int[] handles, int count, int[] status, ErrorResponseBuilder errorBuilder)
    {
        GtmTransactionInfo[] txn_info = new GtmTransactionInfo[count];
        int i;

        if (5 <= logLevel) {
            System.out.println("GTM_RollbackTransactionMulti");
        }

        for (i = 0; i < count; i++) {
            if (5 <= logLevel) {
                System.out.println("GTM_RollbackTransactionMulti: txn[" + i + "] = " + handles[i]);
            }
            txn_info[i] = getTxnInfo(handles[i], errorBuilder);
            if (txn_info[i] == null) {
                status[i] = -1;
                if (logLevel > 0) {
                    System.out.println("ERROR: GTM_Transactions.GTMRollbackTransactionMulti: status["
                            + i + "] = STATUS_ERROR");
                }
                continue;
            }

            synchronized(txnLock) {
                txn_info[i].state = 6;
            }
            status[i] = 0;
        }

        /*
         * Now GC the aborted transaction so that they no more show up in
         * the getSnapshot results
         */
        releaseTxnInfos(txn_info, count);

        return count;
    }

    /**
     * Same flow as rollbackTransactions but with state 4; a committed gxid at or after
     * latestCompletedXid becomes its new value, which moves the xmax of later snapshots past it.
     */
    public 
    int commitTransactions(int[] handles, int count, int[] status, ErrorResponseBuilder errorBuilder)
    {
        GtmTransactionInfo txn_info[] = new GtmTransactionInfo[count];
        int i;

        if (5 <= logLevel) {
            System.out.println("GTM_CommitTransactionMulti");
        }

        for(i =0; i < count; i++) {
            if (5 <= logLevel) {
                System.out.println("GTM_CommitTransactionMulti: txn[" + i + "] = " + handles[i]);
            }
            txn_info[i] = getTxnInfo(handles[i], errorBuilder);
            if (txn_info[i] == null) {
                status[i] = -1;
                if (logLevel > 0) {
                    System.out.println("ERROR: GTM_Transactions.GTMCommitTransactionMulti: status["
                            + i + "] = STATUS_ERROR");
                }
                continue;
            }

            synchronized(txnLock) {
                txn_info[i].state = 4;
            }
            status[i] = 0;
        }

        /* Clean up transaction info */
        releaseTxnInfos(txn_info, count);

        return count;
    }
    
    /**
     * Sets state 3 and returns 0, or -1 for a bad handle; the entry stays in use and in
     * openTransactions, so its gxid keeps appearing in snapshots until commit or rollback.
     */
    public
    int prepareTransaction(int handle, ErrorResponseBuilder errorBuilder) {
        GtmTransactionInfo txnInfo;

        if ((txnInfo = getTxnInfo(handle, errorBuilder)) == null) {
            return -1;
        }

        synchronized(txnLock) {
            txnInfo.state = 3;
        }

        return 0;
    }

    /**
     * Get a snapshot description
     *
     * Copy the transaction ids from the transaction information table
     * to the snapshot.
     */
    public
    GtmSnapshot getSnapshot(int [] handles, int count, int[] status, ErrorResponseBuilder errorBuilder)
    {
        int i;
        GtmSnapshot mySnapshot = null;
        GtmTransactionInfo txninfo = null;

        // The first pass only checks handles: bad ones get status -1, and a snapshot object is
        // created once when at least one handle is valid.
        for(i=0; i < count; i++) {

            if (5 <= logLevel) {
                System.out.println("handle[" + i + "] = " + handles[i]);
            }

            if ((txninfo = getTxnInfo(handles[i], errorBuilder)) == null) {
                status[i] = -1;
                continue;
            }

            if (mySnapshot == null) {
                mySnapshot = new GtmSnapshot();
            }
        }

        // With no valid handle nothing is computed and null is returned.
        if (mySnapshot == null) {
            return null;
        }

        // A new snapshot is the result buffer and what gets returned, so the snapshots the
        // transactions keep are only written by the copies below.
        mySnapshot.xipList.clear();

        synchronized(txnLock) {
            /*
             * Start with latestCompletedXid + 1 and find the lowest active XID
             */
            int safe_xmin;
            int latestCompletedXidPlusOne;
            int sn_xmin;
            int sn_xmax;
            int sn_recent_global_xmin;

            /* Get the next valid Xid */
            latestCompletedXidPlusOne = latestCompletedXid;
            if (++latestCompletedXidPlusOne < 3) { 
                latestCompletedXidPlusOne = 3;
            }
            // All three values start at latestCompletedXid + 1, floored at 3, and the loop can
            // only lower xmin and the recent global xmin. Example: latestCompletedXid 20 gives 21,
            // and open gxids 15, 18 and 22 give the list [15, 18] and xmin 15, with 22 left out
            // because it is not before xmax 21.
            sn_xmin = sn_xmax = sn_recent_global_xmin = latestCompletedXidPlusOne;

            for (GtmTransactionInfo currentInfo : openTransactions) {

                txninfo = currentInfo;

                /* Don't include any excluded transactions */
                if (txninfo.excluded) {
                    continue;
                }
    
                /* Get recent global xmin */
                if (isXidNormal(txninfo.xmin) && isXidBefore(txninfo.xmin, sn_recent_global_xmin)) {
                    sn_recent_global_xmin = txninfo.xmin;
                }
    
                if (isXidNormal(txninfo.gxid) && !isXidNotBefore(txninfo.gxid, sn_xmax)) {
                    if (isXidBefore(txninfo.gxid, sn_xmin)) {
                        sn_xmin = txninfo.gxid;
                    }
                    mySnapshot.xipList.add(Integer.valueOf(txninfo.gxid));
                    if (5 <= logLevel) {
                        System.out.println("AA 2 xid = " + txninfo.gxid);
                    }
                }
            } /* for loop for open transactions */

            /* can't have recent_global_xmin ahead of xmin */
            if (isXidBefore(sn_xmin, sn_recent_global_xmin)) {
                // Example: xmin 15 with a recent global xmin of 21 lowers the latter to 15, while
                // an entry xmin of 12 would keep 12.
                sn_recent_global_xmin = sn_xmin;
            }

            if (5 <= logLevel) {
                System.out.println("sn_xmin = sn_xmax = " + sn_xmin);
            }


            safe_xmin = sn_xmin;

            // Also kept on the manager for dumpState.
            recentGlobalXmin = sn_recent_global_xmin;

            mySnapshot.xmin = safe_xmin;
            mySnapshot.xmax = sn_xmax;
            // xcnt is taken from the list length, so it matches xipList.
            mySnapshot.xcnt = mySnapshot.xipList.size();
            mySnapshot.recentGlobalXmin = sn_recent_global_xmin;

            /*
             * Copy the snapshot to the transaction info entries
             * so we can rapidly find it if needed
             */

            for(i=0; i < count; i++) {
                GtmSnapshot my_snapshot;

                // Relies on status holding -1 only for handles rejected by the first pass, so the
                // caller's array should not hold -1 in other positions on entry.
                if (status[i] == -1) {  /* Did we get an error above ? */
                    continue;
                }

                txninfo = getTxnInfo(handles[i], errorBuilder);
                if (txninfo == null) {
                    continue;
                }
                my_snapshot = txninfo.snapshot;

                if (txninfo.flags == 0) {
                    /* copied only once per transaction */
                    if (!txninfo.snapshotSet) {
                        if (mySnapshot != my_snapshot) {
                            my_snapshot.xmin = mySnapshot.xmin;
                            my_snapshot.xmax = mySnapshot.xmax;
                            my_snapshot.xcnt = mySnapshot.xcnt;
                            my_snapshot.recentGlobalXmin = mySnapshot.recentGlobalXmin;
                            my_snapshot.xipList.clear();
                            /* linear copy */
                            for (int j = 0; j < mySnapshot.xipList.size(); j++) {
                                my_snapshot.xipList.add(mySnapshot.xipList.get(j));
                            }
                        }
                        txninfo.snapshotSet = true;
                    }
                } else if (mySnapshot != my_snapshot) {
                    /* Copy snapshot */
                    my_snapshot.xmin = mySnapshot.xmin;
                    my_snapshot.xmax = mySnapshot.xmax;
                    my_snapshot.xcnt = mySnapshot.xcnt;
                    my_snapshot.recentGlobalXmin = mySnapshot.recentGlobalXmin;

                    my_snapshot.xipList.clear();
                    /* linear copy */
                    for (int j = 0; j <mySnapshot.xipList.size(); j++) {
                        my_snapshot.xipList.add(mySnapshot.xipList.get(j));
                    }
                }
                // The first snapshot a transaction gets sets its xmin, which later getSnapshot
                // calls use for the recent global xmin.
                if (txninfo != null && !isNonZero(txninfo.xmin)) {
                    txninfo.xmin = safe_xmin;
                }
            }
        } /* txnLock */

        // Returns the newly built object, not any entry's stored snapshot.
        return mySnapshot;
    }


}
