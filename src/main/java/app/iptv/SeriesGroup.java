/*
 * Groups a TeamInfo with its first and last MatchInfo and episode and season lists that start
 * empty.
 */
package app.iptv;

import java.util.ArrayList;

public final class SeriesGroup {
    public TeamInfo series;
    public MatchInfo first;
    public MatchInfo last;
    public final ArrayList episodes = new ArrayList();
    public final ArrayList seasons = new ArrayList();
}
