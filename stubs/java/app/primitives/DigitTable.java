package app.primitives;

import java.util.Arrays;

/**
 * Stand-in for Guava's private Longs.AsciiDigits table: for each char below 0x80, its digit value
 * ('0'-'9' give 0-9, letters give 10-35 in either case) or -1.
 */
public final class DigitTable {
    public static final byte[] values = new byte[128];

    static {
        Arrays.fill(values, (byte) -1);
        for (int i = 0; i < 10; i++) values['0' + i] = (byte) i;
        for (int i = 0; i < 26; i++) {
            values['A' + i] = (byte) (10 + i);
            values['a' + i] = (byte) (10 + i);
        }
    }
}
