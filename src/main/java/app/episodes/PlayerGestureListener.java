package app.episodes;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * Tap gestures on the video area: double taps seek or toggle play, and single taps close panels or
 * toggle the HUD.
 */
public final class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PlayerOverlayView player;
    public final MainActivityEventListener activity;

    public PlayerGestureListener(PlayerOverlayView player, MainActivityEventListener activity) {
        this.player = player;
        this.activity = activity;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        PlayerOverlayView player = this.player;
        // Returning false while an overlay, the error panel, PiP or the next-episode prompt is up
        // means the double tap is not consumed.
        if (player.inPip || player.inChannelList || player.inSettingsPanel || player.errorPanel.getVisibility() == View.VISIBLE || player.isNextEpisodePanelVisible()) {
            return false;
        }
        int displayCount = player.videoContainer.getWidth();
        // Double tap on the left or right edge seeks, except on live streams
        if (player.stream == null || !player.stream.isLive) {
            // The left 35% of the width seeks back 10 s and the right 35% seeks forward. A width
            // of 0 skips both, so the tap toggles play instead.
            if (displayCount > 0 && motionEvent.getX() < ((float) displayCount) * 0.35f) {
                player.seekBy(-10000L);
                return true;
            }
            if (displayCount > 0 && motionEvent.getX() > ((float) displayCount) * 0.65f) {
                player.seekBy(10000L);
                return true;
            }
        }
        MainActivityEventListener host = this.activity;
        host.activity.togglePlayPause();
        PlayerOverlayView.showToast(player, (player.playback != null && player.playback.playing) ? "Pausado" : "Reproduzindo");
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        // A single tap closes the channel list first, otherwise the settings panel, otherwise it
        // toggles the HUD. It is always consumed.
        boolean z = false;
        if (this.player.inChannelList) {
            this.player.setChannelListVisible(false);
        } else {
            PlayerOverlayView playerOverlayView = this.player;
            if (playerOverlayView.inSettingsPanel) {
                playerOverlayView.setSettingsPanelVisible(false);
            } else {
                PlayerOverlayView playerOverlayView2 = this.player;
                if (!playerOverlayView2.hudVisible) {
                    z = true;
                }
                playerOverlayView2.setHudVisible(z);
            }
        }
        return true;
    }

}
