/*
 * Click handler for player overlay actions; the action code chosen at construction picks the
 * behavior. The actions are retry, switching the stream format between "ts" and "hls", closing the
 * player, advancing an episode, ending playback, leaving a cast session, or entering
 * picture-in-picture. Every branch reads state from the activity reached through the host listener
 * and hands the actual work to it.
 */
package app.episodes;

import android.view.View;

import app.iptv.PlayerSettings;
import app.iptv.StreamInfo;
import app.media2.PlaybackState;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;
import shop.narutoonline.red.android.cast.CastSession2;

public final class PlayerActionListener implements View.OnClickListener {
    public final int action;
    public final MainActivityEventListener host;

    public PlayerActionListener(int action, MainActivityEventListener host) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            // Retry hides the error and reopens the current stream. It does nothing when no stream
            // is set.
            case 0: {
                MainActivity a = host.activity;
                StreamInfo s = a.currentStream;
                if (s != null) {
                    a.playerView.hideError();
                    long pos = 0L;
                    // Live streams reopen at 0. On-demand streams resume at the last known
                    // position, or else at startTime seconds converted to milliseconds; for
                    // example, 12.5 becomes 12500.
                    if (!s.isLive) {
                        PlaybackState ps = a.lastPlaybackState;
                        if (ps != null && ps.positionMs > 0L) {
                            pos = ps.positionMs;
                        } else {
                            pos = Math.round(s.startTime * 1000d);
                        }
                    }
                    // The last argument is true only while the screen mode is "player".
                    a.openStream(s, pos, "player".equals(a.screenMode));
                }
                return;
            }
            case 1: {
                MainActivity a = host.activity;
                PlayerSettings settings = a.contentManager.store.getPlayerSettings();
                StreamInfo s = a.currentStream;
                // The stream's own format wins when it is non-empty; otherwise the saved setting
                // is used. The value flips case-insensitively: "TS" saves "hls", and anything else
                // saves "ts". The channel is then reloaded.
                String fmt = (s != null && s.format != null && !s.format.isEmpty()) ? s.format : settings.audioTrack;
                if ("ts".equalsIgnoreCase(fmt)) {
                    settings.audioTrack = "hls";
                } else {
                    settings.audioTrack = "ts";
                }
                a.contentManager.store.savePlayerSettings(settings);
                MainActivity.reloadCurrentChannel(a);
                return;
            }
            case 2: {
                MainActivity a = host.activity;
                StreamInfo s = a.currentStream;
                // Passes true when there is no stream or the stream is not live.
                a.closePlayer(s == null || !s.isLive);
                return;
            }
            case 3: {
                MainActivity a = host.activity;
                if (a.playerView != null) a.playerView.hideNextEpisodePanel();
                // The next-episode panel is hidden before stepping forward one episode, so it does
                // not stay over the new one.
                MainActivity.stepEpisode(a, 1);
                return;
            }
            case 4: {
                host.onPlaybackEnded();
                return;
            }
            case 5: {
                MainActivity a = host.activity;
                StreamInfo s = a.currentStream;
                a.closePlayer(s == null || !s.isLive);
                return;
            }
            case 6: {
                host.activity.closePlayer(false);
                return;
            }
            case 7: {
                MainActivity a = host.activity;
                CastSession2 in = a.castSession;
                if (in != null) {
                    // The receiver's reported position is clamped to at least 0 before casting
                    // stops.
                    long p = Math.max(0L, in.status().optLong("position", 0L));
                    a.restartFlag = true;
                    a.castSession.requestStop();
                    a.playerView.setCastState("", false);
                    StreamInfo s = a.currentStream;
                    // Local playback resumes only when a stream exists, the activity is not
                    // sandboxed and it is resumed. Live streams restart at 0.
                    if (s != null && !a.sandboxed && a.resumed) {
                        a.openStream(s, s.isLive ? 0 : p, "player".equals(a.screenMode));
                    }
                }
                return;
            }
            case 8: {
                MainActivity a = host.activity;
                CastSession2 m = a.castSession;
                if (m != null) {
                    // The session is disconnected only if it is still connected and not released.
                    // stop also ends the receiver session and the relay, without resuming locally.
                    if (!m.closed && m.active) m.stop(false);
                }
                a.playerView.setCastState("", false);
                return;
            }
            // Any other action code requests picture-in-picture.
            default: {
                host.activity.enterPipIfPossible();
                return;
            }
        }
    }
}
