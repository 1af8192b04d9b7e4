/*
 * Immutable holder pairing a primary and a secondary router route with a selected flag; it has no
 * behavior beyond storing these three fields.
 */
package app.media;

import androidx.mediarouter.media.MediaRouter.RouteInfo;

public final class RouteSelection {

    public final RouteInfo primaryRoute;
    public final RouteInfo secondaryRoute;
    public final boolean selected;

    public RouteSelection(RouteInfo primaryRoute, RouteInfo secondaryRoute, boolean selected) {
        this.primaryRoute = primaryRoute;
        this.secondaryRoute = secondaryRoute;
        this.selected = selected;
    }
}
