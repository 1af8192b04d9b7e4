package app.hls;

import O1.C;
import O1.T;

import android.net.Uri;

import java.util.Objects;

/**
 * Key for a segment request: index and offset compare by value, and uri and both header fields
 * compare by equals.
 */
public final class SegmentKey {
    public final int index;
    public final long offset;
    public final Uri uri;
    public final C firstHeaders;
    public final C secondHeaders;

    public SegmentKey(int index, long offset, Uri uri,
                      T firstHeaders, T secondHeaders) {
        this.index = index;
        this.offset = offset;
        this.uri = uri;
        // Headers are stored as the result of C.l, and equals and hashCode both use these stored
        // values.
        this.firstHeaders = C.l(firstHeaders);
        this.secondHeaders = C.l(secondHeaders);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SegmentKey)) return false;
        SegmentKey other = (SegmentKey) o;
        return this.index == other.index
                && offset == other.offset
                && Objects.equals(uri, other.uri)
                && Objects.equals(firstHeaders, other.firstHeaders)
                && Objects.equals(secondHeaders, other.secondHeaders);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, offset, uri, firstHeaders, secondHeaders);
    }
}
