package shop.narutoonline.red.android.cast;

import java.net.URI;

/**
 * Connects on a worker thread. It builds a relay for the host of the receiver's description
 * address, which SSDP always gives as an absolute URL, and opens a PlaybackSession, then runs the
 * session.
 */
public final class ConnectTask implements Runnable {
    public final CastSession2 session;
    public final DlnaReceiver endpoint;
    public final CastMediaItem request;
    public final int generation;
    public final long startTime;

    public ConnectTask(CastSession2 session, DlnaReceiver endpoint, CastMediaItem request, int generation, long startTime) {
        this.session = session;
        this.endpoint = endpoint;
        this.request = request;
        this.generation = generation;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        PlaybackSession playback = null;
        LocalHlsRelay relay = null;
        try {
            String relayHost = new URI(endpoint.descriptionUrl).getHost();
            relay = CastSession2.createRelay(session, relayHost, request);
            playback = new PlaybackSession(endpoint);
            session.playback = playback;
            session.relay = relay;
            // playback and relay are stored before this check. A closed or newer session closes
            // both and returns.
            if (session.closed || generation != session.sessionId) {
                playback.close();
                relay.close();
                return;
            }
        } catch (Exception e) {
            if (playback != null) playback.close();
            if (relay != null) relay.close();
            session.handler.post(new CastRunnable(generation, 6, this));
            return;
        }
        CastSession2.runSession(session, playback, relay, request, startTime, generation, true);
    }
}
