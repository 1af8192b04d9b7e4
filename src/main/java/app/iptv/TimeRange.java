/*
 * Holds a fixed start and end with a label; a null label is stored as "". Start and end are not
 * checked against each other.
 */
package app.iptv;

public final class TimeRange {
    public final long start;
    public final long end;
    public final String label;

    public TimeRange(long start, long end, String label) {
        this.start = start;
        this.end = end;
        this.label = label == null ? "" : label;
    }
}
