package app.iptv;

/**
 * String fields default to empty rather than null; type defaults to "panel".
 */
public final class PanelConfig {
    public String name = "";
    public String label = "";
    public String icon = "";
    public int order = 1;
    public boolean active;
    public String link = "";
    public String target = "";
    public String type = "panel";
    public String color = "";
    public String summary = "";
    public String footer = "";
}
