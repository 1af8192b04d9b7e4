/*
 * Detects playback that runs past the end of its content or ad without a transition. poll() works
 * out a duration for the current item. While playing below that duration, it queues message 3 for
 * when the end should be reached. Once the position is at or past it, the period and ad indices
 * are snapshotted, and a snapshot unchanged for pollIntervalMs leads to stop with
 * VideoTransform(3, pollIntervalMs).
 */
package app.player.core;

import engine.PlayerError;
import engine.PlayerImpl;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;

import android.os.SystemClock;

import java.util.Objects;

public final class ContentProgressPoller {

  public final PlayerComponents playerComponents;
  public final int pollIntervalMs;

  public boolean pollPending;
  public Object lastPeriodId;
  public int lastWindowIndex;
  public int lastPeriodIndex;
  public long lastPollTime;

  public ContentProgressPoller(PlayerComponents playerComponents, int pollIntervalMs) {
    this.playerComponents = playerComponents;
    this.pollIntervalMs = pollIntervalMs;
  }

  public void poll() {
    PlayerImpl player = playerComponents.player;
    Timeline timeline = player.getTimeline();
    Object periodId = timeline.isEmpty() ? null : timeline.getUidOfPeriod(player.getCurrentPeriodIndex());
    int windowIndex = player.getCurrentAdGroupIndex();
    int periodIndex = player.getCurrentAdIndexInAdGroup();
    long position = player.getCurrentPosition();
    long contentDurationMs;
    // Outside ads, the shared Period is filled by getPeriodByUid and read for its offset and
    // duration. Inside an ad, the player's duration is used. With no period, the sentinel value
    // means no check is scheduled.
    if (periodId != null && windowIndex == -1) {
      timeline.getPeriodByUid(periodId, playerComponents.timeline);
      position -= Util.usToMs(playerComponents.timeline.positionInWindowUs);
      contentDurationMs = Util.usToMs(playerComponents.timeline.durationUs);
    } else if (windowIndex != -1) {
      contentDurationMs = player.getDuration();
    } else {
      contentDurationMs = -9223372036854775807L;
    }

    boolean playing = player.isPlaying();
    if (playing && contentDurationMs != -9223372036854775807L
        && position >= contentDurationMs) {
      long nowMs = SystemClock.elapsedRealtime();
      // Position is not part of this snapshot, so moving further past the end still counts as
      // stuck.
      if (pollPending
          && Objects.equals(periodId, lastPeriodId)
          && windowIndex == lastWindowIndex
          && periodIndex == lastPeriodIndex) {
        // Still past the duration without a transition.
        if (nowMs - lastPollTime >= pollIntervalMs) {
          playerComponents.eventDispatcher.player.stop(
              new PlayerError(
                  2,
                  new VideoTransform(3, pollIntervalMs),
                  1003));
        }
      } else {
        pollPending = true;
        lastPollTime = nowMs;
        lastPeriodId = periodId;
        lastWindowIndex = windowIndex;
        lastPeriodIndex = periodIndex;

        playerComponents.pollHandler.removeMessages(3);
        playerComponents.pollHandler.handler.sendEmptyMessageDelayed(3, pollIntervalMs);
      }
    } else {
      // Not past the duration: check again when it should be reached.
      playerComponents.pollHandler.removeMessages(3);
      if (playing && contentDurationMs != -9223372036854775807L) {
        player.verifyThread();
        // The wall-clock delay is the remaining media time divided by speed, rounded up. Example:
        // duration 60000 ms, position 59000 ms and speed 2.0 give 500 ms.
        int delayMs = (int) Math.ceil((contentDurationMs - position)
            / player.playbackInfo.playbackParameters.speed);
        playerComponents.pollHandler.handler.sendEmptyMessageDelayed(3, delayMs);
      }
      pollPending = false;
    }
  }
}
