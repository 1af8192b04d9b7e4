/*
 * Click handler for the player overlay's buttons. The action code selects casting, channel
 * zapping, play/pause, returning to live, episode stepping, favorites, the program guide, the
 * "Modo Futebol" toggle, the match schedule, subtitles, playback settings, or a reset of
 * brightness and video framing. Each numbered case first restarts the HUD hide timer so the
 * controls stay visible after the press. It then hands the work to the activity or the host
 * listener. The default branch does not restart the timer.
 */
package app.episodes;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import app.iptv.PlayerSettings;
import app.media.DelegatingRunnable;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class PlayerButtonListener implements View.OnClickListener {
    public final int action;
    public final PlayerOverlayView player;
    public final MainActivityEventListener host;

    public PlayerButtonListener(PlayerOverlayView player, MainActivityEventListener host, int action) {
        this.action = action;
        this.player = player;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        PlayerOverlayView v = player;
        MainActivityEventListener c = host;
        switch (action) {
            case 0: {
                v.scheduleHudHide();
                MainActivity a = c.activity;
                // Casting needs a cast session and a current stream with a non-empty title.
                // Otherwise a toast asks the user to pick a video or channel first.
                if (a.castSession != null && a.currentStream != null && !a.currentStream.title.isEmpty()) {
                    // When sandboxed, the press does nothing at all, not even the toast.
                    if (!a.sandboxed) {
                        // On Android 13 and later, non-TV devices must hold NEARBY_WIFI_DEVICES
                        // before casting. TV devices skip this check.
                        if (!a.isTv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && a.checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES") != PackageManager.PERMISSION_GRANTED) {
                            a.nearbyPermissionRequested = true;
                            // 4102 is the request code onRequestPermissionsResult handles for casting.
                            a.requestPermissions(new String[]{"android.permission.NEARBY_WIFI_DEVICES"}, 4102);
                        } else {
                            a.castCurrentStream();
                        }
                    }
                } else {
                    Toast.makeText(a, "Selecione um vídeo ou canal antes de transmitir.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 1:
                v.scheduleHudHide();
                // -1 here and 1 in case 3 zap to the previous and next channel. Cases 5 and 6 step
                // episodes the same way.
                c.activity.zapChannel(-1);
                return;
            case 2:
                v.scheduleHudHide();
                c.activity.togglePlayPause();
                return;
            case 3:
                v.scheduleHudHide();
                c.activity.zapChannel(1);
                return;
            case 4:
                v.scheduleHudHide();
                c.resumeLivePlayback();
                return;
            case 5:
                v.scheduleHudHide();
                MainActivity.stepEpisode(c.activity, -1);
                return;
            case 6:
                v.scheduleHudHide();
                MainActivity.stepEpisode(c.activity, 1);
                return;
            case 7: {
                v.scheduleHudHide();
                MainActivity a = c.activity;
                // Toggling a favorite needs a stream with a media item. The buttons are redrawn
                // afterward so they reflect the new state.
                if (a.currentStream != null && a.currentStream.mediaItem != null) {
                    a.contentManager.toggleFavorite(a.currentStream.mediaItem);
                    a.playerView.refreshButtons();
                }
                return;
            }
            case 8: {
                v.scheduleHudHide();
                MainActivity a = c.activity;
                // The full guide opens only for live streams with a media item.
                if (a.currentStream != null && a.currentStream.mediaItem != null && a.currentStream.isLive) {
                    a.menus.showFullGuide(a.currentStream.mediaItem, new MainActivityEventListener(a, 14));
                }
                return;
            }
            case 9: {
                v.scheduleHudHide();
                MainActivity a = c.activity;
                PlayerSettings settings = a.contentManager.store.getPlayerSettings();
                // When the mode is off, turning it on goes through a dialog that receives a
                // callback. When it is on, it is switched off right here.
                if (!settings.autoplay) {
                    a.menus.showSoccerModeDialog(new DelegatingRunnable(21, c));
                } else {
                    settings.autoplay = false;
                    a.contentManager.store.savePlayerSettings(settings);
                    a.playerView.refreshButtons();
                    Toast.makeText(a, "Modo Futebol desativado. Estabilidade padrão restaurada.", Toast.LENGTH_SHORT).show();
                    // A live stream is reopened from 0 so the restored setting takes effect at
                    // once.
                    if (a.currentStream != null && a.currentStream.isLive) {
                        a.openStream(a.currentStream, 0L, true);
                    }
                }
                return;
            }
            case 10:
                v.scheduleHudHide();
                c.activity.showMatchSchedule(false);
                return;
            case 11:
                v.scheduleHudHide();
                c.showSubtitleDialog();
                return;
            case 12: {
                v.scheduleHudHide();
                MainActivity a = c.activity;
                a.menus.showPlaybackSettings(a.videoPlayer, a.currentStream, new MainActivityEventListener(a, 15));
                return;
            }
            // Resets the player: brightness back to 100, the window brightness override removed,
            // and the video transform back to "contain" at scale 1.
            default:
                v.setPlayerBrightness(100);
                Activity activity = PlayerOverlayView.findActivity(v);
                if (activity != null && activity.getWindow() != null) {
                    WindowManager.LayoutParams p = activity.getWindow().getAttributes();
                    // -1.0f is the window's no-override value, so the screen follows system
                    // brightness again. The attributes are written only when an override is
                    // present.
                    if (p != null && p.screenBrightness != -1.0f) {
                        p.screenBrightness = -1.0f;
                        activity.getWindow().setAttributes(p);
                    }
                }
                if (c != null) c.applyBrightness(100);
                v.applyVideoTransform("contain", 1.0f, 1.0f, 0);
        }
    }
}
