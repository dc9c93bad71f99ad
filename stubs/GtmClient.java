// Stand-in for a Postgres-XC 0.9.2 coordinator backend, the one client of jgtm, jgtm_proxy, mgtm
// and mgtm_proxy, which can't be had here. It is not the coordinator: it only speaks the GTM wire
// protocol, one request at a time, and prints each reply decoded.
//
//   java stubs/GtmClient.java HOST PORT COMMAND...
//
// It sends the startup message ('A', length 12, a little-endian id, the proxy flag 0, padding),
// then one 'C' message for each command word with the arguments that word takes, waits for its
// reply and prints it, and ends with 'X'. An id argument is a gxid (100), a handle (h2), the last
// gxid a reply gave (@) or the last handle (h@); a list of ids is comma-separated (100,h2).

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class GtmClient implements Closeable {

    /** Command word: its message type and how many arguments it takes. */
    static final Map<String, int[]> WORDS = new LinkedHashMap<>();
    static {
        String[] words = {"begin1 1 0", "begin2 2 0", "begin 3 0", "begin-getgxid 4 0", "begin-multi 5 1",
            "prepare 6 1", "commit 7 1", "commit-multi 8 1", "rollback 9 1", "rollback-multi 10 1",
            "get-gxid 11 1", "snapshot 12 1", "snapshot-multi 13 1", "snapshot-gxid 14 1",
            "seq-open 15 6", "seq-current 16 1", "seq-next 17 1", "seq-last 18 3", "seq-set 19 3",
            "seq-reset 20 1", "seq-close 21 1", "seq-rename 22 2", "seq-alter 23 8", "begin-autovacuum 26 0"};
        for (String w : words) {
            String[] p = w.split(" ");
            WORDS.put(p[0], new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2])});
        }
    }

    /** A decoded reply; fields the reply doesn't carry stay null. */
    public static final class Reply {
        public char kind;
        public int type;
        public Integer handle, gxid, count, xmin, xmax, xcnt;
        public int[] status, xip;
        public String name, error;
        public Long value, timestamp;

        @Override
        public String toString() {
            if (kind == 'E') return "ERROR " + error;
            StringBuilder s = new StringBuilder("result " + type);
            Object[][] fields = {{"handle", handle}, {"gxid", gxid}, {"count", count},
                {"status", status == null ? null : Arrays.toString(status)}, {"xmin", xmin}, {"xmax", xmax},
                {"xcnt", xcnt}, {"xip", xip == null ? null : Arrays.toString(xip)}, {"name", name},
                {"value", value}, {"timestamp", timestamp}};
            for (Object[] f : fields)
                if (f[1] != null) s.append(' ').append(f[0]).append('=').append(f[1]);
            return s.toString();
        }
    }

    final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /** 'R' when the server accepted the startup, 'E' when it refused it. */
    public final char startup;
    private int lastGxid, lastHandle;

    public GtmClient(String host, int port) throws IOException {
        socket = new Socket(host, port);
        socket.setTcpNoDelay(true);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        ByteBuffer a = ByteBuffer.allocate(13);
        a.put((byte) 'A').putInt(12).order(ByteOrder.LITTLE_ENDIAN).putInt((int) ProcessHandle.current().pid());
        out.write(a.array());
        out.flush();
        startup = (char) in.readByte();
        in.readFully(new byte[in.readInt() - 4]);
    }

    /** Sends one request and waits for its reply. */
    public Reply call(String word, String... args) throws IOException {
        int[] w = WORDS.get(word);
        if (w == null || w[1] != args.length)
            throw new IllegalArgumentException(word + ": unknown word or wrong number of arguments");
        ByteBuffer b = ByteBuffer.allocate(1024);
        b.put((byte) 'C').putInt(0).putInt(w[0]);
        switch (w[0]) {
            case 1, 2, 3, 4, 26 -> b.putInt(0).put((byte) 0);
            case 5 -> {
                int n = Integer.parseInt(args[0]);
                b.putInt(n);
                for (short i = 0; i < n; i++) b.putInt(0).put((byte) 0).order(ByteOrder.LITTLE_ENDIAN).putShort(i).order(ByteOrder.BIG_ENDIAN);
            }
            case 6 -> { putId(b, args[0]); b.putInt(0); }
            case 7, 9 -> putId(b, args[0]);
            case 8, 10, 13 -> {
                String[] ids = args[0].split(",");
                b.putInt(ids.length);
                for (String id : ids) putId(b, id);
            }
            case 11 -> b.putInt(id(args[0]));
            case 12, 14 -> { b.put((byte) 1); putId(b, args[0]); }
            case 15, 23 -> {
                putName(b, args[0]);
                b.order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 1; i < args.length - (w[0] == 15 ? 1 : 2); i++) b.putLong(Long.parseLong(args[i]));
                b.order(ByteOrder.BIG_ENDIAN).put(bool(args[args.length - (w[0] == 15 ? 1 : 2)]));
                if (w[0] == 23) b.put(bool(args[args.length - 1]));
            }
            case 18, 19 -> {
                putName(b, args[0]);
                b.order(ByteOrder.LITTLE_ENDIAN).putLong(Long.parseLong(args[1])).order(ByteOrder.BIG_ENDIAN).put(bool(args[2]));
            }
            case 22 -> { putName(b, args[0]); putName(b, args[1]); }
            default -> putName(b, args[0]);
        }
        b.putInt(1, b.position() - 1);
        out.write(b.array(), 0, b.position());
        out.flush();
        return read();
    }

    private Reply read() throws IOException {
        Reply r = new Reply();
        r.kind = (char) in.readByte();
        byte[] body = new byte[in.readInt() - 4];
        in.readFully(body);
        ByteBuffer b = ByteBuffer.wrap(body);
        if (r.kind == 'E') {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            r.error = text.substring(text.indexOf("\0M") + 2, text.indexOf('\0', text.indexOf("\0M") + 2));
            return r;
        }
        r.type = b.getInt();
        b.order(ByteOrder.LITTLE_ENDIAN);
        switch (r.type) {
            case 0 -> r.handle = lastHandle = b.getInt();
            case 1, 3, 23 -> r.gxid = b.getInt();
            case 2 -> { r.count = b.getInt(); r.gxid = b.getInt(); }
            case 4, 6 -> {
                r.gxid = b.getInt();
                if (b.remaining() >= 4) r.status = new int[] {b.order(ByteOrder.BIG_ENDIAN).getInt()};
            }
            case 5, 7 -> r.status = ints(b, r.count = b.getInt());
            case 8 -> { r.handle = b.order(ByteOrder.BIG_ENDIAN).getInt(); r.gxid = b.order(ByteOrder.LITTLE_ENDIAN).getInt(); }
            case 9, 10, 11 -> {
                if (r.type != 10) r.gxid = b.getInt();
                r.count = b.getInt();
                r.status = ints(b.order(ByteOrder.BIG_ENDIAN), r.count);
                b.order(ByteOrder.LITTLE_ENDIAN);
                r.xmin = b.getInt();
                r.xmax = b.getInt();
                r.xcnt = b.getInt();
                int n = b.order(ByteOrder.BIG_ENDIAN).getInt();
                r.xip = ints(b.order(ByteOrder.LITTLE_ENDIAN), n);
            }
            case 12, 13, 14, 15, 16, 17, 18, 19, 20 -> {
                byte[] name = new byte[b.order(ByteOrder.BIG_ENDIAN).getInt()];
                b.get(name);
                r.name = new String(name, StandardCharsets.ISO_8859_1);
                if (r.type == 13 || r.type == 14) r.value = b.order(ByteOrder.LITTLE_ENDIAN).getLong();
            }
            default -> { }
        }
        if (r.type <= 2 && b.remaining() >= 8) r.timestamp = b.getLong();
        if (r.type == 1 || r.type == 2 || r.type == 8 || r.type == 11 || r.type == 23) lastGxid = r.gxid;
        return r;
    }

    private static int[] ints(ByteBuffer b, int n) {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) v[i] = b.getInt();
        return v;
    }

    private int id(String s) {
        String v = s.startsWith("h") ? s.substring(1) : s;
        return v.equals("@") ? (s.startsWith("h") ? lastHandle : lastGxid) : Integer.parseInt(v);
    }

    /** The gxid flag, then the id, little-endian. */
    private void putId(ByteBuffer b, String s) {
        b.put((byte) (s.startsWith("h") ? 0 : 1)).order(ByteOrder.LITTLE_ENDIAN).putInt(id(s)).order(ByteOrder.BIG_ENDIAN);
    }

    private static void putName(ByteBuffer b, String name) {
        byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
        b.putInt(n.length).put(n);
    }

    private static byte bool(String s) {
        return (byte) (s.equals("true") || s.equals("1") ? 1 : 0);
    }

    /** Ends the session with 'X'. */
    @Override
    public void close() throws IOException {
        out.write('X');
        out.flush();
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: java stubs/GtmClient.java HOST PORT COMMAND...\nCommands:");
            WORDS.forEach((w, v) -> System.err.println("\t" + w + " (message type " + v[0] + ", " + v[1] + " arguments)"));
            System.exit(2);
        }
        GtmClient client = new GtmClient(args[0], Integer.parseInt(args[1]));
        if (client.startup != 'R') {
            System.out.println("startup refused ('" + client.startup + "')");
            client.socket.close();
            System.exit(1);
        }
        for (int i = 2; i < args.length; ) {
            int[] w = WORDS.get(args[i]);
            int n = w == null ? 0 : w[1];
            if (i + 1 + n > args.length) throw new IllegalArgumentException(args[i] + ": missing arguments");
            String[] a = Arrays.copyOfRange(args, i + 1, i + 1 + n);
            System.out.println(String.join(" ", Arrays.copyOfRange(args, i, i + 1 + n)) + " -> " + client.call(args[i], a));
            i += 1 + n;
        }
        client.close();
    }
}
