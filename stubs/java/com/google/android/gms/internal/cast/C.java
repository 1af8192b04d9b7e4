package com.google.android.gms.internal.cast;

import androidx.mediarouter.media.MediaRouter;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) MediaRouter helper: f is its
 * lock, u0 records the route selected and the reason of the selection.
 */
public final class C {
    public final Object f = new Object();
    public MediaRouter.RouteInfo selectedRoute;
    public int selectionReason;

    public void u0(MediaRouter.RouteInfo route, int reason) {
        selectedRoute = route;
        selectionReason = reason;
    }
}
