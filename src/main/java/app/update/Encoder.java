package app.update;

import app.player.core.DecodeCallback;

/**
 * CodecHelper.decode always calls encodeTo with offset 0.
 */
public interface Encoder {
    DecodeResult decodeBytes(byte[] buffer, int offset, int length);

    void flush();

    void encodeTo(byte[] buffer, int offset, int length, DecodeCallback callback);
}
