package app.media2;

import app.iptv.UiTask;

import android.media.AudioManager;

/** Repassa as mudanças de foco de áudio ao handler do player. */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    public final VideoPlayerView player;

    public AudioFocusListener(VideoPlayerView player) {
        this.player = player;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // The change is handled later on mainHandler's thread, not inside this callback.
        player.mainHandler.post(new UiTask(focusChange, 1, this));
    }
}
