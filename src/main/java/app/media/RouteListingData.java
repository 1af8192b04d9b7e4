/*
 * Value object holding a list of route listing items and a system-ordering flag taken from
 * settings, with equality and hashing over those two fields.
 */
package app.media;

import java.util.List;
import java.util.Objects;

public final class RouteListingData {

    public final List items;
    public final boolean useSystemOrdering;

    public RouteListingData(AppSettings appSettings) {
        // The settings list is stored as is, so later changes to that list show up here.
        this.items = appSettings.items;
        this.useSystemOrdering = appSettings.useSystemOrdering;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouteListingData)) {
            return false;
        }
        RouteListingData routeListingData = (RouteListingData) obj;
        return this.items.equals(routeListingData.items) && this.useSystemOrdering == routeListingData.useSystemOrdering;
    }

    @Override
    public final int hashCode() {
        // The hash has a constant null third element, so only the two compared fields can change
        // it, and equal objects hash alike.
        return Objects.hash(this.items, Boolean.valueOf(this.useSystemOrdering), null);
    }
}
