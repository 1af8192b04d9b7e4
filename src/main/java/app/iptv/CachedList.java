/*
 * Pairs a list of items with a millisecond timestamp; both are fixed at construction.
 */
package app.iptv;

import java.util.List;

public final class CachedList {
    public final List items;
    public final long timestampMillis;

    public CachedList(long timestampMillis, List items) {
        this.items = items;
        this.timestampMillis = timestampMillis;
    }
}
