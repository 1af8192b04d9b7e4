package app.services;

/**
 * Stand-in for Play services' internal GoogleApiManager connection (DelegatingRunnable kinds 27 and
 * 28): client is its Api.Client, handleConnection its connect step.
 */
public abstract class ApiConnection {
    public Object client;

    public abstract void handleConnection();
}
