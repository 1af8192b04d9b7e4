package app.media;

import android.media.MediaRouter2;

/**
 * Stand-in for androidx.mediarouter's package-private MediaRoute2Provider, to which its
 * ControllerCallback (ControllerCallbackForwarder) hands each routing-controller update.
 */
public abstract class MediaRouterBridge {
    public abstract void handleControllerUpdate(MediaRouter2.RoutingController routingController);
}
