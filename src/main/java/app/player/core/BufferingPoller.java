/*
 * Detects buffering that makes no headway. poll() acts only in playback state 2 with playWhenReady
 * set and suppression reason 0; otherwise it cancels message 1 and clears pollPending. While
 * buffering it snapshots period uid, ad indices, buffered position and a derived buffered-duration
 * value. A changed snapshot is stored and message 1 queued, and one that stays identical for the
 * interval leads to stop with VideoTransform(1, pollIntervalMs).
 */
package app.player.core;

import engine.PlayerError;
import engine.PlayerImpl;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;

import android.os.SystemClock;

import java.util.Objects;

public final class BufferingPoller {

  public final PlayerComponents playerComponents;
  public final int pollIntervalMs;

  public boolean pollPending;
  public Object lastPeriodId;
  public int lastWindowIndex;
  public int lastPeriodIndex;
  public long lastPosition;
  public long lastBufferedPosition;
  public long lastPollTime;

  public BufferingPoller(PlayerComponents playerComponents, int pollIntervalMs) {
    this.playerComponents = playerComponents;
    this.pollIntervalMs = pollIntervalMs;
  }

  public void poll() {
    PlayerImpl player = playerComponents.player;
    if (player.getPlaybackState() == 2 && player.getPlayWhenReady()) {
      player.verifyThread();
      if (player.playbackInfo.suppressionReason == 0) {
        Timeline timeline = player.getTimeline();
        Object periodId = timeline.isEmpty() ? null : timeline.getUidOfPeriod(player.getCurrentPeriodIndex());
        int windowIndex = player.getCurrentAdGroupIndex();
        int periodIndex = player.getCurrentAdIndexInAdGroup();
        // Here position is the buffered position, not the playback position. Example: buffered
        // 8000 ms and current 5000 ms give bufferedPosition 3000; a total buffered duration of
        // 4000000 us is 4000 ms, so totalBufferedDurationUs becomes 1000. Both values clamp at 0.
        long position = player.getBufferedPosition();
        long bufferedPosition = Math.max(0L, position - player.getCurrentPosition());
        player.verifyThread();
        long totalBufferedDurationUs = Math.max(0L,
            Util.usToMs(player.playbackInfo.totalBufferedDurationUs) - bufferedPosition);

        if (periodId != null && windowIndex == -1) {
          // Outside ads, measure the position relative to the period.
          position -= Util.usToMs(
              timeline.getPeriodByUid(periodId, playerComponents.timeline).positionInWindowUs);
        }

        long nowMs = SystemClock.elapsedRealtime();

        // Unchanged since the last poll: report a stall once the interval has elapsed.
        if (pollPending
            && Objects.equals(periodId, lastPeriodId)
            && windowIndex == lastWindowIndex
            && periodIndex == lastPeriodIndex
            && position == lastPosition
            && totalBufferedDurationUs == lastBufferedPosition) {
          // Time is measured from the last change, since lastPollTime is only written when the
          // snapshot differs. A repeated identical poll before the interval returns without
          // requeuing.
          if (nowMs - lastPollTime >= pollIntervalMs) {
            playerComponents.eventDispatcher.player.stop(
                new PlayerError(
                    2,
                    new VideoTransform(1, pollIntervalMs),
                    1003));
          }
        } else {
          pollPending = true;
          lastPollTime = nowMs;
          lastPeriodId = periodId;
          lastWindowIndex = windowIndex;
          lastPeriodIndex = periodIndex;
          lastPosition = position;
          lastBufferedPosition = totalBufferedDurationUs;

          playerComponents.pollHandler.removeMessages(1);
          playerComponents.pollHandler.handler.sendEmptyMessageDelayed(1, pollIntervalMs);
        }
        // Both branches return here, so only non-buffering states reach the cleanup below.
        return;
      }
    }
    // Not buffering: cancel any pending handler message and stop polling.
    if (pollPending) {
      playerComponents.pollHandler.removeMessages(1);
    }
    pollPending = false;
  }
}
