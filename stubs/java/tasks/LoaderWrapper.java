package tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.player.core.MessageHandler;
import app.update.UpdateChecker;

import loader.LoaderConfig;

/**
 * Stand-in for media3's AudioBecomingNoisyManager.AudioBecomingNoisyReceiver (a private inner class
 * in media3-exoplayer): on ACTION_AUDIO_BECOMING_NOISY it tells the listener on the event handler,
 * while the copied manager (UpdateChecker) is still enabled (its notify flag).
 */
public final class LoaderWrapper extends BroadcastReceiver implements Runnable {
    public final UpdateChecker manager;
    public final MessageHandler eventHandler;
    public final LoaderConfig listener;

    public LoaderWrapper(UpdateChecker manager, MessageHandler eventHandler, LoaderConfig listener) {
        this.manager = manager;
        this.eventHandler = eventHandler;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            eventHandler.handler.post(this);
        }
    }

    @Override
    public void run() {
        if (manager.notify) {
            listener.onAudioBecomingNoisy();
        }
    }
}
