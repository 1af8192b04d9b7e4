/*
 * MediaRouter callback that refreshes the device list whenever a route is added, removed or
 * changed, as long as the owning CastSession has not been released. Each refresh goes through the
 * event sink's CastSessionCallback to CastSession2.refreshDevices. The route arguments themselves
 * are never inspected.
 */
package shop.narutoonline.red.android.cast;

import androidx.mediarouter.media.MediaRouter;

public final class CastSessionListener extends MediaRouter.Callback {

    public final CastSession owner;

    public CastSessionListener(CastSession owner) {
        this.owner = owner;
    }

    @Override
    public final void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        CastSession owner = this.owner;
        if (!CastSession.isReleased(owner)) {
            ((CastSessionCallback) CastSession.getEventSink(owner)).refresh();
        }
    }

    @Override
    public final void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
        CastSession owner = this.owner;
        if (!CastSession.isReleased(owner)) {
            ((CastSessionCallback) CastSession.getEventSink(owner)).refresh();
        }
    }

    @Override
    public final void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        CastSession owner = this.owner;
        if (!CastSession.isReleased(owner)) {
            ((CastSessionCallback) CastSession.getEventSink(owner)).refresh();
        }
    }
}
