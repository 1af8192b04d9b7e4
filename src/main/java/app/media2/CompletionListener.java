/*
 * Handles MediaPlayer completion after the generation, instance and release checks. A source with
 * enabled set restarts from position zero. A source with crossProtocolRedirects set reports a
 * NETWORK error. Otherwise the view is marked ended once, its state and UI are refreshed, and the
 * host is told that playback ended.
 */
package app.media2;

import android.media.MediaPlayer;

/** Callbacks do MediaPlayer são filtrados por geração para descartar eventos de mídia antiga. */
public final class CompletionListener implements MediaPlayer.OnCompletionListener {

    public final VideoPlayerView player;
    public final long token;
    public final MediaPlayer mediaPlayer;

    public CompletionListener(VideoPlayerView player, long token, MediaPlayer mediaPlayer) {
        this.player = player;
        this.token = token;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        VideoPlayerView videoView = this.player;
        long playerToken = videoView.generation;
        if (this.token != playerToken) {
            return;
        }
        if (videoView.mediaPlayer != this.mediaPlayer) {
            return;
        }
        if (videoView.released) {
            return;
        }
        HeroSlide mediaRequestSpecVar = videoView.source;
        // If seekTo or start throws, the exception is dropped and the handling below runs instead.
        if (mediaRequestSpecVar != null && mediaRequestSpecVar.enabled) {
            try {
                this.mediaPlayer.seekTo(0);
                this.mediaPlayer.start();
                return;
            } catch (RuntimeException unused) {
            }
        }
        mediaRequestSpecVar = videoView.source;
        // For these sources, reaching the end is treated as a NETWORK failure rather than as a
        // normal end.
        if (mediaRequestSpecVar != null && mediaRequestSpecVar.crossProtocolRedirects) {
            videoView.failWithError("NETWORK");
            return;
        }
        // wasEnded makes the state changes and the host callback happen only on the first
        // completion; a repeated event only refreshes state and UI.
        boolean wasEnded = videoView.ended;
        if (!wasEnded) {
            videoView.ended = true;
            videoView.playWhenReady = false;
            videoView.mediaPreparing = false;
        }
        videoView.updateState();
        videoView.updateUi();
        // Generation and released are checked again after the refresh, so the host is not notified
        // if either changed in the meantime.
        if (!wasEnded && this.token == videoView.generation && !videoView.released) {
            videoView.host.onPlaybackEnded();
        }
    }
}
