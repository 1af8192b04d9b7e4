/*
 * Keeps a list of MediaTrack items and a list of extras, and builds a lookup by track title once
 * in the constructor. With duplicate titles, the later item in the list replaces the earlier one
 * in the map.
 */
package app.iptv;

import java.util.HashMap;
import java.util.List;

public final class CategoryIndex {

    public final List items;

    public final HashMap itemsByKey;

    public final List extras;

    public CategoryIndex(List items, List extras) {
        this.items = items;
        this.extras = extras;
        HashMap lookup = new HashMap();
        for (MediaTrack track : (List<MediaTrack>) items) {
            lookup.put(track.title, track);
        }
        this.itemsByKey = lookup;
    }
}
