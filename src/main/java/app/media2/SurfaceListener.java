/*
 * Connects the TextureView's SurfaceTexture to whichever players VideoPlayerView holds. When the
 * texture becomes available it wraps it in a Surface, stores that on the view and hands it to the
 * ExoPlayer and the MediaPlayer if they exist. When the texture is destroyed it detaches the
 * Surface from both players, releases it and clears the field. Size changes and frame updates are
 * ignored.
 */
package app.media2;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import androidx.media3.exoplayer.ExoPlayer;

/** Ciclo de vida do TextureView. */
public final class SurfaceListener implements TextureView.SurfaceTextureListener {

    public final VideoPlayerView player;

    public SurfaceListener(VideoPlayerView player) {
        this.player = player;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
        VideoPlayerView videoView = this.player;
        // A released view gets no Surface, so nothing is left to release later.
        if (videoView.released) {
            return;
        }
        // The stored Surface is also what PreparedListener attaches to a MediaPlayer that is
        // prepared later.
        videoView.surface = new Surface(surfaceTexture);
        ExoPlayer exo = videoView.exoPlayer;
        if (exo != null) {
            exo.setVideoSurface(videoView.surface);
        }
        MediaPlayer mp = videoView.mediaPlayer;
        if (mp != null) {
            try {
                // A RuntimeException from MediaPlayer is dropped, and the surface stays stored on
                // the view and attached to ExoPlayer.
                mp.setSurface(videoView.surface);
            } catch (RuntimeException unused) {
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        VideoPlayerView videoView = this.player;
        Surface surface = videoView.surface;
        if (surface != null) {
            ExoPlayer exo = videoView.exoPlayer;
            if (exo != null) {
                // clearVideoSurface clears the player's surface only if it is this same Surface.
                exo.clearVideoSurface(surface);
            }
            MediaPlayer mp = videoView.mediaPlayer;
            if (mp != null) {
                try {
                    mp.setSurface(null);
                } catch (RuntimeException unused) {
                }
            }
            // Released only after both players have been detached, so neither one renders into a
            // released surface.
            videoView.surface.release();
            videoView.surface = null;
        }
        // Returning true lets TextureView release the SurfaceTexture itself, and nothing renders
        // into it after this call.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
