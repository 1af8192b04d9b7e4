/*
 * Immutable value holding one status reading from a DLNA receiver: its transport state, current
 * URL, and position and duration, all fixed by the constructor.
 */
package shop.narutoonline.red.android.cast;

/**
 * One status read from a DLNA receiver. position and duration are in ms, negative when the
 * receiver did not report them; transportState is null when only the position was read.
 */
public final class RemoteStatus {
    public final String transportState;
    public final String url;
    public final long position;
    public final long duration;

    public RemoteStatus(String transportState, String url, long position, long duration) {
        this.transportState = transportState;
        this.url = url;
        this.position = position;
        this.duration = duration;
    }
}
