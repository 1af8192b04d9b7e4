/*
 * Static helper that appends three strings to the caller's builder, changing it in place, and
 * returns the builder's whole text.
 */
package util;

/**
 * String joining helper used by the settings screen.
 */
public final class StringUtil {
    /**
     * Appends the three parts in order and returns the whole text of the builder. A null part is
     * appended as "null", as StringBuilder does.
     */
    public static String appendThree(StringBuilder sb, String a, String b, String c) {
        return sb.append(a).append(b).append(c).toString();
    }
}
