/*
 * Value key made of a URL, a MIME type and TrackParams. equals and hashCode use all three fields
 * with null-safe comparison, so keys built from equal parts match as hash map keys.
 */
package app.hls;

import java.util.Objects;

public final class MediaRequestKey {
    public final String url;
    public final String mimeType;
    public final TrackParams params;

    public MediaRequestKey(String url, String mimeType, TrackParams params) {
        this.url = url;
        this.mimeType = mimeType;
        this.params = params;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaRequestKey)) return false;
        MediaRequestKey other = (MediaRequestKey) o;
        return Objects.equals(url, other.url)
                && Objects.equals(mimeType, other.mimeType)
                && Objects.equals(params, other.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, mimeType, params);
    }
}
