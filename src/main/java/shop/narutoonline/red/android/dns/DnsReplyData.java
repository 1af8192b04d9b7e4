/*
 * Immutable holder pairing reply bytes and an offsets array with creation and expiry times.
 */
package shop.narutoonline.red.android.dns;

public final class DnsReplyData {
    public final byte[] data;
    public final int[] offsets;
    public final long createdAt, expiresAt;

    public DnsReplyData(byte[] data, int[] offsets, long createdAt, long expiresAt) {
        this.data = data;
        this.offsets = offsets;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
    }
}
