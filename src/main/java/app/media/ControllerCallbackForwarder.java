/*
 * Relays routing controller updates from the platform media router to the bridge, handing over the
 * updated controller unchanged on every callback.
 */
package app.media;

import android.media.MediaRouter2;

public final class ControllerCallbackForwarder extends MediaRouter2.ControllerCallback {
    public final MediaRouterBridge bridge;

    public ControllerCallbackForwarder(MediaRouterBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onControllerUpdated(MediaRouter2.RoutingController routingController) {
        this.bridge.handleControllerUpdate(routingController);
    }
}
