package app.player.core;

import android.os.Handler;
import android.os.Message;

/**
 * Stand-in for the handler callback of media3's stuck-player detector (kind 1): message 1 to 4
 * polls the buffering, ad, content and suppression pollers of the owning PlayerComponents.
 */
public final class ListenerHolder implements Handler.Callback {
    public final int kind;
    public final Object owner;

    public ListenerHolder(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message message) {
        PlayerComponents components = (PlayerComponents) owner;
        switch (message.what) {
            case 1:
                components.bufferingPoller.poll();
                return true;
            case 2:
                components.adProgressPoller.poll();
                return true;
            case 3:
                components.contentProgressPoller.poll();
                return true;
            case 4:
                components.playbackStatePoller.poll();
                return true;
            default:
                return false;
        }
    }
}
