package app.castclient;

/**
 * Stand-in for a play-services-cast-framework internal binding between the analytics session and
 * the cast session; the analytics role only clears its listener.
 */
public final class SessionBinding {
    public Object listener;
}
