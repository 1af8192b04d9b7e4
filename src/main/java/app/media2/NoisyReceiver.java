/*
 * Holds the player it acts on. Any intent whose action is not ACTION_AUDIO_BECOMING_NOISY is
 * ignored.
 */
package app.media2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/** Pausa o MediaPlayer quando o áudio passa a sair pelo alto-falante (fone desconectado). */
public final class NoisyReceiver extends BroadcastReceiver {

    public final VideoPlayerView player;

    public NoisyReceiver(VideoPlayerView player) {
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) return;
        // Same handling as a lost audio focus: only a playing MediaPlayer is paused.
        if (!player.released && player.mediaPlayer != null && player.playWhenReady) {
            player.setPaused(true);
        }
    }
}
