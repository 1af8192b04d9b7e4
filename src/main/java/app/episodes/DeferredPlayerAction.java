/*
 * Runnable posted by the player overlay to carry out one delayed step, chosen by kind. The steps
 * are committing typed channel input, hiding banners, applying accumulated zaps or seeks, moving
 * focus, or hiding the HUD. Each run re-checks the overlay's current state, so a task that fires
 * after conditions changed skips its action.
 */
package app.episodes;

import android.view.View;

import shop.narutoonline.red.android.MainActivityEventListener;

public final class DeferredPlayerAction implements Runnable {
    public final int kind;
    public final PlayerOverlayView player;

    public DeferredPlayerAction(PlayerOverlayView player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public final void run() {
        PlayerOverlayView v = player;
        switch (kind) {
            case 0:
                v.commitChannelInput();
                return;
            case 1:
                if (v.numberBanner != null) v.numberBanner.setVisibility(View.GONE);
                return;
            case 2:
                if (v.toastLabel != null) v.toastLabel.setVisibility(View.GONE);
                return;
            case 3: {
                // The accumulator is read and zeroed before use. Repeated presses summed before
                // the task fires therefore become a single zap. A delta left while no live stream
                // is playing is dropped, not carried over.
                int d = v.channelDelta;
                v.channelDelta = 0;
                if (d != 0 && v.stream != null && v.stream.isLive) {
                    MainActivityEventListener c = v.host;
                    c.activity.zapChannel(d);
                }
                return;
            }
            case 4:
                v.updateChannelFocus();
                return;
            case 5:
                // Focus moves only when the HUD is up and no settings panel is open, so a late
                // task does not pull focus away.
                if (v.hudVisible && !v.inSettingsPanel) v.aspectModeButton.requestFocus();
                return;
            case 6:
                if (v.errorPanel.getVisibility() == View.VISIBLE) v.retryButton.requestFocus();
                return;
            case 7: {
                // Uses the same read-and-reset pattern as kind 3, applied to a relative seek in
                // milliseconds.
                long d = v.seekAccumMs;
                v.seekAccumMs = 0;
                if (d != 0) v.host.seekRelative(d);
                return;
            }
            case 8:
                if (v.nextEpisodePanel.getVisibility() == View.VISIBLE) v.nextNowButton.requestFocus();
                return;
            case 9:
                if (!v.hudVisible) v.controlsRoot.setVisibility(View.GONE);
                return;
            case 10: {
                // -1 marks that no target is pending. Resetting it first means each pending seek
                // is applied at most once.
                long t = v.pendingSeekMs;
                v.pendingSeekMs = -1;
                if (t >= 0) v.host.seekTo(t);
                return;
            }
            // Any other kind hides the HUD, but only during active playback and outside the
            // channel list and picture-in-picture.
            default:
                if (!v.inChannelList && !v.inPip && v.playback != null && v.playback.playing) {
                    v.setHudVisible(false);
                }
        }
    }
}
