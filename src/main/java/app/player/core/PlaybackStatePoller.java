/*
 * Detects playback held back by the same suppression reason for too long. poll() cancels message 4
 * and returns unless playWhenReady is set, the playback state is neither 1 nor 4, and the
 * suppression reason is neither 0 nor 1. Otherwise a new reason is stored and message 4 queued,
 * and a reason unchanged for pollIntervalMs leads to stop with VideoTransform(4, pollIntervalMs).
 */
package app.player.core;

import engine.PlayerError;
import engine.PlayerImpl;

import android.os.SystemClock;

public final class PlaybackStatePoller {

  public final PlayerComponents playerComponents;
  public final int pollIntervalMs;

  public boolean pollPending;
  /**
   * Holds the last suppression reason seen; it is the only value compared between polls.
   */
  public int lastState;
  public long lastPollTime;

  public PlaybackStatePoller(PlayerComponents playerComponents, int pollIntervalMs) {
    this.playerComponents = playerComponents;
    this.pollIntervalMs = pollIntervalMs;
  }

  public void poll() {
    PlayerImpl player = playerComponents.player;
    player.verifyThread();
    int state = player.playbackInfo.suppressionReason;
    if (!player.getPlayWhenReady()
        || player.getPlaybackState() == 1
        || player.getPlaybackState() == 4
        || state == 0
        || state == 1) {
      if (pollPending) {
        playerComponents.pollHandler.removeMessages(4);
      }
      pollPending = false;
      return;
    }

    long nowMs = SystemClock.elapsedRealtime();
    if (pollPending && lastState == state) {
      if (nowMs - lastPollTime >= pollIntervalMs) {
        playerComponents.eventDispatcher.player.stop(
            new PlayerError(
                2,
                new VideoTransform(4, pollIntervalMs),
                1003));
      }
      return;
    }

    pollPending = true;
    lastPollTime = nowMs;
    lastState = state;

    playerComponents.pollHandler.removeMessages(4);
    playerComponents.pollHandler.handler.sendEmptyMessageDelayed(4, pollIntervalMs);
  }
}
