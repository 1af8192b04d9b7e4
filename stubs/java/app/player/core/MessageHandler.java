package app.player.core;

import android.os.Handler;

/**
 * Stand-in for media3's SystemHandlerWrapper (package-private in media3), which the copied
 * HandlerFactory returns: it holds the wrapped Handler.
 */
public final class MessageHandler {
    public final Handler handler;

    public MessageHandler(Handler handler) {
        this.handler = handler;
    }
}
