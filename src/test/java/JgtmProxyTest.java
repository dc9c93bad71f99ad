/*
 * Starts jgtm and jgtm_proxy on free local ports and drives several GtmClient connections through
 * the proxy at the same time. It checks the options the proxy requires, gxids and snapshots,
 * sequence calls, the release of a departed backend's transactions, and timestamps with -T. The
 * static helpers take their backends as arguments, so they can run through any proxy. Each test
 * starts its own programs, and the @AfterEach method closes them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** jgtm_proxy in front of jgtm, driven by several stand-in backends at once. */
class JgtmProxyTest {

    private final Programs programs;
    private int proxyPort;

    JgtmProxyTest() throws Exception {
        programs = new Programs();
    }

    /**
     * Extra arguments such as -T are passed to both programs.
     */
    private void start(String... timestamp) throws Exception {
        int gtmPort = Programs.freePort();
        proxyPort = Programs.freePort();
        programs.start("jgtm", concat(new String[] {"-p", "" + gtmPort, "-D", programs.workDir("gtm"), "-x", "200"}, timestamp));
        // The proxy is started only after the GTM accepts connections, so the proxy's first
        // connection attempt finds the GTM listening.
        Programs.awaitPort(gtmPort);
        programs.start("jgtm_proxy", concat(new String[] {"-p", "" + proxyPort, "-D", programs.workDir("proxy"),
            "-s", "127.0.0.1", "-t", "" + gtmPort}, timestamp));
        Programs.awaitPort(proxyPort);
    }

    static String[] concat(String[] a, String[] b) {
        List<String> all = new ArrayList<>(List.of(a));
        all.addAll(List.of(b));
        return all.toArray(new String[0]);
    }

    @AfterEach
    void stop() throws Exception {
        programs.close();
    }

    private GtmClient backend() throws Exception {
        return new GtmClient("127.0.0.1", proxyPort);
    }

    /** Runs one call on each backend at the same moment; answers the replies in order. */
    static List<GtmClient.Reply> atOnce(List<GtmClient> backends, String word, String... args) throws Exception {
        // One thread per backend keeps all the calls in flight together rather than one after
        // another.
        ExecutorService pool = Executors.newFixedThreadPool(backends.size());
        try {
            List<Future<GtmClient.Reply>> replies = new ArrayList<>();
            for (GtmClient b : backends) replies.add(pool.submit((Callable<GtmClient.Reply>) () -> b.call(word, args)));
            List<GtmClient.Reply> result = new ArrayList<>();
            // Futures are read in submission order, so result i is backend i's reply; a failed
            // call surfaces from get as an ExecutionException.
            for (Future<GtmClient.Reply> r : replies) result.add(r.get());
            return result;
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void startsWithItsOptionsAndRefusesOthers() throws Exception {
        start();
        assertEquals('R', backend().startup);
        assertEquals(0, programs.run("jgtm_proxy", "--help"));
        String dir = programs.workDir("other");
        // Each of these four runs leaves out one of -p, -D, -s and -t in turn, and each must fail.
        assertNotEquals(0, programs.run("jgtm_proxy", "-D", dir, "-s", "127.0.0.1", "-t", "1"));
        assertNotEquals(0, programs.run("jgtm_proxy", "-p", "1", "-s", "127.0.0.1", "-t", "1"));
        assertNotEquals(0, programs.run("jgtm_proxy", "-p", "1", "-D", dir, "-t", "1"));
        assertNotEquals(0, programs.run("jgtm_proxy", "-p", "1", "-D", dir, "-s", "127.0.0.1"));
    }

    @Test
    void backendsAtOnceShareTheGtm() throws Exception {
        start();
        List<GtmClient> backends = List.of(backend(), backend(), backend());
        checkTransactions(backends);
        checkSequences(backends);
        // The GTM answers a batch of snapshots with one error: each backend of the batch gets it.
        for (int i = 0; i < 10; i++)
            for (GtmClient.Reply r : atOnce(backends, "snapshot", "999")) assertEquals('E', r.kind);
        // Each backend begins a transaction before the batch of snapshots that must now succeed.
        atOnce(backends, "begin-getgxid");
        for (GtmClient.Reply r : atOnce(backends, "snapshot", "@")) assertEquals('S', r.kind);
    }

    /** Every transaction message through a proxy: jgtm_proxy and mgtm_proxy alike. */
    static void checkTransactions(List<GtmClient> backends) throws Exception {
        Set<Integer> gxids = new HashSet<>();
        for (GtmClient.Reply r : atOnce(backends, "begin-getgxid")) gxids.add(r.gxid);
        // Three concurrent begins must yield three distinct gxids.
        assertEquals(3, gxids.size());
        GtmClient a = backends.get(0), b = backends.get(1), c = backends.get(2);
        List<Integer> g = new ArrayList<>(gxids);
        // HashSet order is arbitrary, so mine is any one of the three; either way, the snapshot
        // must show all three as running.
        int mine = g.get(0);
        GtmClient.Reply snap = a.call("snapshot", "" + mine);
        for (int x : g) assertTrue(Programs.running(snap, x));

        assertEquals(g.get(1), b.call("prepare", "" + g.get(1)).gxid);
        assertEquals(4, a.call("commit", "" + g.get(0)).type);
        assertEquals(6, c.call("rollback", "" + g.get(2)).type);
        int vacuum = c.call("begin-autovacuum").gxid;
        assertTrue(vacuum > g.get(2));
        int later = a.call("begin-getgxid").gxid;
        // a commits a gxid that c began, before later's snapshot is taken.
        a.call("commit", "" + c.call("begin-getgxid").gxid);
        snap = a.call("snapshot", "" + later);
        // The committed and rolled-back gxids have ended, while the prepared one stays running
        // until it is committed below.
        assertFalse(Programs.running(snap, g.get(0)));
        assertFalse(Programs.running(snap, g.get(2)));
        assertTrue(Programs.running(snap, g.get(1)));
        assertEquals('E', a.call("prepare", "999").kind);
        assertEquals('S', b.call("commit", "" + g.get(1)).kind);
    }

    static void checkSequences(List<GtmClient> backends) throws Exception {
        GtmClient a = backends.get(0);
        assertEquals("s", a.call("seq-open", "s", "1", "1000", "1", "1", "false").name);
        assertEquals('E', a.call("seq-open", "s", "1", "1000", "1", "1", "false").kind);
        Set<Long> values = new HashSet<>();
        for (int i = 0; i < 4; i++)
            for (GtmClient.Reply r : atOnce(backends, "seq-next", "s")) values.add(r.value);
        // Twelve calls (4 rounds × 3 backends) that arrive together must all get different values,
        // and the current value then equals that count, 12.
        assertEquals(4 * backends.size(), values.size());
        assertEquals(4 * backends.size(), a.call("seq-current", "s").value);
        assertEquals(16, a.call("seq-set", "s", "100", "true").type);
        assertEquals(16, a.call("seq-last", "s", "200", "true").type);
        // Because called is set true, the next value follows 200 instead of repeating it.
        assertEquals(201, a.call("seq-next", "s").value);
        assertEquals(17, a.call("seq-reset", "s").type);
        assertEquals("t", a.call("seq-rename", "s", "t").name);
        // s no longer exists after the rename, so renaming it again fails.
        assertEquals('E', a.call("seq-rename", "s", "t").kind);
        assertEquals(20, a.call("seq-alter", "t", "1", "5", "1", "5", "1", "false", "true").type);
        // After the restarting alter, the next value is 5 and the one after it fails, so the
        // sequence stops at 5 instead of cycling.
        assertEquals(5, a.call("seq-next", "t").value);
        assertEquals('E', a.call("seq-next", "t").kind);
        assertEquals(18, a.call("seq-close", "t").type);
        assertEquals('E', a.call("seq-current", "t").kind);
    }

    @Test
    void aBackendThatLeavesHasItsTransactionsReleased() throws Exception {
        start();
        checkRelease(this::backend);
    }

    /** Several backends leave, so that not all of them sit in the proxy's slot 0. */
    static void checkRelease(Callable<GtmClient> backend) throws Exception {
        GtmClient stays = backend.call();
        List<GtmClient> leaving = List.of(backend.call(), backend.call(), backend.call());
        List<Integer> open = new ArrayList<>();
        for (GtmClient b : leaving) open.add(b.call("begin-getgxid").gxid);
        stays.call("commit", "" + stays.call("begin-getgxid").gxid);
        int mine = stays.call("begin-getgxid").gxid;
        GtmClient.Reply snap = stays.call("snapshot", "" + mine);
        for (int g : open) assertTrue(Programs.running(snap, g));
        for (GtmClient b : leaving) b.close();
        // Gives the proxy time to tell the GTM that the three connections are gone.
        Thread.sleep(500);
        snap = stays.call("snapshot", "" + mine);
        // Their open transactions must have ended, even though none of them was committed or
        // rolled back.
        for (int g : open) assertFalse(Programs.running(snap, g), "gxid " + g);
    }

    @Test
    void timestampsWithT() throws Exception {
        start("-T");
        try (GtmClient b = backend()) {
            // With -T, the begin reply carries a timestamp.
            assertNotNull(b.call("begin-getgxid").timestamp);
        }
    }
}
