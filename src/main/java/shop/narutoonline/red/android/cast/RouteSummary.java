/*
 * Immutable snapshot of one cast route as listRoutes builds it: the stripped device id, display
 * name, site-local IP address, and the MediaRouter route used for selection.
 */
package shop.narutoonline.red.android.cast;

import androidx.mediarouter.media.MediaRouter;

public final class RouteSummary {

  public final String deviceName;
  public final String description;
  public final String hostAddress;
  public final MediaRouter.RouteInfo route;

  public RouteSummary(
      String deviceName, String description, String hostAddress, MediaRouter.RouteInfo route) {
    this.deviceName = deviceName;
    this.description = description;
    this.hostAddress = hostAddress;
    this.route = route;
  }
}
