package app.io;

/**
 * Options are read in order; each option letter of the format is accepted only once.
 */
public class ArgParser {

    /**
     * These fields are static, so every ArgParser shares them and a new instance replaces the
     * previous one's state.
     */
    private static String[] args;
    private static int pos;
    
    private static ArgSpec spec;
    private static int remaining;

    public ArgParser(String[] args, String format) {
        this.args = new String[args.length];
        System.arraycopy(args, 0, this.args, 0, args.length);
        
        this.spec = new ArgSpec(this, format);
        this.pos = 0;
    }

    /**
     * pos will increment for every parameter this reads
     */
    public final int nextOption() {
        if (pos >= args.length) {
            return -1;
        }

        char[] option = args[pos++].toCharArray();
        if (String.valueOf(option).equals("--help") || String.valueOf(option).equals("-?")) {
            // -256 marks a help request, apart from -1 (no more arguments) and 0 (rejected
            // option).
            return -256;
        }

        // The 'A'..'z' range also admits the six characters between 'Z' and 'a'.
        if (option.length != 2 || option[0] != '-' || option[1] < 'A' || 'z' < option[1]) {
            return 0;
        }

        remaining = spec.takeArgCount(option[1]);
        if (remaining == -1) {
            return 0;
        }

        return option[1];
    }

    /**
     * pos will increment for every parameter this returns
     */
    public final String nextValue() {
        if (pos >= args.length) {
            return null;
        }

        // Values are handed out only up to the count declared for the last accepted option.
        if (remaining <= 0) {
            return null;
        }

        remaining--;
        return args[pos++];
    }
}
