/*
 * Immutable record of one DLNA receiver: its id, display name and the control, event, icon and
 * description URLs it exposes.
 */
package shop.narutoonline.red.android.cast;

public final class DlnaReceiver {
    public final String deviceId;
    public final String friendlyName;
    public final String controlUrl;
    public final String eventUrl;
    public final String iconUrl;
    public final String descriptionUrl;

    public DlnaReceiver(String deviceId, String friendlyName, String controlUrl, String eventUrl, String iconUrl, String descriptionUrl) {
        // A null id becomes empty and a null or blank name becomes a fixed default label, so
        // neither field is ever null; other names are stored trimmed.
        this.deviceId = deviceId == null ? "" : deviceId;
        this.friendlyName = friendlyName == null || friendlyName.trim().isEmpty()
                ? "Receptor DLNA"
                : friendlyName.trim();
        // The URLs are stored exactly as passed, null included.
        this.controlUrl = controlUrl;
        this.eventUrl = eventUrl;
        this.iconUrl = iconUrl;
        this.descriptionUrl = descriptionUrl;
    }
}
