/*
 * Immutable snapshot: every field is final and set in the constructor, so a new state needs a new
 * object. Times are in milliseconds and state is a free-form string.
 */
package app.media2;

/** Retrato do estado do player entregue à tela e à MainActivity. */
public final class PlaybackState {
    public final String state;
    public final long positionMs;
    public final long durationMs;
    public final long bufferedMs;
    public final boolean playing;
    public final boolean live;
    public final boolean seekable;

    public PlaybackState(String state, long positionMs, long durationMs, long bufferedMs, boolean playing, boolean live, boolean seekable) {
        this.state = state;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.bufferedMs = bufferedMs;
        this.playing = playing;
        this.live = live;
        this.seekable = seekable;
    }
}
