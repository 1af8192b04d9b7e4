package app.messages;

import android.graphics.Typeface;

/**
 * Stand-in for androidx.core's FontRequestWorker.TypefaceResult (package-private): the typeface,
 * and the result code (0 on success).
 */
public final class Message {
    public final Typeface result;
    public final int code;

    public Message(Typeface result, int code) {
        this.result = result;
        this.code = code;
    }
}
