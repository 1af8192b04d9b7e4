package app.iptv;

public final class MediaTrack {
    public String title = "";
    public String subtitle = "";
    public final boolean locked;
    public boolean selected;
    public int position;

    /**
     * Null title and subtitle become empty strings. locked is fixed, while selection and position
     * can change later.
     */
    public MediaTrack(String title, String subtitle, boolean locked, boolean selected, int position) {
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.locked = locked;
        this.selected = selected;
        this.position = position;
    }
}
