/*
 * Finishes setup when MediaPlayer reports prepared, after the usual generation, instance and
 * release checks. It marks the view ready, then applies looping, the surface, the start position
 * and the volume, and starts playback if playWhenReady is set. Last it refreshes state, UI and the
 * track list. Each MediaPlayer call is wrapped on its own, so a RuntimeException skips only that
 * step.
 */
package app.media2;

import android.media.MediaPlayer;
import android.view.Surface;

/** Callbacks do MediaPlayer são filtrados por geração para descartar eventos de mídia antiga. */
public final class PreparedListener implements MediaPlayer.OnPreparedListener {

    public final VideoPlayerView player;
    public final long token;
    public final MediaPlayer mediaPlayer;
    public final long startPosition;

    public PreparedListener(VideoPlayerView player, long token, MediaPlayer mediaPlayer, long startPosition) {
        this.player = player;
        this.token = token;
        this.mediaPlayer = mediaPlayer;
        this.startPosition = startPosition;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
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
        // Clearing mediaPreparing here ends the loading phase that PlaybackWatchdog times.
        videoView.mediaPlayerReady = true;
        videoView.userSeeked = true;
        videoView.mediaPreparing = false;
        MediaPlayer mediaPlayer = this.mediaPlayer;
        try {
            HeroSlide source = videoView.source;
            boolean isLooping = false;
            if (source != null && source.enabled) {
                isLooping = true;
            }
            // Looping is on only for a source with enabled set, the same condition
            // CompletionListener uses to restart from zero.
            mediaPlayer.setLooping(isLooping);
        } catch (RuntimeException unused) {
        }
        // A surface that SurfaceListener stored before this player was prepared is attached here.
        Surface surface = videoView.surface;
        if (surface != null) {
            try {
                mediaPlayer.setSurface(surface);
            } catch (RuntimeException unused) {
            }
        }
        if (this.startPosition > 0) {
            HeroSlide mediaRequestSpecVar = videoView.source;
            // No seek happens for a null source or a crossProtocolRedirects source, so those start
            // from the beginning.
            if (mediaRequestSpecVar != null && !mediaRequestSpecVar.crossProtocolRedirects) {
                try {
                    // seekTo takes an int, so the position is clamped: 3,000,000,000 ms becomes
                    // 2,147,483,647.
                    mediaPlayer.seekTo((int) Math.min(2147483647L, this.startPosition));
                } catch (RuntimeException unused2) {
                }
            }
        }
        videoView.applyVolume();
        // Without playWhenReady the player stays prepared and paused at the start position.
        if (videoView.playWhenReady) {
            try {
                mediaPlayer.start();
            } catch (RuntimeException unused3) {
            }
        }
        videoView.updateState();
        videoView.updateUi();
        videoView.listTracks();
        // Exige que o host esteja definido.
        videoView.host.getClass();
    }
}
