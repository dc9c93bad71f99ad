/*
 * Turns a format string into parallel arrays of option letters and value counts, and takeArgCount
 * hands out each entry's count once; for "ab:c::" the letters a, b, c get counts 0, 1, 2.
 */
package app.io;

final class ArgSpec {

    private char[] chars;
    private int[] argCounts;
    private boolean[] consumed;

    // format: option letters, each followed by one ':' per value it takes
    ArgSpec(ArgParser parser, String str) {
        char[] chars = str.toCharArray();

        // A first pass counts letters so the arrays are sized exactly; colons and other characters
        // take no slot.
        int size = 0;
        for (int i = 0; i < chars.length; i++) {
            if ('A' <= chars[i] && chars[i] <= 'z') {
                size++;
            }
        }

        this.chars = new char[size];
        this.argCounts = new int[size];

        int i = 0;
        int pos = 0;
        while (i < chars.length) {
            if ('A' <= chars[i] && chars[i] <= 'z') {
                this.chars[pos] = chars[i++];

                this.argCounts[pos] = 0;
                while (i < chars.length && ':' == chars[i]) {
                    i++;
                    this.argCounts[pos]++;
                }
                pos++;
            } else {
                i++;
            }
        }
        assert pos == size;

        this.consumed = new boolean[size];
        for (int j = 0; j < size; j++) {
            this.consumed[j] = false;
        }
    }

    final int takeArgCount(char c) {
        for (int i = 0; i < this.chars.length; i++) {
            // A letter listed twice in the format has two slots and can be taken twice; otherwise
            // a repeat returns -1.
            if (this.chars[i] == c && this.consumed[i] == false) {
                this.consumed[i] = true;
                return this.argCounts[i];
            }
        }
        return -1;
    }
}
