package app.player.core;

/**
 * Stand-in for androidx.mediarouter's RouteListingPreference.Item.Builder, whose private mRouteId
 * and mSelectionBehavior RouteListingItem copies.
 */
public final class RouteItemSpec {
    public Object routeId;
    public int selectionBehavior;
}
