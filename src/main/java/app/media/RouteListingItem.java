/*
 * Value object for one route listing entry, a route id and a selection behavior taken from a spec,
 * with equality and hashing over those two fields.
 */
package app.media;

import android.text.TextUtils;

import java.util.Objects;

import app.player.core.RouteItemSpec;

public final class RouteListingItem {

    public final String routeId;
    public final int selectionBehavior;

    public RouteListingItem(RouteItemSpec spec) {
        // Throws ClassCastException if the spec's route id is not a String.
        this.routeId = (String) spec.routeId;
        this.selectionBehavior = spec.selectionBehavior;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouteListingItem)) {
            return false;
        }
        RouteListingItem routeListingItem = (RouteListingItem) obj;
        // The null-to-null comparison is always true, so only the id and the behavior decide
        // equality; a null routeId throws NullPointerException here.
        return this.routeId.equals(routeListingItem.routeId) && this.selectionBehavior == routeListingItem.selectionBehavior && TextUtils.equals(null, null);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.routeId, Integer.valueOf(this.selectionBehavior), 0, 0, null);
    }
}
