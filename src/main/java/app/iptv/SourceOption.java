/*
 * One selectable source with quality, label, URL and flags; its strings start null.
 */
package app.iptv;

public final class SourceOption {
    public String quality;
    public String label;
    public String url;
    public boolean isHd;
    public boolean isDub;
    public boolean isSubtitled;
    public boolean isDefault;
}
