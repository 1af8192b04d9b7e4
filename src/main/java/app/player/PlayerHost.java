package app.player;

import android.app.Activity;

/**
 * Carries the object a dialog's callbacks report to. kind tells the role apart: 7 is the online
 * subtitles dialog, whose listener is the MainActivityEventListener that applies the chosen file;
 * 10 is the Turbo DNS gate, whose listener is the activity.
 */
public final class PlayerHost {
    public final int kind;
    public final Object listener;

    public PlayerHost(int kind, Object listener) {
        this.kind = kind;
        this.listener = listener;
    }

    /**
     * The Turbo DNS gate (kind 10): true while the activity held in listener is not destroyed.
     */
    public final boolean isAvailable() {
        return !((Activity) listener).isDestroyed();
    }
}
