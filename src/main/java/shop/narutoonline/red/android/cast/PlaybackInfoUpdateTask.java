/*
 * Commits the first confirmed remote status after a DLNA load, on the session's handler. Stale
 * results are dropped. Otherwise the session records the loaded URL, is marked confirmed and takes
 * clamped position and duration, then tells the host it is connected and starts progress polling.
 */
package shop.narutoonline.red.android.cast;

public final class PlaybackInfoUpdateTask implements Runnable {
    public final CastSession2 session;
    public final int generation;
    public final PlaybackSession item;
    public final String url;
    public final RemoteStatus info;
    public final String state;

    public PlaybackInfoUpdateTask(CastSession2 session, int generation, PlaybackSession item, String url, RemoteStatus info, String state) {
        this.session = session;
        this.generation = generation;
        this.item = item;
        this.url = url;
        this.info = info;
        this.state = state;
    }

    @Override
    public void run() {
        if (session.closed || generation != session.sessionId
                || session.playback != item) return;
        // CastStateTask and PlayPauseSeekTask compare the receiver's URL against this value before
        // acting on the item.
        session.lastError = url;
        session.confirmed = true;
        session.position = Math.max(0L, info.position);
        session.duration = Math.max(0L, info.duration);
        // Only PAUSED_PLAYBACK maps to paused; any other state, even STOPPED, is shown as playing.
        session.state = "PAUSED_PLAYBACK".equals(state) ? "paused" :
                "playing";
        session.startKeepAlive();
        session.host.onCastConnected();
        session.updateController();
        CastSession2.rescheduleProgress(session);
    }
}
