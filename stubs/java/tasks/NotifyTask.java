package tasks;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import app.update.UpdateChecker;

/**
 * Stand-in for the two lambdas of media3's AudioBecomingNoisyManager.setEnabled, posted by the
 * copy (UpdateChecker.setNotify): kind 0 registers the noisy receiver, kind 1 unregisters it.
 */
public final class NotifyTask implements Runnable {
    public final UpdateChecker manager;
    public final int kind;

    public NotifyTask(UpdateChecker manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        Context context = (Context) manager.host;
        LoaderWrapper receiver = (LoaderWrapper) manager.extra;
        if (kind == 0) {
            context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } else {
            context.unregisterReceiver(receiver);
        }
    }
}
