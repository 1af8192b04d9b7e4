package app.castclient;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.internal.Logger;

import java.util.HashMap;

/**
 * Stand-in for the play-services-cast internal cast client (CastClientImpl): the namespace
 * message callbacks by namespace, the connected device and the client's logger.
 */
public final class CastConnection {
    public static final Logger LOG = new Logger("CastClientImpl");
    public final HashMap messageCallbacks = new HashMap();
    public CastDevice castDevice;
}
