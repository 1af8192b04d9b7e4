/*
 * Mutable holder with public fields. channels is final, so the list object is fixed while its
 * contents can change. timestamp is the long that EpisodeOrderComparator mode 7 sorts on.
 */
package app.iptv;

import java.util.ArrayList;

/**
 * Um jogo da agenda esportiva. Strings start empty and channels starts as an empty list.
 */
public final class MatchInfo {
    public String id = "";
    public String category = "";
    public String league = "";
    public String home = "";
    public String away = "";
    public String homeLogo = "";
    public String awayLogo = "";
    public String score = "";
    public String state = "";
    public boolean upcoming;
    public boolean today;
    public boolean live;
    public String date = "";
    public String dateLabel = "";
    public String statusText = "";
    public String time = "";
    public long timestamp;
    public String tvChannels = "";
    public final ArrayList channels = new ArrayList();
}
