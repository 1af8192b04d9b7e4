/*
 * Stores MediaPlayer buffering percentages on VideoPlayerView, but only for an event from the
 * view's current generation and the same MediaPlayer instance while the view is not released.
 */
package app.media2;

import android.media.MediaPlayer;

/** Callbacks do MediaPlayer são filtrados por geração para descartar eventos de mídia antiga. */
public final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {

    public final VideoPlayerView player;
    public final long token;
    public final MediaPlayer mediaPlayer;

    public BufferingListener(VideoPlayerView player, long token, MediaPlayer mediaPlayer) {
        this.player = player;
        this.token = token;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int i) {
        VideoPlayerView videoView = this.player;
        long playerToken = videoView.generation;
        // A token from an older generation means this listener belongs to media the view has since
        // replaced.
        if (this.token != playerToken) {
            return;
        }
        if (videoView.mediaPlayer != this.mediaPlayer) {
            return;
        }
        if (videoView.released) {
            return;
        }
        // Clamps the percentage into 0..100, so -5 becomes 0 and 130 becomes 100.
        videoView.bufferPercent = Math.max(0, Math.min(100, i));
    }
}
