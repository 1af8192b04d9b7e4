package app.ui;

/**
 * Stand-in for the R8-merged one-field holder of DelegatingRunnable kinds 17 and 28 (in kind 28 a
 * Play services GoogleApiManager connection). Not app.player.PlayerHost.
 */
public final class PlayerHost {
    public Object target;
}
