package app.iptv;

/**
 * Pairs a channel item with its index.
 */
public final class ItemRef {
    public final int index;
    public final ChannelItem track;

    public ItemRef(ChannelItem channelItem, int i) {
        this.track = channelItem;
        this.index = i;
    }
}
