/*
 * A raw Comparator whose compare casts both arguments to the type its mode expects, so a sorted
 * list must hold only that type or a ClassCastException is thrown. Descending orders swap the
 * arguments instead of negating the result.
 */
package app.iptv;

import java.io.File;
import java.util.Comparator;

/**
 * One comparator, chosen by mode. 1 files oldest first; 2, 4, 5 and 9 WatchEntry newest first;
 * 3 ItemRef by score, highest first; 6 EpisodeInfo by season then episode number; 7 MatchInfo by
 * kickoff time; 10 subtitle cues (TimeRange) by start. Collections.sort is stable, so ties keep
 * their order.
 */
public final class EpisodeOrderComparator implements Comparator {
    public final int mode;

    public EpisodeOrderComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.mode) {
            case 1:
                return Long.compare(((File) left).lastModified(), ((File) right).lastModified());
            case 3:
                // The arguments are swapped, so a higher index sorts first: left 7 and right 3
                // give Integer.compare(3, 7) = -1, which puts 7 ahead.
                return Integer.compare(((ItemRef) right).index, ((ItemRef) left).index);
            case 6:
                EpisodeInfo first = (EpisodeInfo) left;
                EpisodeInfo second = (EpisodeInfo) right;
                // Seasons and episodes are numbers kept as text: "10" comes after "9".
                int bySeason = Double.compare(ContentRepository.parseDecimal(first.season), ContentRepository.parseDecimal(second.season));
                if (bySeason != 0) return bySeason;
                return Double.compare(ContentRepository.parseDecimal(first.episode), ContentRepository.parseDecimal(second.episode));
            case 7:
                return Long.compare(((MatchInfo) left).timestamp, ((MatchInfo) right).timestamp);
            case 10:
                return Long.compare(((TimeRange) left).start, ((TimeRange) right).start);
            default:
                // Every mode not listed above, including 2, 4, 5, 9 and any unknown value, lands
                // here and casts to WatchEntry.
                return Long.compare(((WatchEntry) right).updatedAt, ((WatchEntry) left).updatedAt);
        }
    }
}
