/*
 * Mutable session record: token, provider identity, revision counters, availability and state
 * flags, duration, an optional timestamp and a linked PanelConfig.
 */
package app.iptv;

public final class MediaInfo2 {
    public String token = "";
    public String provider = "";
    public String providerId = "";
    public int revision = 1;
    public int routingRevision = 1;
    public boolean tmdbAvailable = true;
    public boolean changed;
    public boolean flagged;
    public long duration;
    public Long timestamp;
    public PanelConfig extra;
}
