/*
 * Runs one mgtm_proxy with pid 3 in front of two mgtm nodes, gid 1 and gid 2, all read from one
 * cluster file. The instance is shared by every test, and the ordered tests run against the same
 * cluster. Backends connect only to the proxy's port; the shared checks come from JgtmProxyTest.
 * The last test stops the gid 1 node and expects the proxy to carry on through gid 2 with open
 * transactions, gxids and sequences intact, so that test must stay last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/** mgtm_proxy in front of two mgtm nodes, driven by several stand-in backends at once. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MgtmProxyTest {

    private final Programs programs;
    /**
     * For node gid i+1, nodes[i][0] is its client port and nodes[i][1] its port_ic, the pair that
     * clusterFile writes.
     */
    private final int[][] nodes = new int[2][2];
    private final int proxyPort;
    private final String cluster;
    /**
     * Only the gid 1 process is kept so the last test can stop it; the gid 2 process is stopped by
     * programs.close.
     */
    private Process leader;
    private Process proxy;

    MgtmProxyTest() throws Exception {
        programs = new Programs();
        for (int[] n : nodes) {
            n[0] = Programs.freePort();
            n[1] = Programs.freePort();
        }
        proxyPort = Programs.freePort();
        cluster = programs.clusterFile(nodes, proxyPort);
    }

    @BeforeAll
    void startCluster() throws Exception {
        // -p is only recorded: the proxy listens on the port that the file gives its pid.
        proxy = programs.start("mgtm_proxy", "-p", "" + Programs.freePort(), "-D", programs.workDir("proxy"),
                "-f", cluster, "-g", "3");
        // Both nodes start with -x 700, so the backends see gxids of at least 700.
        leader = programs.start("mgtm", "-x", "700", "-f", cluster, "-g", "1", "-D", programs.workDir("node1"));
        programs.start("mgtm", "-x", "700", "-f", cluster, "-g", "2", "-D", programs.workDir("node2"));
        // awaitServing waits until node 1 answers a startup with 'R' and hands back that client,
        // which stays connected.
        Programs.awaitServing(nodes[0][0]);
        Programs.awaitPort(proxyPort);
    }

    @AfterAll
    void stop() throws Exception {
        programs.close();
    }

    private GtmClient backend() throws Exception {
        return new GtmClient("127.0.0.1", proxyPort);
    }

    @Test
    @Order(1)
    void startsWithItsOptionsAndRefusesOthers() throws Exception {
        // The proxy prints its entry from the file, with pid 3, host and port separated by tabs.
        assertTrue(programs.output(proxy).contains("\t3\t127.0.0.1\t" + proxyPort + "\n"));
        assertEquals(0, programs.run("mgtm_proxy", "--help"));
        String dir = programs.workDir("other");
        // A run missing -g and a run missing -f are each refused.
        assertNotEquals(0, programs.run("mgtm_proxy", "-p", "1", "-D", dir, "-f", cluster));
        assertNotEquals(0, programs.run("mgtm_proxy", "-p", "1", "-D", dir, "-g", "3"));
        // Pid 4 is not in the cluster file, so the proxy stops with "FATAL:Invalid pid".
        Process badPid = programs.start("mgtm_proxy", "-p", "1", "-D", dir, "-f", cluster, "-g", "4");
        assertNotEquals(0, badPid.waitFor());
        assertTrue(programs.output(badPid).contains("FATAL:Invalid pid"));
    }

    @Test
    @Order(2)
    void backendsAtOnceAreServedByTheLeader() throws Exception {
        // Three backend connections are open at once, and all of them are multiplexed through the
        // proxy.
        List<GtmClient> backends = List.of(backend(), backend(), backend());
        assertTrue(backends.get(0).call("begin-getgxid").gxid >= 700);
        JgtmProxyTest.checkTransactions(backends);
        JgtmProxyTest.checkSequences(backends);
    }

    @Test
    @Order(3)
    void aBackendThatLeavesHasItsTransactionsReleased() throws Exception {
        // Given a way to open new backends, so the release check can close some and open others.
        JgtmProxyTest.checkRelease(this::backend);
    }

    @Test
    @Order(4)
    void theProxyMovesToTheOtherNode() throws Exception {
        GtmClient a = backend(), b = backend();
        // a keeps this gxid open across the takeover.
        int open = a.call("begin-getgxid").gxid;
        b.call("commit", "" + b.call("begin-getgxid").gxid);
        int last = b.call("begin-getgxid").gxid;
        a.call("seq-open", "moving", "1", "100", "1", "1", "false");
        a.call("seq-next", "moving");
        // Only the gid 1 process stops; the proxy and both backend connections stay up.
        Programs.stop(leader);
        int next = b.call("begin-getgxid").gxid;
        // Gxids keep rising after the move, the still-open transaction is still running, and the
        // sequence continues at 2.
        assertTrue(next > last, next + " after " + last);
        assertTrue(Programs.running(a.call("snapshot", "" + next), open));
        assertEquals(2, a.call("seq-next", "moving").value);
        // The transaction begun before the move can still be committed through the same
        // connection.
        assertEquals('S', a.call("commit", "" + open).kind);
    }
}
