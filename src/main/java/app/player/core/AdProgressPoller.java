/*
 * Detects frozen progress while the player reports it is playing. Each poll() snapshots period
 * uid, ad group index, ad index and position. A changed snapshot is stored with the current time
 * and handler message 2 is queued pollIntervalMs later. A snapshot that stays unchanged for the
 * full interval makes it call eventDispatcher.player.stop with a PlayerError carrying
 * VideoTransform(2, pollIntervalMs).
 */
package app.player.core;

import engine.PlayerError;
import engine.PlayerImpl;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;

import android.os.SystemClock;

import java.util.Objects;

public final class AdProgressPoller {

  public final PlayerComponents playerComponents;
  public final int pollIntervalMs;

  public boolean pollPending;
  public Object lastPeriodId;
  public int lastWindowIndex;
  public int lastPeriodIndex;
  public long lastPosition;
  public long lastPollTime;

  public AdProgressPoller(PlayerComponents playerComponents, int pollIntervalMs) {
    this.playerComponents = playerComponents;
    this.pollIntervalMs = pollIntervalMs;
  }

  public void poll() {
    if (!playerComponents.player.isPlaying()) {
      // Not playing: cancel pending messages and stop polling.
      if (pollPending) {
        playerComponents.pollHandler.removeMessages(2);
      }
      pollPending = false;
      return;
    }

    PlayerImpl player = playerComponents.player;
    Timeline timeline = player.getTimeline();
    Object periodId = timeline.isEmpty() ? null : timeline.getUidOfPeriod(player.getCurrentPeriodIndex());
    int windowIndex = player.getCurrentAdGroupIndex();
    int periodIndex = player.getCurrentAdIndexInAdGroup();
    long position = player.getCurrentPosition();

    // windowIndex holds the ad group index, which is -1 outside ads. Example: a window position of
    // 12000 ms with the period starting 10000 ms into the window gives 2000.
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
        && position == lastPosition) {
      // lastPollTime moves only when the snapshot changes, so this is the time since the last
      // change. Example: stored at 5000 ms with a 1000 ms interval, an identical poll at 6000 ms
      // triggers the stop.
      if (nowMs - lastPollTime >= pollIntervalMs) {
        playerComponents.eventDispatcher.player.stop(
            new PlayerError(
                2,
                new VideoTransform(2, pollIntervalMs),
                1003));
      }
      return;
    }

    pollPending = true;
    lastPollTime = nowMs;
    lastPeriodId = periodId;
    lastWindowIndex = windowIndex;
    lastPeriodIndex = periodIndex;
    lastPosition = position;

    playerComponents.pollHandler.removeMessages(2);
    playerComponents.pollHandler.handler.sendEmptyMessageDelayed(2, pollIntervalMs);
  }
}
