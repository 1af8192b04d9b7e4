/*
 * Tracks whether a receiver really started the requested media after a play command, choosing one
 * step per poll. The caller calls evaluate repeatedly with the current time, active token, session
 * and transport state. It returns STEP codes telling the caller to wait, seek or pause, and RESULT
 * codes once the outcome is fixed. A fixed result is kept in resultCode and returned again on
 * later calls, except that a transport failure or a changed token overrides it.
 */
package shop.narutoonline.red.android.cast;

public final class StartupTracker {
    static final int STEP_NONE = 1;
    static final int STEP_SEEK = 2;
    static final int STEP_PAUSE = 3;
    static final int RESULT_PENDING = 0;
    static final int RESULT_VERIFIED = 4;
    static final int RESULT_TIMEOUT = 5;
    static final int RESULT_TRANSPORT_FAILED = 6;
    static final int RESULT_RUNTIME_FAILED = 7;
    static final long DEADLINE_NANOS = 60_000_000_000L;
    static final long COMMAND_SETTLE_NANOS = 750_000_000L;

    public final String sessionId;
    public final long startedAtNanos;
    public final long resumePosition;
    public final boolean playingAfterStart;
    public final int playToken;
    public boolean seekSent;
    public boolean pauseSent;
    public boolean playbackSeen;
    public long lastEventNanos;
    public int resultCode;

    public StartupTracker(String session, long started, long resume,
                   boolean playing, int token) {
        // started is not checked here; resume 0 means no seek will be requested.
        if (session == null || session.isEmpty() || resume < 0L) {
            throw new IllegalArgumentException("Invalid startup request");
        }
        sessionId = session;
        startedAtNanos = started;
        resumePosition = resume;
        playingAfterStart = playing;
        playToken = token;
    }

    public final int evaluate(long now, int activeToken, boolean transportFailed,
                 String currentSession, String transportState) {
        if (transportFailed || activeToken != playToken) {
            resultCode = RESULT_TRANSPORT_FAILED;
            return RESULT_TRANSPORT_FAILED;
        }
        if (resultCode != RESULT_PENDING) return resultCode;
        if (remainingWindowSeconds(now) == 0L) {
            resultCode = RESULT_TIMEOUT;
            return RESULT_TIMEOUT;
        }
        // A null or empty current session compares as null, so it never matches sessionId.
        boolean currentMedia = sessionId.equals(currentSession != null
                && !currentSession.isEmpty() ? currentSession : null);
        if (!currentMedia) {
            // A different non-empty session counts as a failure only after playback was seen;
            // before that, a mismatch just means waiting.
            if (playbackSeen && currentSession != null && !currentSession.isEmpty()) {
                resultCode = RESULT_RUNTIME_FAILED;
                return RESULT_RUNTIME_FAILED;
            }
            return STEP_NONE;
        }
        boolean startedPlayback = "PLAYING".equals(transportState)
                || "PAUSED_PLAYBACK".equals(transportState);
        if (!startedPlayback) return STEP_NONE;
        playbackSeen = true;
        // Give the receiver time to apply the previous command before sending another.
        if ((seekSent || pauseSent) && now - lastEventNanos < COMMAND_SETTLE_NANOS) {
            return STEP_NONE;
        }
        // The seek comes before any pause: a paused target with a resume position gets STEP_SEEK
        // first, then STEP_PAUSE on a poll at least 750 ms later, for example seek at t, wait at
        // t+0.5 s, pause at t+0.8 s.
        if (resumePosition > 0L && !seekSent) {
            seekSent = true;
            lastEventNanos = now;
            return STEP_SEEK;
        }
        // When the session should end paused but the receiver reports PLAYING, STEP_PAUSE is
        // returned once.
        if (!playingAfterStart && "PLAYING".equals(transportState)
                && !pauseSent) {
            pauseSent = true;
            lastEventNanos = now;
            return STEP_PAUSE;
        }
        boolean targetReached = playingAfterStart
                ? "PLAYING".equals(transportState)
                : "PAUSED_PLAYBACK".equals(transportState);
        if (targetReached) {
            resultCode = RESULT_VERIFIED;
            return RESULT_VERIFIED;
        }
        return STEP_NONE;
    }

    public final long remainingWindowSeconds(long now) {
        long elapsed = now - startedAtNanos;
        // A time before the start, or 60 s or more elapsed, gives 0, which evaluate treats as a
        // timeout. Otherwise the remaining nanoseconds are divided by 1,000,000 and floored at 1:
        // elapsed 10 s gives 50000, and elapsed 59.9995 s gives 0, raised to 1.
        if (elapsed < 0L || elapsed >= DEADLINE_NANOS) return 0L;
        return Math.max(1L, (DEADLINE_NANOS - elapsed) / 1_000_000L);
    }
}
