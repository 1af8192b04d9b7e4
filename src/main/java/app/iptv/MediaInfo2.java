package app.iptv;

/**
 * Strings start empty, width and height start at 1, timestamp may be null.
 */
public final class MediaInfo2 {
    public String title = "";
    public String subtitle = "";
    public String description = "";
    public int width = 1;
    public int height = 1;
    public boolean visible = true;
    public boolean enabled;
    public boolean flagged;
    public long duration;
    public Long timestamp;
    public PanelConfig extra;
}
