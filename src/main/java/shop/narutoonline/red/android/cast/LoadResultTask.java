/*
 * Applies a worker result to the session on its handler, in one of two modes. Mode 0 comes from a
 * relay-building LoadTask, whose owner is a CastSessionCallback owned by the CastSession2, and
 * hands the relay and registered URL to the Chromecast load. Mode 1 comes from a CastStateTask
 * status poll and copies position, duration and transport state into the session. It then either
 * stops at the end of the stream or schedules the next poll. Both modes drop results whose
 * generation no longer matches sessionId.
 */
package shop.narutoonline.red.android.cast;

import java.io.Closeable;

public final class LoadResultTask implements Runnable {
    public final Runnable owner;
    public final int generation;
    public final Closeable item;
    public final String state;
    public final Object result;
    public final int mode;

    public LoadResultTask(LoadTask owner, int generation, LocalHlsRelay relay, String url, CastMediaItem item) {
        mode = 0;
        this.owner = owner;
        this.generation = generation;
        this.item = relay;
        this.state = url;
        this.result = item;
    }

    public LoadResultTask(CastStateTask owner, int generation, PlaybackSession itemSnapshot, RemoteStatus status, String transport) {
        mode = 1;
        this.owner = owner;
        this.generation = generation;
        this.item = itemSnapshot;
        this.result = status;
        this.state = transport;
    }

    @Override
    public void run() {
        RemoteStatus status;
        switch (mode) {
            case 0:
                // The relay is adopted only while the session is open, current and still has a
                // chromecast connector; otherwise the relay is closed here, since nothing else
                // holds it.
                if (!((CastSession2) ((CastSessionCallback) ((LoadTask) owner).owner).owner).closed && generation == ((CastSession2) ((CastSessionCallback) ((LoadTask) owner).owner).owner).sessionId
                        && ((CastSession2) ((CastSessionCallback) ((LoadTask) owner).owner).owner).chromecast != null) {
                    // A restricted session gets no load: the new relay is closed and PARKED_ONLY
                    // is reported without the failure flag.
                    if (((CastSession2) ((CastSessionCallback) ((LoadTask) owner).owner).owner).restricted) {
                        ((LocalHlsRelay) item).close();
                        ((CastSessionCallback) ((LoadTask) owner).owner).sendState("PARKED_ONLY", false);
                    } else {
                        ((CastSession2) ((CastSessionCallback) ((LoadTask) owner).owner).owner).relay = (LocalHlsRelay) item;
                        // Keep-alive starts before loadMedia; a runtime or linkage error from
                        // either reports CAST_LOAD_FAILED with the failure flag set.
                        try {
                            ((CastSession2) ((CastSessionCallback) ((LoadTask) owner).owner).owner).startKeepAlive();
                            ((CastSession2) ((CastSessionCallback) ((LoadTask) owner).owner).owner).chromecast.loadMedia(state, (CastMediaItem) result);
                        } catch (RuntimeException | LinkageError e) {
                            ((CastSessionCallback) ((LoadTask) owner).owner).sendState("CAST_LOAD_FAILED", true);
                        }
                    }
                } else {
                    ((LocalHlsRelay) item).close();
                }
                break;
            default:
                if (!((CastStateTask) owner).session.closed && generation == ((CastStateTask) owner).session.sessionId
                        && (PlaybackSession) item == ((CastStateTask) owner).session.playback) {
                    CastSession2 session = ((CastStateTask) owner).session;
                    status = (RemoteStatus) result;
                    long position = status.position;
                    // A negative reported position keeps the last known one, so -1 leaves 30000 in
                    // place; negative durations become 0.
                    session.position = position < 0L ? session.position : position;
                    session.duration = Math.max(0L, status.duration);
                    ((CastStateTask) owner).session.state = "PLAYING".equals(state) ? "playing" :
                            "PAUSED_PLAYBACK".equals(state) ? "paused" : "TRANSITIONING".equals(state) ? "buffering" : "idle";
                    // A restricted session that the receiver reports as playing gets a resume call
                    // before the controller is updated.
                    if (((CastStateTask) owner).session.restricted && "playing".equals(((CastStateTask) owner).session.state)) {
                        ((CastStateTask) owner).session.resume();
                    }
                    ((CastStateTask) owner).session.updateController();
                    // A stop near the end of a non-live stream means playback finished
                    if ("STOPPED".equals(state)) {
                        CastSession2 stopped = ((CastStateTask) owner).session;
                        if (!stopped.request.source.crossProtocolRedirects) {
                            long duration = stopped.duration;
                            // With a duration of 600000 ms, any position from 598000 on counts as
                            // the end, so the session stops and no further poll is scheduled.
                            if (duration > 0L && stopped.position >= duration - 2000L) {
                                stopped.stop(true);
                                return;
                            }
                        }
                    }
                    // Every other outcome, including STOPPED before the end or STOPPED with
                    // crossProtocolRedirects set, schedules the next progress poll.
                    CastSession2.rescheduleProgress(((CastStateTask) owner).session);
                }
                break;
        }
    }
}
