/*
 * Tests mgtm nodes both alone and as a pair, in a fixed order and on one shared instance. The
 * constructor writes a two-node cluster file with no proxy. Test 2 runs its own single-node
 * cluster with -M, while tests 3 to 5 start gid 1 and then gid 2 on the shared file. Test 4 builds
 * state on the leader and stores it in fields: gxids, an open holder connection, a sequence, and
 * one proxy-frame reply. Test 5 stops the leader and checks that gid 2 serves the same state.
 * proxyFrame writes the proxy's wire form directly, so nodes can be tested without a running
 * proxy.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/** mgtm nodes, started as the README starts them and driven with the stand-in client. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MgtmTest {

    private final Programs programs;
    private final int[][] nodes = new int[2][2];
    private String cluster;
    private Process leader;
    /**
     * Set by test 4 and read by test 5, so both tests depend on their order.
     */
    private int lastGxid;
    private int openGxid;
    /**
     * Left open on purpose: a direct client that leaves has its transactions released, and
     * openGxid must still be running after the takeover.
     */
    private GtmClient holder;
    /**
     * The reply to the frame with tid 3 and seq 42, kept so it can be compared with the answer to
     * the same frame sent again after the takeover.
     */
    private byte[] resentReply;

    /** Sends one frame as mgtm_proxy does: the wrapped startup, then the batch in an 'M' frame. */
    private static byte[] proxyFrame(int port, short tid, long seq) throws Exception {
        // Each call uses a new connection, and the 10 s read timeout makes a missing reply fail
        // the test instead of hanging it.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
            java.nio.ByteBuffer startup = java.nio.ByteBuffer.allocate(22).put((byte) 'J').putInt(21)
                    .put((byte) 0).put((byte) 1).putShort(tid).put((byte) 'A').putInt(12);
            s.getOutputStream().write(startup.array());
            // The wrapped startup must be accepted with 'R' before the frame is sent.
            assertEquals('R', in.readByte());
            in.readInt();
            // begin-getgxid from backend -1, as the proxy forwards it
            java.nio.ByteBuffer frame = java.nio.ByteBuffer.allocate(17 + 16).put((byte) 'M').putInt(32)
                    .put((byte) 0).put((byte) 1).putShort(tid).putLong(seq)
                    .put((byte) 'C').putInt(15).putShort((short) -1).putInt(4).putInt(0).put((byte) 0);
            s.getOutputStream().write(frame.array());
            byte[] reply = new byte[1 + 4 + 10];
            // readFully waits for all 15 bytes of the reply, even if they arrive in several reads.
            in.readFully(reply);
            return reply;
        }
    }

    MgtmTest() throws Exception {
        programs = new Programs();
        for (int[] n : nodes) {
            n[0] = Programs.freePort();
            n[1] = Programs.freePort();
        }
        cluster = programs.clusterFile(nodes);
    }

    @AfterAll
    void stop() throws Exception {
        programs.close();
    }

    private Process node(int gid, String file, String... more) throws Exception {
        List<String> args = new java.util.ArrayList<>(List.of("-x", "500", "-f", file, "-g", "" + gid,
                "-D", programs.workDir("node" + gid + "-" + System.nanoTime())));
        args.addAll(List.of(more));
        return programs.start("mgtm", args.toArray(new String[0]));
    }

    @Test
    @Order(1)
    void startsWithItsOptionsAndRefusesOthers() throws Exception {
        String dir = programs.workDir("usage");
        assertEquals(0, programs.run("mgtm", "--help"));
        // A run without -g is refused.
        assertNotEquals(0, programs.run("mgtm", "-x", "5", "-f", cluster, "-D", dir));
        // Gid 9 is not in the cluster file.
        Process badGid = node(9, cluster);
        assertNotEquals(0, badGid.waitFor());
        assertTrue(programs.output(badGid).contains("FATAL:Invalid gid"));
        Process noFile = node(1, dir + "/missing.xml");
        assertNotEquals(0, noFile.waitFor());
        assertTrue(programs.output(noFile).contains("missing.xml not found"));
        // A control file that can not be read stops the start.
        Files.createDirectory(Path.of(dir, "gtm_control.xml"));
        assertNotEquals(0, programs.run("mgtm", "-x", "5", "-f", cluster, "-g", "1", "-D", dir));
    }

    @Test
    @Order(2)
    void oneNodeWithMServesDirectly() throws Exception {
        int[][] one = {{Programs.freePort(), Programs.freePort()}};
        // A separate one-node cluster is used so that the shared two-node ports stay free for the
        // later tests.
        Process p = programs.start("mgtm", "-x", "500", "-f", programs.clusterFile(one), "-g", "1",
                "-D", programs.workDir("single"), "-M");
        Programs.awaitServing(one[0][0]);
        // The node prints its entry with gid, host, port and port_ic separated by tabs.
        assertTrue(programs.output(p).contains("\t1\t127.0.0.1\t" + one[0][0] + "\t" + one[0][1] + "\n"));
        assertTrue(Files.readString(Path.of(programs.dir.toString(), "single", "gtm.opts")).contains("-D"));
        try (GtmClient c = new GtmClient("127.0.0.1", one[0][0])) {
            int a = c.call("begin-getgxid").gxid;
            assertEquals(500, a);
            int handle = c.call("begin").handle;
            int b = c.call("get-gxid", "h" + handle).gxid;
            int d = c.call("begin-getgxid").gxid;
            assertEquals(3, c.call("prepare", "" + d).type);
            c.call("commit", "" + a);
            c.call("rollback", "h" + handle);
            GtmClient.Reply snap = c.call("snapshot", "" + d);
            assertFalse(Programs.running(snap, a) || Programs.running(snap, b));
            assertTrue(Programs.running(snap, d));
            // Committing a gxid that has already ended answers an error.
            assertEquals('E', c.call("commit", "" + a).kind);
            JgtmProxyTest.checkSequences(List.of(c));
        }
        // A client that drops its connection without 'X' has its transactions released.
        GtmClient gone = new GtmClient("127.0.0.1", one[0][0]);
        int left = gone.call("begin-getgxid").gxid;
        gone.socket.close();
        // Gives the node time to notice the dropped connection before the next check.
        Thread.sleep(500);
        try (GtmClient c = new GtmClient("127.0.0.1", one[0][0])) {
            assertFalse(Programs.running(c.call("snapshot", "" + c.call("begin-getgxid").gxid), left));
        }
        // A message that comes in two pieces is taken whole.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", one[0][0])) {
            s.setSoTimeout(5000);
            java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
            s.getOutputStream().write(new byte[] {'A', 0, 0, 0, 12, 1, 0, 0, 0, 0, 0, 0, 0});
            assertEquals('R', in.readByte());
            in.readInt();
            byte[] begin = {'C', 0, 0, 0, 13, 0, 0, 0, 4, 0, 0, 0, 0, 0};
            // The begin message is sent as 6 bytes, a 300 ms pause, and then the rest, so the node
            // has to wait for the whole message before answering.
            s.getOutputStream().write(begin, 0, 6);
            Thread.sleep(300);
            s.getOutputStream().write(begin, 6, begin.length - 6);
            assertEquals('S', in.readByte());
            in.readInt();
            assertEquals(1, in.readInt());
        }
        // A proxy whose pid is 200 or more is served too.
        assertEquals('S', proxyFrame(one[0][0], (short) 250, 1)[0]);
        // Connections that follow one another at once under one tid each get their own reply.
        for (int i = 0; i < 100; i++) {
            java.nio.ByteBuffer reply = java.nio.ByteBuffer.wrap(proxyFrame(one[0][0], (short) 3, i));
            assertEquals(14, reply.getInt(1));
            assertEquals(1, reply.getInt(5));
        }
        for (int i = 0; i < 100; i++) {
            try (GtmClient c = new GtmClient("127.0.0.1", one[0][0])) {
                // The 10 s timeout turns a stalled accept or reply into a failure.
                c.socket.setSoTimeout(10000);
                assertEquals(1, c.call("begin-getgxid").type);
            }
        }
        Programs.stop(p);
    }

    @Test
    @Order(3)
    void nodesServeOnlyOnceBothJoined() throws Exception {
        leader = node(1, cluster);
        Programs.awaitPort(nodes[0][0]);
        GtmClient early = new GtmClient("127.0.0.1", nodes[0][0]);
        // With only gid 1 running, the startup is refused with 'E'.
        assertEquals('E', early.startup);
        early.socket.close();
        node(2, cluster);
        // Node 1 serves once gid 2 has joined, while the standby, gid 2, keeps refusing direct
        // clients.
        Programs.awaitServing(nodes[0][0]);
        GtmClient standby = new GtmClient("127.0.0.1", nodes[1][0]);
        assertEquals('E', standby.startup);
        standby.socket.close();
    }

    @Test
    @Order(4)
    void clientsComeAndGoWithoutStalling() throws Exception {
        // 15 short connections in a row must each be served, and the standby must refuse every
        // time.
        for (int i = 0; i < 15; i++) {
            try (GtmClient c = new GtmClient("127.0.0.1", nodes[0][0])) {
                lastGxid = c.call("begin-getgxid").gxid;
                c.call("commit", "" + lastGxid);
            }
            GtmClient standby = new GtmClient("127.0.0.1", nodes[1][0]);
            assertEquals('E', standby.startup);
            standby.socket.close();
        }
        // Recorded before the takeover so that test 5 can resend exactly the same frame.
        resentReply = proxyFrame(nodes[0][0], (short) 3, 42);
        holder = new GtmClient("127.0.0.1", nodes[0][0]);
        openGxid = holder.call("begin-getgxid").gxid;
        holder.call("commit", "" + holder.call("begin-getgxid").gxid);
        holder.call("seq-open", "s", "1", "100", "1", "1", "false");
        holder.call("seq-next", "s");
        holder.call("seq-next", "s");
        // By now sequence s has given out 1 and 2, and lastGxid is the newest gxid the leader
        // handed out.
        lastGxid = holder.call("begin-getgxid").gxid;
    }

    @Test
    @Order(5)
    void theOtherNodeTakesOverWithTheSameState() throws Exception {
        Programs.stop(leader);
        // Waits until gid 2 answers startups with 'R' after the leader stops.
        try (GtmClient c = Programs.awaitServing(nodes[1][0])) {
            int next = c.call("begin-getgxid").gxid;
            assertTrue(next > lastGxid, next + " after " + lastGxid);
            assertTrue(Programs.running(c.call("snapshot", "" + next), openGxid));
            assertEquals(3, c.call("seq-next", "s").value);
        }
        // A frame that a proxy sends again after the takeover is answered as before, not applied twice.
        assertArrayEquals(resentReply, proxyFrame(nodes[1][0], (short) 3, 42));
        assertNotEquals(java.util.Arrays.toString(resentReply), java.util.Arrays.toString(proxyFrame(nodes[1][0], (short) 3, 43)));
    }
}
