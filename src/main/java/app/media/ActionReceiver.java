/*
 * Abstract broadcast receiver base whose only member is a constant marker set to 0.
 */
package app.media;

import android.content.BroadcastReceiver;

public abstract class ActionReceiver extends BroadcastReceiver {

    public static final int MARKER;

    static {
        MARKER = 0;
    }
}
