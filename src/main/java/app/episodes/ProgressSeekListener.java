/*
 * Connects the progress bar to seeking, treating progress as thousandths of the duration. While
 * the user drags the thumb, only the time label updates, and a single seek is issued on release.
 * User changes made without a drag are debounced by reposting dismissTask.
 */
package app.episodes;

import android.widget.SeekBar;

import shop.narutoonline.red.android.MainActivityEventListener;

public final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final PlayerOverlayView player;
    public final MainActivityEventListener host;

    public ProgressSeekListener(PlayerOverlayView player, MainActivityEventListener host) {
        this.player = player;
        this.host = host;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        PlayerOverlayView v = player;
        if (v.playback == null || v.playback.durationMs <= 0) return;
        // For example, progress 250 on a 600000 ms item gives 150000 ms.
        long target = Math.round((progress / 1000d) * v.playback.durationMs);
        v.positionText.setText(PlayerOverlayView.formatTime(target));
        // Without an active drag, each change replaces the pending target and pushes dismissTask
        // 280 ms further out. A quick run of changes therefore collapses into one delayed task.
        if (!v.overlayFlag) {
            v.pendingSeekMs = target;
            v.handler.removeCallbacks(v.dismissTask);
            v.handler.postDelayed(v.dismissTask, 280);
            v.scheduleHudHide();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        PlayerOverlayView v = player;
        v.overlayFlag = true;
        v.pendingSeekMs = -1;
        // Pending delayed work and the HUD hide are cancelled so the controls stay up during the
        // drag.
        v.handler.removeCallbacks(v.dismissTask);
        v.handler.removeCallbacks(v.hudHideTask);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        PlayerOverlayView v = player;
        v.overlayFlag = false;
        // The pending target is cleared and the delayed task removed, so only the seek computed
        // from the final position runs.
        v.pendingSeekMs = -1;
        v.handler.removeCallbacks(v.dismissTask);
        if (v.playback != null && v.playback.durationMs > 0) {
            long target = Math.round((seekBar.getProgress() / 1000d) * v.playback.durationMs);
            MainActivityEventListener c = host;
            c.seekTo(target);
        }
        v.scheduleHudHide();
    }
}
