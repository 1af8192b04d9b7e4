/*
 * Mutable loading status tied to a PanelConfig; title and url start empty rather than null, and
 * lastUpdated starts null.
 */
package app.iptv;

public final class LoadState {
    public boolean ready;
    public int retryCount;
    public String title = "";
    public String url = "";
    public int errorCode;
    public boolean loaded;
    public Long lastUpdated;
    public final PanelConfig owner;

    public LoadState(PanelConfig panelConfig) {
        this.owner = panelConfig;
    }
}
