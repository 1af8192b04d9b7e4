/*
 * Holds the single request limit and clamps caller timeouts to it; PlaybackSession uses the limit
 * for connect, read and description requests.
 */
package shop.narutoonline.red.android.cast;

/**
 * Limits for the DLNA SOAP and description requests.
 */
public final class DlnaController {
    /** Longest a single request may take, in ms, whatever the caller asks. */
    static final long MAX_REQUEST_MS = 8_000L;

    /** Clamps a request timeout to 0..MAX_REQUEST_MS; for example 60000 gives 8000 and -5 gives 0. */
    public static long boundedTimeout(long ms) {
        return Math.max(0L, Math.min(ms, MAX_REQUEST_MS));
    }
}
