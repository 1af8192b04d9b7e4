package app.castrouting;

import com.google.android.gms.cast.internal.Logger;

import java.util.HashMap;

/**
 * Stand-in for the play-services-cast internal message router of a cast session: the namespace
 * message callbacks by namespace and its logger.
 */
public final class MessageRouter {
    public static final Logger LOG = new Logger("MessageRouter");
    public final HashMap messageCallbacks = new HashMap();
}
