/*
 * One relay entry: fixed address, MIME type, key and primary flag, plus a volatile access time
 * that other threads refresh and read for eviction.
 */
package shop.narutoonline.red.android.cast;

/**
 * One address served by the relay. primary marks the first manifest, which is never evicted;
 * lastAccessNanos is the System.nanoTime of the last registration or request.
 */
public final class MediaEntry {
    public final String url;
    public final String mimeType;
    public final String urlKey;
    public final boolean primary;
    /**
     * Starts at construction; nanoTime values only compare within one process run.
     */
    public volatile long lastAccessNanos = System.nanoTime();

    public MediaEntry(String url, String mimeType, String urlKey, boolean primary) {
        this.url = url;
        this.mimeType = mimeType;
        this.urlKey = urlKey;
        this.primary = primary;
    }
}
