package app.player.core;

import android.os.Handler;

/**
 * Stand-in for media3's SystemHandlerWrapper (package-private in media3), which the copied
 * HandlerFactory returns: it holds the wrapped Handler and removes its messages.
 */
public final class MessageHandler {
    public final Handler handler;

    public MessageHandler(Handler handler) {
        this.handler = handler;
    }

    public void removeMessages(int what) {
        handler.removeMessages(what);
    }
}
