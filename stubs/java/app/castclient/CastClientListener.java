package app.castclient;

/**
 * Stand-in for the play-services-cast internal listener of the cast client (CastClientImpl's
 * binder callback): client is the cast client it reports to.
 */
public final class CastClientListener {
    public CastConnection client;
}
