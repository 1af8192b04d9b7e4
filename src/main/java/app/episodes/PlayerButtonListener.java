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
import shop.narutoonline.red.android.PermissionUtils;

/**
 * Click handler for overlay buttons. Every branch except the default reschedules the HUD auto-hide
 * first.
 */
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
                // Casting needs a cast manager and a current item with a non-empty title,
                // otherwise a toast is shown. When sandboxed, the click does nothing.
                if (a.castManager != null && a.currentPlayable != null && !a.currentPlayable.title.isEmpty()) {
                    if (!a.sandboxed) {
                        // On non-TV devices running Android 13 or later, NEARBY_WIFI_DEVICES must
                        // be granted first. This click then only requests it and does not start
                        // casting.
                        if (!a.isTv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PermissionUtils.nearbyPermissionState(a) != PackageManager.PERMISSION_GRANTED) {
                            a.nearbyPermissionRequested = true;
                            PermissionUtils.requestPermissions(a, new String[]{"android.permission.NEARBY_WIFI_DEVICES"});
                        } else {
                            a.castCurrentMedia();
                        }
                    }
                } else {
                    Toast.makeText(a, "Selecione um vídeo ou canal antes de transmitir.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 1:
                v.scheduleHudHide();
                c.activity.step(-1);
                return;
            case 2:
                v.scheduleHudHide();
                c.activity.togglePlayPause();
                return;
            case 3:
                v.scheduleHudHide();
                c.activity.step(1);
                return;
            case 4:
                v.scheduleHudHide();
                c.seekToLiveEdge();
                return;
            case 5:
                v.scheduleHudHide();
                MainActivity.shiftEpisode(c.activity, -1);
                return;
            case 6:
                v.scheduleHudHide();
                MainActivity.shiftEpisode(c.activity, 1);
                return;
            case 7: {
                v.scheduleHudHide();
                MainActivity a = c.activity;
                if (a.currentPlayable != null && a.currentPlayable.mediaItem != null) {
                    a.repository.addToWatchlist(a.currentPlayable.mediaItem);
                    a.playerView.refreshButtonStates();
                }
                return;
            }
            case 8: {
                v.scheduleHudHide();
                MainActivity a = c.activity;
                // The synopsis is shown only for live items that have a mediaItem.
                if (a.currentPlayable != null && a.currentPlayable.mediaItem != null && a.currentPlayable.isLive) {
                    a.dialogHelper.showSynopsis(a.currentPlayable.mediaItem, new MainActivityEventListener(a, 14));
                }
                return;
            }
            case 9: {
                v.scheduleHudHide();
                MainActivity a = c.activity;
                PlayerSettings settings = a.repository.store.loadSettings();
                // Turning autoplay on goes through a confirmation dialog. Turning it off applies
                // at once, and a live stream is reopened at 0.
                if (!settings.autoplay) {
                    a.dialogHelper.confirmAction(new DelegatingRunnable(21, c));
                } else {
                    settings.autoplay = false;
                    a.repository.store.saveSettings(settings);
                    a.playerView.refreshButtonStates();
                    Toast.makeText(a, "Modo Futebol desativado. Estabilidade padrão restaurada.", Toast.LENGTH_SHORT).show();
                    if (a.currentPlayable != null && a.currentPlayable.isLive) {
                        a.openStream(a.currentPlayable, 0L, true);
                    }
                }
                return;
            }
            case 10:
                v.scheduleHudHide();
                c.activity.showPlayerMenu(false);
                return;
            case 11:
                v.scheduleHudHide();
                c.showSubtitleDialog();
                return;
            case 12: {
                v.scheduleHudHide();
                MainActivity a = c.activity;
                a.dialogHelper.showSubtitleChooser(a.videoPlayer, a.currentPlayable, new MainActivityEventListener(a, 15));
                return;
            }
            // Resets brightness, video transform and the window override. -1 returns the window to
            // the system brightness, and attributes are only rewritten when they differ.
            default:
                v.setPlayerBrightness(100);
                Activity activity = PlayerOverlayView.getActivity(v);
                if (activity != null && activity.getWindow() != null) {
                    WindowManager.LayoutParams p = activity.getWindow().getAttributes();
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
