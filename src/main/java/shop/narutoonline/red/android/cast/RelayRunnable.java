/*
 * Captures the arguments of one cast session so it can run on another thread; run passes them
 * unchanged to CastSession2.runSession, adding a final false flag.
 */
package shop.narutoonline.red.android.cast;

public final class RelayRunnable implements Runnable {
    public final CastSession2 owner;
    public final PlaybackSession source;
    public final LocalHlsRelay relay;
    public final CastMediaItem request;
    public final long timeoutMillis;
    /**
     * Passed through as given; this class never inspects it.
     */
    public final int mode;
    public RelayRunnable(
            CastSession2 owner, PlaybackSession source, LocalHlsRelay relay,
            CastMediaItem request, long timeoutMillis, int mode) {
        this.owner = owner;
        this.source = source;
        this.relay = relay;
        this.request = request;
        this.timeoutMillis = timeoutMillis;
        this.mode = mode;
    }

    @Override public void run() {
        CastSession2.runSession(owner, source, relay, request,
                timeoutMillis, mode, false);
    }
}
