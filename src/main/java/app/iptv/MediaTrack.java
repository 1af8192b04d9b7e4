package app.iptv;

public final class MediaTrack {
    public String title = "";
    public String subtitle = "";
    public final boolean live;
    public boolean selected;
    public int position;

    /**
     * Null title and subtitle become empty strings. live is fixed, while selection and position
     * can change later.
     */
    public MediaTrack(String title, String subtitle, boolean live, boolean selected, int position) {
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.live = live;
        this.selected = selected;
        this.position = position;
    }
}
