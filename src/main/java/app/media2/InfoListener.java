/*
 * Tracks buffering from MediaPlayer info events for the current generation and player, and
 * refreshes the view's state and UI when buffering starts or stops.
 */
package app.media2;

import android.media.MediaPlayer;

/** Callbacks do MediaPlayer são filtrados por geração para descartar eventos de mídia antiga. */
public final class InfoListener implements MediaPlayer.OnInfoListener {

    public final VideoPlayerView player;
    public final long token;
    public final MediaPlayer mediaPlayer;

    public InfoListener(VideoPlayerView player, long token, MediaPlayer mediaPlayer) {
        this.player = player;
        this.token = token;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int i, int i2) {
        VideoPlayerView videoView = this.player;
        long playerToken = videoView.generation;
        if (this.token != playerToken) {
            return false;
        }
        if (videoView.mediaPlayer != this.mediaPlayer) {
            return false;
        }
        if (videoView.released) {
            return false;
        }
        // 701 is MediaPlayer.MEDIA_INFO_BUFFERING_START, which marks the view as preparing.
        if (i == 701) {
            videoView.mediaPreparing = true;
            videoView.updateState();
            videoView.updateUi();
        } else if (i == 702 || i == 3) {
            videoView.mediaPreparing = false;
            videoView.updateState();
            videoView.updateUi();
        }
        // Returns false on every path, so MediaPlayer treats the info as not handled.
        return false;
    }
}
