/*
 * Runnable with two jobs for VideoPlayerView. Mode 0 renders subtitles unless the view is
 * released. Any other mode is a check that reschedules itself and fails playback with TIMEOUT
 * after 30 seconds of unbroken loading. The time loading started is kept in
 * player.pendingToken.value, where -1 means the player is not loading.
 */
package app.media2;

import android.os.SystemClock;

/** Tarefas agendadas do player; o modo 1 verifica o timeout de carregamento. */
public final class PlaybackWatchdog implements Runnable {
    public final int mode;
    public final VideoPlayerView player;

    public PlaybackWatchdog(VideoPlayerView player, int mode) {
        this.mode = mode;
        this.player = player;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                VideoPlayerView player = this.player;
                if (!player.released) {
                    player.renderSubtitles();
                }
                break;
            case 1:
            default:
                player = this.player;
                if (player.released || player.source == null
                        || player.errorState != null || player.pausedState != null) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // When loading stops, the stored start time is reset, so the next loading spell
                // starts its own 30-second window.
                if (!player.isLoading()) {
                    PendingToken token = player.pendingToken;
                    token.value = -1L;
                } else {
                    PendingToken token = player.pendingToken;
                    long startedAt = token.value;
                    // Starts the clock on the first loading check. It also restarts the clock if
                    // the stored time lies ahead of elapsedRealtime.
                    if (startedAt < 0L || now < startedAt) {
                        token = player.pendingToken;
                        token.value = now;
                    }
                    // Example: loading first seen at 10,000 ms and checked at 40,000 ms gives
                    // 30,000, which fails with TIMEOUT.
                    if (now - player.pendingToken.value >= 30000L) {
                        player.failWithError("TIMEOUT");
                        return;
                    }
                }
                player.updateUi();
                // Checked again after updateUi, so the loop stops once the view is released, the
                // source is cleared, an error is set or playback is paused.
                if (player.released || player.source == null || player.errorState != null
                        || player.pausedState != null) {
                    return;
                }
                // The check runs every 1000 ms for crossProtocolRedirects sources and every 250 ms
                // otherwise.
                long interval = player.source.crossProtocolRedirects ? 1000L : 250L;
                player.mainHandler.postDelayed(this, interval);
                break;
        }
    }
}
