/*
 * Turns a MediaPlayer error for the current generation and player into a failWithError call with a
 * NETWORK or FORMAT code.
 */
package app.media2;

import android.media.MediaPlayer;

/** Callbacks do MediaPlayer são filtrados por geração para descartar eventos de mídia antiga. */
public final class ErrorListener implements MediaPlayer.OnErrorListener {

    public final VideoPlayerView player;
    public final long token;
    public final MediaPlayer mediaPlayer;

    public ErrorListener(VideoPlayerView player, long token, MediaPlayer mediaPlayer) {
        this.player = player;
        this.token = token;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public boolean onError(MediaPlayer mp, int i, int i2) {
        VideoPlayerView videoView = this.player;
        long playerToken = videoView.generation;
        if (this.token != playerToken) {
            // Every path returns true, stale events included, which tells MediaPlayer the error
            // was handled, so it does not go on to call the completion listener.
            return true;
        }
        if (videoView.mediaPlayer != this.mediaPlayer) {
            return true;
        }
        if (videoView.released) {
            return true;
        }
        String code = "FORMAT";
        // The extra codes -1004 and -110 are MediaPlayer.MEDIA_ERROR_IO and MEDIA_ERROR_TIMED_OUT
        // and map to NETWORK. Any other extra, such as -1010, maps to FORMAT.
        if (i2 == -1004 || i2 == -110) {
            code = "NETWORK";
        }
        videoView.failWithError(code);
        return true;
    }
}
