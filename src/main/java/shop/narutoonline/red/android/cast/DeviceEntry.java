/*
 * Holds one picker row: either a RouteSummary or a DlnaReceiver with the other field null, named
 * from that source's description or friendlyName.
 */
package shop.narutoonline.red.android.cast;

public final class DeviceEntry {
    public final String name;
    public final RouteSummary dlnaDevice;
    public final DlnaReceiver chromecastDevice;

    public DeviceEntry(RouteSummary device) {
        this.dlnaDevice = device;
        this.chromecastDevice = null;
        this.name = device.description;
    }

    public DeviceEntry(DlnaReceiver receiver) {
        this.dlnaDevice = null;
        this.chromecastDevice = receiver;
        this.name = receiver.friendlyName;
    }
}
