package app.player.core;

/**
 * Stand-in for media3's stuck-player exception (newer than the media3 on the class path): which
 * poller found the player stuck (1 buffering, 2 ad, 3 content, 4 suppressed) and for how long.
 */
public final class VideoTransform extends Exception {
    public final int stuckType;
    public final long timeoutMs;

    public VideoTransform(int stuckType, long timeoutMs) {
        super("Player stuck (" + stuckType + ") for " + timeoutMs + " ms");
        this.stuckType = stuckType;
        this.timeoutMs = timeoutMs;
    }
}
