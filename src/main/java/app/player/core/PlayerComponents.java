/*
 * Wires one player to its four stall pollers. The constructor creates a single Period holder and a
 * message handler on the player's looper, whose callback is a ListenerHolder bound to this object.
 * It then builds the pollers with their own intervals and a kind 0 PlayerListenerAdapter whose
 * onEvents runs each poller. The pollers share the handler and use message codes 1 to 4 to keep
 * their queued checks apart.
 */
package app.player.core;

import engine.PlayerImpl;
import engine.StallCallback;
import androidx.media3.common.Timeline;

/** Poller and diagnostics wiring owned by one video player lifecycle. */
public final class PlayerComponents {

  public final PlayerImpl player;
  public final StallCallback eventDispatcher;
  public final HandlerFactory handlerFactory;

  public final Timeline.Period timeline;
  public final MessageHandler pollHandler;
  public final BufferingPoller bufferingPoller;
  public final AdProgressPoller adProgressPoller;
  public final ContentProgressPoller contentProgressPoller;
  public final PlaybackStatePoller playbackStatePoller;
  public final PlayerListenerAdapter listener;

  public PlayerComponents(
      PlayerImpl player,
      StallCallback eventDispatcher,
      HandlerFactory handlerFactory,
      int bufferingPollIntervalMs,
      int adProgressPollIntervalMs,
      int contentProgressPollIntervalMs,
      int playbackStatePollIntervalMs) {
    this.player = player;
    this.eventDispatcher = eventDispatcher;
    this.handlerFactory = handlerFactory;
    // One Period instance is shared by all pollers as the holder for period lookups.
    this.timeline = new Timeline.Period();
    ListenerHolder callback = new ListenerHolder(1, this);
    this.pollHandler = handlerFactory.createHandler(player.looper, callback);

    this.bufferingPoller = new BufferingPoller(this, bufferingPollIntervalMs);
    this.adProgressPoller = new AdProgressPoller(this, adProgressPollIntervalMs);
    this.contentProgressPoller = new ContentProgressPoller(this, contentProgressPollIntervalMs);
    this.playbackStatePoller = new PlaybackStatePoller(this, playbackStatePollIntervalMs);
    this.listener = new PlayerListenerAdapter(0, this);
    // Registration comes last, after every poller field is assigned, so events delivered to the
    // listener find all four pollers present.
    player.listeners.add(listener);
  }
}
