/*
 * Playback progress for one item, with position and duration in milliseconds plus completed and
 * favorite flags.
 */
package app.iptv;

public final class WatchProgress {
    public String id = "";
    public String title = "";
    public String imageUrl = "";
    public long positionMs;
    public long durationMs;
    public boolean completed;
    public boolean favorite;
    public int index;
}
