/*
 * Starts a fresh jgtm process for each test, on a free port with its own work directory and first
 * gxid 100, and drives it through GtmClient connections. Each call answers a Reply whose kind is
 * 'S' for success or 'E' for an error. Snapshot checks go through Programs.running, which counts a
 * gxid as running when it is listed in xip or is at or above xmax. Some tests stop the process and
 * start it again on the same port and directory with extra options. The per-test Programs instance
 * force-stops every process it started once the test ends.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** jgtm, started as the README starts it and driven with the stand-in client. */
class JgtmTest {

    /**
     * Created anew before each test, so each test owns its own temp directory, logs and process
     * list.
     */
    private Programs programs;
    /**
     * Given to jgtm with -p and used by client(); a restart reuses it, so clients reach the new
     * process at the same address.
     */
    private int port;
    /**
     * Kept across restarts so that a restarted jgtm reads the gtm.opts and gtm.control files left
     * by the one before it.
     */
    private String dir;
    private Process gtm;

    @BeforeEach
    void start() throws Exception {
        programs = new Programs();
        port = Programs.freePort();
        dir = programs.workDir("gtm");
        // startGtm returns only once the port accepts connections, so tests never race the
        // server's start.
        gtm = startGtm();
    }

    private Process startGtm(String... more) throws Exception {
        // The fixed options always come first and a test's extra options follow; -x 100 is why the
        // first gxid handed out is 100.
        Process p = programs.start("jgtm", JgtmProxyTest.concat(new String[] {"-p", "" + port, "-D", dir, "-x", "100"}, more));
        // awaitPort retries every 100 ms, up to 300 times, and fails after about 30 s if nothing
        // listens.
        Programs.awaitPort(port);
        return p;
    }

    @AfterEach
    void stop() throws Exception {
        // Force-stops every process started in the test, including restarted servers and those
        // launched through run().
        programs.close();
    }

    private GtmClient client() throws Exception {
        // Each call opens its own connection, and transactions belong to the connection that began
        // them.
        return new GtmClient("127.0.0.1", port);
    }

    @Test
    void startsWithItsOptionsAndRefusesOthers() throws Exception {
        // jgtm records its options in gtm.opts with each argument quoted, so the port shows up as
        // "-p" "<port>".
        assertTrue(Files.readString(Path.of(dir, "gtm.opts")).contains("\"-p\" \"" + port + "\""));
        assertEquals(0, programs.run("jgtm", "--help"));
        assertEquals(0, programs.run("jgtm", "-?"));
        // A run missing -D, a run missing -p, and a run with the unknown -Z must each exit with a
        // nonzero code.
        assertNotEquals(0, programs.run("jgtm", "-p", "1"));
        assertNotEquals(0, programs.run("jgtm", "-D", dir));
        assertNotEquals(0, programs.run("jgtm", "-p", "1", "-D", dir, "-Z"));
    }

    @Test
    void transactionsEndOrStayRunning() throws Exception {
        try (GtmClient c = client()) {
            int a = c.call("begin-getgxid").gxid;
            int b = c.call("begin-getgxid").gxid;
            // The first gxid matches the -x value, and each later one is larger.
            assertEquals(100, a);
            assertTrue(b > a);
            // begin answers a handle, not a gxid; later calls name it with an "h" prefix, and
            // get-gxid turns it into a gxid.
            int handle = c.call("begin").handle;
            int h = c.call("get-gxid", "h" + handle).gxid;
            assertTrue(h > b);
            int p = c.call("begin-getgxid").gxid;
            GtmClient.Reply snap = c.call("snapshot", "" + b);
            // Before anything ends, a, b and the handle's gxid h are all in progress.
            assertTrue(Programs.running(snap, a) && Programs.running(snap, b) && Programs.running(snap, h));

            assertEquals(0, c.call("commit", "" + a).status[0]);
            assertEquals(0, c.call("rollback", "h" + handle).status[0]);
            assertEquals(p, c.call("prepare", "" + p).gxid);
            // snapshot-gxid on a fresh handle answers both a new gxid, larger than p, and a
            // snapshot.
            snap = c.call("snapshot-gxid", "h" + c.call("begin").handle);
            assertTrue(snap.gxid > p);
            assertFalse(Programs.running(snap, a));
            assertFalse(Programs.running(snap, h));
            assertTrue(Programs.running(snap, b));
            assertTrue(Programs.running(snap, p));

            assertEquals(0, c.call("rollback", "" + b).status[0]);
            // Once b is rolled back by gxid, a snapshot taken for p no longer lists it.
            assertFalse(Programs.running(c.call("snapshot", "" + p), b));
        }
    }

    @Test
    void multiFormsAndAutovacuum() throws Exception {
        try (GtmClient c = client()) {
            // One begin-multi of 3 hands out the run first, first+1, first+2 and reports count 3.
            GtmClient.Reply multi = c.call("begin-multi", "3");
            int first = multi.gxid;
            assertEquals(3, multi.count);
            int vacuum = c.call("begin-autovacuum").gxid;
            int last = c.call("begin-getgxid").gxid;
            // The autovacuum transaction takes the next gxid right after the run, first+3.
            assertEquals(first + 3, vacuum);
            c.call("commit", "" + last);

            // Asking for the snapshot of two gxids at once answers count 2, and the third gxid of
            // the run is still running.
            GtmClient.Reply snap = c.call("snapshot-multi", first + "," + (first + 1));
            assertEquals(2, snap.count);
            assertTrue(Programs.running(snap, first + 2));
            // The autovacuum gxid is never listed in xip, even while it is still open.
            assertEquals(0, java.util.Arrays.stream(snap.xip).filter(x -> x == vacuum).count());

            assertEquals(2, c.call("commit-multi", first + "," + (first + 1)).count);
            // rollback-multi of a single gxid answers exactly one status.
            assertEquals(1, c.call("rollback-multi", "" + (first + 2)).status.length);
            snap = c.call("snapshot", "" + vacuum);
            for (int g = first; g < first + 3; g++) assertFalse(Programs.running(snap, g));
        }
    }

    @Test
    void closingAConnectionReleasesItsTransactions() throws Exception {
        int dropped, left;
        // left's connection ends through close(), while dropped's socket is closed abruptly
        // further down; both must release their transactions.
        try (GtmClient quitting = client()) {
            left = quitting.call("begin-getgxid").gxid;
        }
        GtmClient dropping = client();
        dropped = dropping.call("begin-getgxid").gxid;
        try (GtmClient c = client()) {
            int g = c.call("begin-getgxid").gxid;
            // While its connection is still open, dropped stays running.
            assertTrue(Programs.running(c.call("snapshot", "" + g), dropped));
            dropping.socket.close();
            // Gives the server time to notice the closed socket before the next snapshot.
            Thread.sleep(300);
            int later = c.call("begin-getgxid").gxid;
            c.call("commit", "" + g);
            GtmClient.Reply snap = c.call("snapshot", "" + later);
            assertFalse(Programs.running(snap, left));
            assertFalse(Programs.running(snap, dropped));
        }
    }

    @Test
    void anErrorAnswersOnlyItsRequest() throws Exception {
        try (GtmClient c = client(); GtmClient other = client()) {
            int g = c.call("begin-getgxid").gxid;
            for (String word : new String[] {"commit", "rollback", "prepare", "snapshot"}) {
                // An unknown gxid 999 gets 'E' for every request word; the same connection and
                // another one must then still answer 'S'. The word labels any failing assertion.
                assertEquals('E', c.call(word, "999").kind, word);
                assertEquals('S', c.call("snapshot", "" + g).kind, word);
                assertEquals('S', other.call("begin-getgxid").kind, word);
            }
            // Handle 2000 was never handed out, so get-gxid fails, yet the connection keeps
            // serving.
            assertEquals('E', c.call("get-gxid", "h2000").kind);
            assertEquals('S', c.call("begin-getgxid").kind);
        }
    }

    @Test
    void aFullTableAnswersAnError() throws Exception {
        try (GtmClient c = client()) {
            // 16 batches of 128 open 2048 gxids in all, which the test expects to fill the table;
            // after that both a single begin and a begin of two are refused.
            int first = c.call("begin-multi", "128").gxid;
            for (int i = 1; i < 2048 / 128; i++) c.call("begin-multi", "128");
            assertEquals('E', c.call("begin").kind);
            assertEquals('E', c.call("begin-multi", "2").kind);
            // Rolling back the gxid first frees one slot, so a single begin succeeds again.
            c.call("rollback", "" + first);
            assertEquals('S', c.call("begin").kind);
        }
    }

    @Test
    void theTraceShowsTheKeptSnapshot() throws Exception {
        Programs.stop(gtm);
        // Restarted with -v 5 so the process writes the trace that the assertions read.
        gtm = startGtm("-v", "5");
        try (GtmClient c = client()) {
            // Gxid 100 is begun and its snapshot taken; 101 is then begun and committed, so the
            // next free gxid is 102.
            c.call("snapshot", "" + c.call("begin-getgxid").gxid);
            c.call("commit", "" + c.call("begin-getgxid").gxid);
            // A fresh snapshot for 100 now answers xmax 102, but the trace must still show only
            // the 100 from the first snapshot.
            assertEquals(102, c.call("snapshot", "100").xmax);
        }
        // The server is stopped before its log is read, so the output is complete.
        Programs.stop(gtm);
        assertTrue(programs.output(gtm).contains("sn_xmax:100"));
        assertFalse(programs.output(gtm).contains("sn_xmax:102"));
    }

    @Test
    void sequencesAnswerEachMessage() throws Exception {
        try (GtmClient c = client()) {
            assertEquals("s", c.call("seq-open", "s", "1", "3", "1", "1", "false").name);
            // Opening a name that is already open fails.
            assertEquals('E', c.call("seq-open", "s", "1", "3", "1", "1", "false").kind);
            assertEquals(1, c.call("seq-next", "s").value);
            assertEquals(2, c.call("seq-next", "s").value);
            assertEquals(2, c.call("seq-current", "s").value);
            // After the value is set to 3, the upper bound, the next call fails because this
            // sequence does not cycle.
            assertEquals(16, c.call("seq-set", "s", "3", "true").type);
            assertEquals('E', c.call("seq-next", "s").kind);
            assertEquals(17, c.call("seq-reset", "s").type);
            // Reset makes the next value 1 again.
            assertEquals(1, c.call("seq-next", "s").value);
            assertEquals(16, c.call("seq-last", "s", "2", "false").type);
            assertEquals(2, c.call("seq-next", "s").value);
            // After rename the old name is unknown, as the next line checks.
            assertEquals("t", c.call("seq-rename", "s", "t").name);
            assertEquals('E', c.call("seq-current", "s").kind);
            assertEquals(20, c.call("seq-alter", "t", "1", "100", "1", "50", "10", "false", "true").type);
            // The alter with restart on begins again at 50 and then steps by 10.
            assertEquals(50, c.call("seq-next", "t").value);
            assertEquals(60, c.call("seq-next", "t").value);
            assertEquals(18, c.call("seq-close", "t").type);
            // Closing an already closed sequence answers the same type as the first close, but
            // next and rename on it fail.
            assertEquals(18, c.call("seq-close", "t").type);
            assertEquals('E', c.call("seq-next", "t").kind);
            assertEquals('E', c.call("seq-rename", "t", "u").kind);
        }
    }

    @Test
    void sequenceBoundsFollowPostgres() throws Exception {
        try (GtmClient c = client()) {
            c.call("seq-open", "up", "1", "3", "2", "2", "true");
            // From 2, a step of 2 would reach 4, past the bound 3, so with cycle on the next value
            // wraps to 1.
            assertEquals(2, c.call("seq-next", "up").value);
            assertEquals(1, c.call("seq-next", "up").value);
            c.call("seq-open", "down", "-5", "-1", "-1", "-3", "true");
            assertEquals(-1, c.call("seq-next", "down").value);
            // Stepping down by 3 from -1 gives -4; the following step, to -7, is below -5 and
            // wraps to -1.
            assertEquals(-4, c.call("seq-next", "down").value);
            assertEquals(-1, c.call("seq-next", "down").value);
            c.call("seq-open", "nocycle", "-5", "-1", "-4", "-3", "false");
            c.call("seq-next", "nocycle");
            // Without cycle, going below -5 from -4 is refused.
            assertEquals('E', c.call("seq-next", "nocycle").kind);
            // 0 lies outside -5..-1, so it can not be set.
            assertEquals('E', c.call("seq-set", "nocycle", "0", "true").kind);
            // A step of 0 is refused, and so is a start of 9 outside the range 1..5.
            assertEquals('E', c.call("seq-open", "zero", "1", "5", "1", "0", "false").kind);
            assertEquals('E', c.call("seq-open", "outside", "1", "5", "9", "1", "false").kind);
            // Without is_restart the current value stays, and must fit the new bounds.
            c.call("seq-open", "alter", "1", "100", "1", "1", "false");
            c.call("seq-next", "alter");
            // The current value is 1, so a lower bound of 5 without a restart leaves it out of
            // range and is refused.
            assertEquals('E', c.call("seq-alter", "alter", "5", "100", "5", "0", "1", "false", "false").kind);
            assertEquals('S', c.call("seq-alter", "alter", "1", "100", "1", "0", "5", "false", "false").kind);
            // With step 5 and no restart, the next value continues from 1 to 6.
            assertEquals(6, c.call("seq-next", "alter").value);
        }
    }

    @Test
    void restartGoesOnFromTheControlFile() throws Exception {
        int last;
        try (GtmClient c = client()) {
            c.call("seq-open", "s", "1", "1000", "1", "1", "false");
            c.call("seq-next", "s");
            c.call("seq-next", "s");
            last = c.call("begin-getgxid").gxid;
        }
        Programs.stop(gtm);
        // The control file is truncated by 3 bytes and written into a new directory; jgtm must
        // refuse to start from that directory.
        byte[] control = Files.readAllBytes(Path.of(dir, "gtm.control"));
        String damaged = programs.workDir("damaged");
        Files.write(Path.of(damaged, "gtm.control"), java.util.Arrays.copyOf(control, control.length - 3));
        assertNotEquals(0, programs.run("jgtm", "-p", "" + Programs.freePort(), "-D", damaged));
        // The restart uses the intact directory; this process is tracked only by programs, which
        // stops it at the end.
        startGtm();
        try (GtmClient c = client()) {
            // After two values were taken before the stop, the sequence goes on at 3, and gxids go
            // on past the last one given out.
            assertTrue(c.call("begin-getgxid").gxid > last);
            assertEquals(3, c.call("seq-next", "s").value);
        }
    }

    @Test
    void timestampsOnlyWithT() throws Exception {
        try (GtmClient c = client()) {
            // Without -T a begin reply carries no timestamp.
            assertNull(c.call("begin-getgxid").timestamp);
        }
        Programs.stop(gtm);
        startGtm("-T");
        try (GtmClient c = client()) {
            // The local clock is converted to microseconds after a fixed epoch, and the server's
            // stamp must be within 60 s of it.
            long micros2000 = (System.currentTimeMillis() - 946684800000L) * 1000;
            Long stamp = c.call("begin-getgxid").timestamp;
            assertNotNull(stamp);
            assertTrue(Math.abs(stamp - micros2000) < 60_000_000L);
            // With -T, begin and begin-multi also carry a timestamp.
            assertNotNull(c.call("begin").timestamp);
            assertNotNull(c.call("begin-multi", "2").timestamp);
        }
    }
}
