package engine;

/**
 * Stand-in for the callback that media3's stuck-player detector reports to: the player it stops.
 */
public final class StallCallback {
    public PlayerImpl player;
}
