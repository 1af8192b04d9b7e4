/*
 * Handles a tap in the cast device picker. When the session is still open, unrestricted and of the
 * same generation, it closes the picker, stops discovery and route callbacks, and marks the
 * session as connecting from the request's start position. It then connects through
 * session.chromecast for a RouteSummary entry, or runs a ConnectTask on the command executor for a
 * DlnaReceiver entry.
 */
package shop.narutoonline.red.android.cast;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

public final class DeviceClickListener implements AdapterView.OnItemClickListener {
    public final CastSession2 session;
    public final int generation;

    public DeviceClickListener(CastSession2 session, int generation) {
        this.session = session;
        this.generation = generation;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The size check ignores a position past the current devices list; the generation check
        // ignores taps from an older picker.
        if (position < session.devices.size() && !session.closed && !session.restricted && generation == session.sessionId) {
            DeviceEntry entry = (DeviceEntry) session.devices.get(position);
            Dialog dialog = session.dialog;
            session.dialog = null;
            session.adapter = null;
            if (dialog != null) dialog.dismiss();
            if (session.discoveryFuture != null) session.discoveryFuture.cancel(true);
            if (session.chromecast != null) session.chromecast.unregisterRouteCallback();
            session.active = true;
            // The type follows which field is set: an entry without a RouteSummary gets "dlna".
            session.type = entry.dlnaDevice == null ? "dlna" : "chromecast";
            session.device = CastSession2.displayName(entry.name);
            session.state = "connecting";
            session.position = session.request.startPositionMs;
            // Duration stays 0 until the receiver reports one.
            session.duration = 0L;
            session.updateController();
            RouteSummary selected = entry.dlnaDevice;
            if (selected != null) {
                try {
                    session.chromecast.connectRoute(selected);
                } catch (RuntimeException | LinkageError e) {
                    // Runtime errors and linkage errors from the route connect both end the
                    // session with CAST_CONNECT_FAILED.
                    session.finishWithError("CAST_CONNECT_FAILED", false);
                }
            } else {
                CastSession2 session = this.session;
                DlnaReceiver chromecastDevice = entry.chromecastDevice;
                int generation = this.generation;
                CastMediaItem request = session.request;
                // nanoTime gives ConnectTask a monotonic start time.
                long startTime = System.nanoTime();
                ConnectTask task = new ConnectTask(session, chromecastDevice, request, generation, startTime);
                session.commandExecutor.execute(task);
            }
        }
    }
}
