/*
 * Wraps a new Android Handler on the given looper and callback in a MessageHandler; DEFAULT is a
 * shared instance.
 */
package app.player.core;

import android.os.Handler;
import android.os.Looper;

/** Factory for player message handlers. */
public final class HandlerFactory {

  public static final HandlerFactory DEFAULT = new HandlerFactory();

  public MessageHandler createHandler(Looper looper, Handler.Callback callback) {
    return new MessageHandler(new Handler(looper, callback));
  }
}
