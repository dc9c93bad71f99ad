/*
 * Keeps named sequences in one static map shared by every instance, and each method locks that map
 * for its whole body, so a name check and the change after it act as one step. openSequence
 * creates an entry; alterSequence, setValue and resetSequence reposition it; getNextValue advances
 * it; renameSequence and closeSequence move or drop it. The int methods answer -1 on failure.
 * writeTo and readFrom use one field order, so they must change together.
 */
package app.control;

import app.config.ErrorResponseBuilder;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The GTM's sequence store, kept by name. Sequences follow PostgreSQL's rules. The control file
 * holds them after its 4-byte gxid. A result of 0 means success; the two getters answer
 * Long.MAX_VALUE on failure. A failure sets the error builder's message.
 */
public final class XidStreamHandler {
    /**
     * Static, because writeTo is static: every handler shares one store.
     */
    private static final Map<String, Sequence> sequences = new LinkedHashMap<String, Sequence>();
    private final int logLevel;

    /**
     * When called is false, current has not been handed out yet, so the next getNextValue answers
     * current itself instead of advancing.
     */
    private static final class Sequence {
        long minValue;
        long maxValue;
        long startValue;
        long increment;
        long current;
        boolean cycle;
        boolean called;
    }

    public XidStreamHandler(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the key holds exactly the first length bytes and
     * writeTo's getBytes restores those same bytes.
     */
    private static String key(int length, byte[] name) {
        return new String(name, 0, length, StandardCharsets.ISO_8859_1);
    }

    /**
     * Sets the 'does not exist' message before answering null, so callers only need to return
     * their failure value.
     */
    private static Sequence find(int length, byte[] name, ErrorResponseBuilder error) {
        Sequence seq = sequences.get(key(length, name));
        if (seq == null) {
            error.setPayload(1, "sequence \"" + key(length, name) + "\" does not exist");
        }
        return seq;
    }

    /**
     * Reports only the first problem found: a zero increment, then bad bounds, then a value
     * outside them. For example, min 1, max 1000 and value 0 fail with 'value 0 is out of bounds
     * for sequence (1..1000)'.
     */
    private static boolean inBounds(long min, long max, long value, long increment, ErrorResponseBuilder error) {
        if (increment == 0) {
            error.setPayload(1, "INCREMENT must not be zero");
        } else if (min >= max) {
            error.setPayload(1, "MINVALUE must be less than MAXVALUE");
        } else if (value < min || value > max) {
            error.setPayload(1, "value " + value + " is out of bounds for sequence (" + min + ".." + max + ")");
        } else {
            return true;
        }
        return false;
    }

    /**
     * A duplicate name is reported even when the values are also invalid. A new entry has current
     * at startValue and called false, so its first getNextValue answers startValue.
     */
    public int openSequence(int length, byte[] name, long minValue, long maxValue, long startValue,
            long increment, boolean cycle, ErrorResponseBuilder error) {
        synchronized (sequences) {
            if (sequences.containsKey(key(length, name))) {
                error.setPayload(1, "sequence \"" + key(length, name) + "\" already exists");
                return -1;
            }
            if (!inBounds(minValue, maxValue, startValue, increment, error)) {
                return -1;
            }
            Sequence seq = new Sequence();
            seq.minValue = minValue;
            seq.maxValue = maxValue;
            seq.startValue = startValue;
            seq.increment = increment;
            seq.cycle = cycle;
            seq.current = startValue;
            sequences.put(key(length, name), seq);
            return 0;
        }
    }

    /**
     * Both the new start and the position kept afterwards must fit the new bounds; that position
     * is currentValue on restart and the old current otherwise. The chain stops at the first
     * failure, and then nothing is changed. Without isRestart, called keeps its old value.
     */
    public int alterSequence(int length, byte[] name, long minValue, long maxValue, long startValue,
            long currentValue, long increment, boolean cycle, boolean isRestart, ErrorResponseBuilder error) {
        synchronized (sequences) {
            Sequence seq = find(length, name, error);
            if (seq == null || !inBounds(minValue, maxValue, startValue, increment, error)
                    || !inBounds(minValue, maxValue, isRestart ? currentValue : seq.current, increment, error)) {
                return -1;
            }
            seq.minValue = minValue;
            seq.maxValue = maxValue;
            seq.startValue = startValue;
            seq.increment = increment;
            seq.cycle = cycle;
            if (isRestart) {
                seq.current = currentValue;
                seq.called = false;
            }
            return 0;
        }
    }

    public long getCurrentValue(int length, byte[] name, ErrorResponseBuilder error) {
        synchronized (sequences) {
            Sequence seq = find(length, name, error);
            return seq == null ? Long.MAX_VALUE : seq.current;
        }
    }

    public long getNextValue(int length, byte[] name, ErrorResponseBuilder error) {
        synchronized (sequences) {
            Sequence seq = find(length, name, error);
            if (seq == null) {
                return Long.MAX_VALUE;
            }
            // The first call after open, reset, a restart or setValue with isCalled false answers
            // current unchanged.
            if (!seq.called) {
                seq.called = true;
                return seq.current;
            }
            long cur = seq.current;
            long inc = seq.increment;
            // Compared without computing cur + inc where that could overflow.
            boolean past = inc > 0
                    ? (seq.maxValue >= 0 && cur > seq.maxValue - inc) || (seq.maxValue < 0 && cur + inc > seq.maxValue)
                    : (seq.minValue < 0 && cur < seq.minValue - inc) || (seq.minValue >= 0 && cur + inc < seq.minValue);
            // Example: max 5, increment 1 and current 5 give 5 > 5 - 1, so past is true; without
            // cycle the call fails and current stays at 5.
            if (past && !seq.cycle) {
                error.setPayload(1, "nextval: reached " + (inc > 0 ? "maximum" : "minimum")
                        + " value of sequence \"" + key(length, name) + "\"");
                return Long.MAX_VALUE;
            }
            // Cycling wraps to minValue when ascending and to maxValue when descending, not to
            // startValue.
            seq.current = past ? (inc > 0 ? seq.minValue : seq.maxValue) : cur + inc;
            return seq.current;
        }
    }

    /**
     * The value must fit the existing bounds. With isCalled true, the next getNextValue advances
     * from value (100, then 101); with false, it answers value itself.
     */
    public int setValue(int length, byte[] name, long value, boolean isCalled, ErrorResponseBuilder error) {
        synchronized (sequences) {
            Sequence seq = find(length, name, error);
            if (seq == null || !inBounds(seq.minValue, seq.maxValue, value, seq.increment, error)) {
                return -1;
            }
            seq.current = value;
            seq.called = isCalled;
            return 0;
        }
    }

    public int resetSequence(int length, byte[] name, ErrorResponseBuilder error) {
        synchronized (sequences) {
            Sequence seq = find(length, name, error);
            if (seq == null) {
                return -1;
            }
            seq.current = seq.startValue;
            seq.called = false;
            return 0;
        }
    }

    /**
     * Always succeeds: closing a name that isn't open answers like any close.
     */
    public int closeSequence(int length, byte[] name) {
        synchronized (sequences) {
            sequences.remove(key(length, name));
            return 0;
        }
    }

    /**
     * The new name is checked against all keys, the old one included, so renaming a sequence to
     * its own name fails as already existing. Removing and then putting moves the entry to the end
     * of the order that trace and writeTo follow.
     */
    public int renameSequence(int oldLength, byte[] oldName, int newLength, byte[] newName,
            ErrorResponseBuilder error) {
        synchronized (sequences) {
            Sequence seq = find(oldLength, oldName, error);
            if (seq == null) {
                return -1;
            }
            if (sequences.containsKey(key(newLength, newName))) {
                error.setPayload(1, "sequence \"" + key(newLength, newName) + "\" already exists");
                return -1;
            }
            sequences.remove(key(oldLength, oldName));
            sequences.put(key(newLength, newName), seq);
            return 0;
        }
    }

    /**
     * Print all sequences, at log level 5 or higher
     */
    public void trace(String title) {
        if (5 <= logLevel) {
            synchronized (sequences) {
                System.out.println("--" + title + "--  thread_id = " + Thread.currentThread().getId());
                for (Map.Entry<String, Sequence> e : sequences.entrySet()) {
                    Sequence seq = e.getValue();
                    System.out.println("\t" + e.getKey() + ": current=" + seq.current + " called=" + seq.called
                            + " min=" + seq.minValue + " max=" + seq.maxValue + " start=" + seq.startValue
                            + " increment=" + seq.increment + " cycle=" + seq.cycle);
                }
            }
        }
    }

    /**
     * Reads the sequences that follow the gxid; a control file without them holds none.
     */
    public void readFrom(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        int count;
        try {
            count = in.readInt();
        } catch (EOFException ex) {
            return;
        }
        synchronized (sequences) {
            // Entries are added to what the map already holds: a name already present is replaced
            // and the others stay. Only the read of the count treats end of stream as empty; a
            // stream that ends inside an entry escapes as EOFException.
            for (int i = 0; i < count; i++) {
                // Each entry is the name length, the name bytes, then min, max, start, increment,
                // current, cycle and called, in the order writeTo writes them.
                byte[] name = new byte[in.readInt()];
                in.readFully(name);
                Sequence seq = new Sequence();
                seq.minValue = in.readLong();
                seq.maxValue = in.readLong();
                seq.startValue = in.readLong();
                seq.increment = in.readLong();
                seq.current = in.readLong();
                seq.cycle = in.readBoolean();
                seq.called = in.readBoolean();
                sequences.put(key(name.length, name), seq);
            }
        }
    }

    public static void writeTo(OutputStream output) throws IOException {
        DataOutputStream out = new DataOutputStream(output);
        // Holding the lock for the whole write keeps the count in agreement with the entries
        // written after it.
        synchronized (sequences) {
            out.writeInt(sequences.size());
            for (Map.Entry<String, Sequence> e : sequences.entrySet()) {
                Sequence seq = e.getValue();
                byte[] name = e.getKey().getBytes(StandardCharsets.ISO_8859_1);
                out.writeInt(name.length);
                out.write(name);
                out.writeLong(seq.minValue);
                out.writeLong(seq.maxValue);
                out.writeLong(seq.startValue);
                out.writeLong(seq.increment);
                out.writeLong(seq.current);
                out.writeBoolean(seq.cycle);
                out.writeBoolean(seq.called);
            }
        }
        out.flush();
    }
}
