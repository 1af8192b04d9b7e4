package engine;

/**
 * Stand-in for the internal constructor of media3's ExoPlaybackException(type, cause, errorCode),
 * which the copied stuck-player pollers use to stop the player.
 */
public final class PlayerError extends Exception {
    public final int type;
    public final int errorCode;

    /**
     * Extends Exception, not PlaybackException as media3's ExoPlaybackException does.
     */
    public PlayerError(int type, Throwable cause, int errorCode) {
        super(cause);
        this.type = type;
        this.errorCode = errorCode;
    }
}
