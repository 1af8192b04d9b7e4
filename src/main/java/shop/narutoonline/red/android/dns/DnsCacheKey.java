/*
 * Builds a hash-map key from a DNS request and its source port, with the two-byte ID cleared in a
 * private copy so that requests differing only in ID compare equal.
 */
package shop.narutoonline.red.android.dns;

import java.util.Arrays;

public final class DnsCacheKey {
    public final int sourcePort, cachedHash;
    public final byte[] request;

    public DnsCacheKey(int sourcePort, byte[] request) {
        this.sourcePort = sourcePort;
        // The clone leaves the caller's array untouched while the ID bytes are zeroed.
        this.request = request = request.clone();
        request[1] = 0 /* ID */;
        request[0] = 0 /* ID */;
        cachedHash = Arrays.hashCode(request) + sourcePort * 31;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof DnsCacheKey) {
            return ((DnsCacheKey)object).sourcePort == sourcePort && Arrays.equals(((DnsCacheKey)object).request, request);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return cachedHash;
    }
}
