/*
 * Sets auto-enter on the caller's builder in place and returns nothing; nothing checks the API
 * level here, so callers check it first.
 */
package app.ui2;

import android.app.PictureInPictureParams;

/**
 * API 31: picture-in-picture starts by itself when the user leaves the activity.
 */
public abstract class PipParamsCompat {
    public static void apply(PictureInPictureParams.Builder builder, boolean enabled) {
        builder.setAutoEnterEnabled(enabled);
    }
}
