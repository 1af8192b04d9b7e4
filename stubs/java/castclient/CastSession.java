package castclient;

import app.iptv.CatalogItem;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.internal.Logger;

import status.StatusCallback;

/**
 * Stand-in for the play-services-cast internal cast client state that its status handlers
 * update: the last seen device and application status, the first-update flags and the listener.
 */
public final class CastSession {
    public static final Logger LOG = new Logger("CastClient");
    public ApplicationMetadata mode;
    public double volume;
    public boolean muted;
    public int activeInput;
    public int standby;
    public CatalogItem currentItem;
    public String appId;
    public boolean firstDevice = true;
    public boolean firstApp = true;
    public StatusCallback callback;
}
