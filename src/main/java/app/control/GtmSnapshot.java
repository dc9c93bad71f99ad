package app.control;

import java.util.ArrayList;

/**
 * A snapshot as GtmTransactionManager fills it: xids below xmin have ended, xids at or above
 * xmax are still running, and xipList holds the running ones between the two.
 */
public final class GtmSnapshot {
    public int xmin;
    public int xmax;
    public int recentGlobalXmin;
    public int xcnt;
    public ArrayList<Integer> xipList = new ArrayList<Integer>();
}
