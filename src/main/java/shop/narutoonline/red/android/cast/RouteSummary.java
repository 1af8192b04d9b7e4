package shop.narutoonline.red.android.cast;

/**
 * Snapshot of one castable route; the route itself is kept so connectRoute can select it.
 */
public final class RouteSummary {

  public final String deviceName;
  public final String description;
  public final String hostAddress;
  public final O0.H_2 route;

  public RouteSummary(
      String deviceName, String description, String hostAddress, O0.H_2 route) {
    this.deviceName = deviceName;
    this.description = description;
    this.hostAddress = hostAddress;
    this.route = route;
  }
}
