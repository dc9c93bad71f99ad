import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Starts the four programs by their mains, as the README does, and stops them at the end. */
final class Programs implements AutoCloseable {

    final Path dir;
    private final List<Process> started = new ArrayList<>();
    private final Map<Process, Path> logs = new HashMap<>();

    Programs() throws IOException {
        dir = Files.createTempDirectory("jgtm-test");
    }

    /** A new empty directory for -D. */
    String workDir(String name) throws IOException {
        return Files.createDirectories(dir.resolve(name)).toString();
    }

    Process start(String main, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main));
        command.addAll(List.of(args));
        Path log = dir.resolve(main + "-" + started.size() + ".log");
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        started.add(p);
        logs.put(p, log);
        return p;
    }

    /**
     * Writes a cluster file: a GTM node (gid 1, 2, ...) for each pair of port and port_ic, and
     * the proxy with pid 3 when a proxy port is given.
     */
    String clusterFile(int[][] gtms, int... proxyPort) throws IOException {
        StringBuilder xml = new StringBuilder("<cluster>\n");
        for (int i = 0; i < gtms.length; i++)
            xml.append("<gtm><gid>" + (i + 1) + "</gid><host>127.0.0.1</host><port>" + gtms[i][0]
                    + "</port><port_ic>" + gtms[i][1] + "</port_ic></gtm>\n");
        for (int port : proxyPort)
            xml.append("<proxy><pid>3</pid><host>127.0.0.1</host><port>" + port + "</port></proxy>\n");
        return Files.writeString(Files.createTempFile(dir, "cluster", ".xml"), xml + "</cluster>\n").toString();
    }

    /**
     * Waits until the node answers a startup with 'R' and answers that client, still connected: a
     * direct client that leaves has the node release what its id holds.
     */
    static GtmClient awaitServing(int port) throws Exception {
        for (int i = 0; i < 600; i++, Thread.sleep(100)) {
            try {
                GtmClient c = new GtmClient("127.0.0.1", port);
                if (c.startup == 'R') return c;
                c.socket.close();
            } catch (IOException e) {
                // not listening yet
            }
        }
        throw new AssertionError("port " + port + " does not serve");
    }

    /** Runs a program to its end; answers its exit code. */
    int run(String main, String... args) throws Exception {
        Process p = start(main, args);
        if (!p.waitFor(30, TimeUnit.SECONDS)) throw new AssertionError(main + " did not end");
        return p.exitValue();
    }

    /** What a started program has printed so far. */
    String output(Process p) throws IOException {
        return Files.readString(logs.get(p));
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Waits until the port takes connections. */
    static void awaitPort(int port) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }

    /** Stops the programs with SIGTERM, as a user would. */
    static void stop(Process p) throws InterruptedException {
        p.destroy();
        p.waitFor(20, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        for (Process p : started) {
            p.destroyForcibly();
            p.waitFor(20, TimeUnit.SECONDS);
        }
    }

    /** A snapshot shows a gxid running when it lists it, or when the gxid is at or above its xmax. */
    static boolean running(GtmClient.Reply snapshot, int gxid) {
        if (snapshot.kind != 'S') throw new AssertionError("no snapshot: " + snapshot);
        return gxid >= snapshot.xmax || java.util.Arrays.stream(snapshot.xip).anyMatch(x -> x == gxid);
    }
}
