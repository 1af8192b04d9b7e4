/*
 * Value key for a segment, made of an index, a byte offset, a URI and two header lists.
 * ImmutableList.copyOf rejects a null list or a null element with NullPointerException. Because
 * the lists are copied, later changes to the caller's lists leave the key and its hash unchanged.
 */
package app.hls;

import com.google.common.collect.ImmutableList;

import java.util.List;

import android.net.Uri;

import java.util.Objects;

public final class SegmentKey {
    public final int index;
    public final long offset;
    public final Uri uri;
    public final ImmutableList firstHeaders;
    public final ImmutableList secondHeaders;

    public SegmentKey(int index, long offset, Uri uri,
                      List firstHeaders, List secondHeaders) {
        this.index = index;
        this.offset = offset;
        this.uri = uri;
        // Headers are stored as immutable copies, and equals and hashCode both use these stored
        // values.
        this.firstHeaders = ImmutableList.copyOf(firstHeaders);
        this.secondHeaders = ImmutableList.copyOf(secondHeaders);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SegmentKey)) return false;
        SegmentKey other = (SegmentKey) o;
        // List equality depends on order, so header lists ["a", "b"] and ["b", "a"] make two
        // different keys even when every other field matches.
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
