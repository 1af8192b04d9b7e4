/*
 * Turns a byte range into a Subtitle, or passes each CuesWithTiming to a callback; flush is also
 * declared.
 */
package app.update;

import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.Subtitle;

public interface Encoder {
    Subtitle decodeBytes(byte[] buffer, int offset, int length);

    void flush();

    void encodeTo(byte[] buffer, int offset, int length, Consumer<CuesWithTiming> callback);
}
