package device;

import app.iptv.CatalogItem;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.internal.Logger;

import status.StatusCallback;

/**
 * Stand-in for the play-services-cast internal state of a second cast client implementation
 * that its status handlers update (same fields as castclient.CastSession).
 */
public final class MatchInfo {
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
