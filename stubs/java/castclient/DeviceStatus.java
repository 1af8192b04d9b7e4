package castclient;

import app.iptv.CatalogItem;

import com.google.android.gms.cast.ApplicationMetadata;

/**
 * Stand-in for the play-services-cast internal device status message: application metadata,
 * volume level and mute, the active-input and standby states and the current item.
 */
public final class DeviceStatus {
    public ApplicationMetadata mode;
    public double volume;
    public boolean muted;
    public double level;
    public int activeInput;
    public int standby;
    public CatalogItem currentItem;
}
