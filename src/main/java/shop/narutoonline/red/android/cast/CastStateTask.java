/*
 * Runs one of three cast steps for a session, chosen by mode. Mode 0 restarts the keep-alive; mode
 * 1 stops the receiver on a worker and posts a StopResultTask; any other mode polls remote status
 * and transport state and posts a LoadResultTask, or a CastRunnable with code 2 on failure. Each
 * step first checks that the session's playback is still the captured item. Posted results carry
 * the captured generation so that handler tasks can drop those from an older session.
 */
package shop.narutoonline.red.android.cast;

import java.io.IOException;

public final class CastStateTask implements Runnable {
    public final CastSession2 session;
    public final int generation;
    public final PlaybackSession item;
    public final int mode;

    public CastStateTask(CastSession2 session, int generation, PlaybackSession item) {
        mode = 0;
        this.session = session;
        this.generation = generation;
        this.item = item;
    }

    public CastStateTask(CastSession2 session, PlaybackSession item, int generation, int mode) {
        this.mode = mode;
        this.session = session;
        this.item = item;
        this.generation = generation;
    }

    @Override
    public void run() {
        // Mode 0 comes only from the three-argument constructor; with the four-argument one, any
        // value other than 0 or 1 takes the polling branch.
        switch (mode) {
            case 0:
                // A closed session, a newer generation or a replaced playback makes this a no-op.
                if (!session.closed && generation == session.sessionId
                        && session.playback == item) {
                    session.startKeepAlive();
                }
                break;
            case 1: {
                int generationSnapshot = generation;
                PlaybackSession itemSnapshot = item;
                CastSession2 sessionSnapshot = session;
                try {
                    // Only stop when the receiver still holds the item this session loaded
                    boolean current;
                    if (itemSnapshot != null && itemSnapshot == sessionSnapshot.playback) {
                        String expected = sessionSnapshot.lastError;
                        String actual = itemSnapshot.getRemoteStatus().url;
                        current = expected != null && !expected.isEmpty() && expected.equals(actual);
                    } else {
                        current = false;
                    }
                    if (!current) {
                        throw new IOException("Remote item changed");
                    }
                    itemSnapshot.sendAction("Stop", "<InstanceID>0</InstanceID>");
                    String transport = itemSnapshot.getTransportState();
                    // Either state counts as a confirmed stop; anything else, such as PLAYING, is
                    // reported as a failed stop.
                    if (!"STOPPED".equals(transport) && !"NO_MEDIA_PRESENT".equals(transport)) {
                        throw new IOException("Stop unconfirmed");
                    }
                    // Result code 0 means confirmed and 1 means unconfirmed or failed; any
                    // exception, including the IOExceptions above, takes the failure path.
                    sessionSnapshot.handler.post(new StopResultTask(this, generationSnapshot, 0));
                } catch (Exception e) {
                    sessionSnapshot.handler.post(new StopResultTask(this, generationSnapshot, 1));
                }
                break;
            }
            default: {
                PlaybackSession itemSnapshot = item;
                CastSession2 sessionSnapshot = session;
                try {
                    RemoteStatus status = itemSnapshot.getRemoteStatus();
                    String transport = itemSnapshot.getTransportState();
                    // The URL recorded in lastError must still be the one on the receiver; a null
                    // lastError throws here and is caught like any other failure.
                    if (!sessionSnapshot.lastError.equals(status.url)) {
                        throw new IOException("Remote item changed");
                    }
                    sessionSnapshot.handler.post(new LoadResultTask(this, generation, item, status, transport));
                } catch (Exception e) {
                    sessionSnapshot.handler.post(new CastRunnable(generation, 2, this));
                }
                break;
            }
        }
    }
}
