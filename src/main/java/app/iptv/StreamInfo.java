/*
 * Describes a stream to play, defaulting to kind "live" and format "hls" with empty strings.
 * tracks starts empty, and mediaItem stays null until it is set.
 */
package app.iptv;

import java.util.ArrayList;

public final class StreamInfo {
    public String url = "";
    public String title = "";
    public String kind = "live";
    public String format = "hls";
    public boolean isLive;
    public double startTime;
    public double endTime;
    public String referer = "";
    public String language = "";
    public final ArrayList tracks = new ArrayList();
    public boolean isDrm;
    public boolean isAudioOnly;
    public boolean isMuted;
    public boolean isLooping;
    public CatalogItem mediaItem;
}
