/*
 * Stores a kind code and an untyped listener, and each method casts listener to the type its role
 * uses. isAvailable casts to Activity, while onSuccess and onError cast to
 * MainActivityActionRunnable, so a method that does not match kind throws ClassCastException.
 */
package app.player;

import android.app.Activity;

import app.iptv.LoadCallback;
import app.iptv.LoadException;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityActionRunnable;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * Carries the object a dialog's callbacks report to. kind tells the role apart: 7 is the online
 * subtitles dialog, whose listener is the MainActivityEventListener that applies the chosen file;
 * 8 is the login screen's periodic status poll, whose listener is the MainActivityActionRunnable
 * that sent it; 10 is the Turbo DNS gate, whose listener is the activity.
 */
public final class PlayerHost implements LoadCallback {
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

    /**
     * Kind 8: the poll's answer goes where the login screen's own refresh sends it, then the next
     * poll is scheduled.
     */
    @Override
    public final void onSuccess(Object result) {
        MainActivity activity = ((MainActivityActionRunnable) listener).activity;
        // retryPending is cleared before the reply is passed on, and the next poll is scheduled
        // last, after the mode 6 listener has handled the result.
        activity.retryPending = false;
        new MainActivityEventListener(activity, 6).onSuccess(result);
        activity.scheduleLoginRefresh();
    }

    @Override
    public final void onError(LoadException error) {
        MainActivity activity = ((MainActivityActionRunnable) listener).activity;
        activity.retryPending = false;
        // Errors take the same path as successes, so a failing poll still schedules the next one.
        new MainActivityEventListener(activity, 6).onError(error);
        activity.scheduleLoginRefresh();
    }
}
