/*
 * Pairs a catalog item with an integer index; both are fixed at construction.
 */
package app.iptv;

public final class ItemRef {
    public final int index;
    public final CatalogItem track;

    public ItemRef(CatalogItem channelItem, int i) {
        this.track = channelItem;
        this.index = i;
    }
}
