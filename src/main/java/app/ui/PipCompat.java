/*
 * Passes the prepared params straight to the activity's enterPictureInPictureMode; nothing checks
 * the API level here, so callers must check it first.
 */
package app.ui;

import android.app.Activity;
import android.app.PictureInPictureParams;

/**
 * API 26: enters picture-in-picture with the given params.
 */
public abstract class PipCompat {
    public static void enter(Activity activity, PictureInPictureParams params) {
        activity.enterPictureInPictureMode(params);
    }
}
