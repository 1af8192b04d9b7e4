/*
 * Pairs a series group with a timestamp; both fields are final.
 */
package app.iptv;

public final class TimedValue {
public final SeriesGroup value;
public final long timestamp;

public TimedValue(SeriesGroup value, long timestamp) {
this.value = value;
this.timestamp = timestamp;
}
}
