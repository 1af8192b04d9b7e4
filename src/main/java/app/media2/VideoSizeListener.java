/*
 * Updates the view's aspect ratio from MediaPlayer size changes for the current generation and
 * player, then refreshes the video layout.
 */
package app.media2;

import android.media.MediaPlayer;

/** Callbacks do MediaPlayer são filtrados por geração para descartar eventos de mídia antiga. */
public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {

    public final VideoPlayerView player;
    public final long token;
    public final MediaPlayer mediaPlayer;

    public VideoSizeListener(VideoPlayerView player, long token, MediaPlayer mediaPlayer) {
        this.player = player;
        this.token = token;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int i, int i2) {
        VideoPlayerView videoView = this.player;
        long playerToken = videoView.generation;
        // Zero or negative dimensions are ignored, which avoids dividing by zero and keeps the
        // ratio positive.
        if (this.token != playerToken || videoView.mediaPlayer != this.mediaPlayer || videoView.released || i <= 0 || i2 <= 0) {
            return;
        }
        // The float cast avoids integer division: 1920 x 1080 gives about 1.778 instead of 1.
        videoView.videoAspectRatio = (float) i / i2;
        videoView.refreshVideoLayout();
    }
}
