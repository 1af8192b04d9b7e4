/*
 * Mutable settings for one content source: identity, server URL, credentials, a source type
 * defaulting to panel, playlist URL and naming, and a demo flag.
 */
package app.iptv;

public final class PanelConfig {
    public String id = "";
    public String name = "";
    public String url = "";
    public int revision = 1;
    public boolean demo;
    public String username = "";
    public String password = "";
    public String type = "panel";
    public String m3uUrl = "";
    public String partnerCode = "";
    public String playlistName = "";
}
