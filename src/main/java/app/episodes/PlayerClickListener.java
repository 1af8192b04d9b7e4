package app.episodes;

import android.view.View;

import app.iptv.AppPrefs;

/**
 * One click handler for every player overlay control; the action code picks the behaviour.
 */
public final class PlayerClickListener implements View.OnClickListener {
    public final int action;
    public final PlayerOverlayView player;

    public PlayerClickListener(PlayerOverlayView player, int action) {
        this.action = action;
        this.player = player;
    }

    @Override
    public final void onClick(View view) {
        PlayerOverlayView player = this.player;
        switch (this.action) {
            case 0:
                // The HUD hide is rescheduled before seeking so the controls stay up while the
                // user keeps seeking. Each step is 10 000 ms, i.e. 10 s.
                player.scheduleHudHide();
                player.seekBy(-10000L);
                break;
            case 1:
                player.scheduleHudHide();
                player.seekBy(10000L);
                break;
            case 2:
                player.setChannelListVisible(!player.inChannelList);
                break;
            case 3:
                player.setSettingsPanelVisible(true);
                break;
            case 4:
                player.setChannelListVisible(false);
                break;
            case 5:
                player.setSettingsPanelVisible(false);
                break;
            case 6:
                // Zoom changes by 0.05 per press on the X axis, the Y axis (cases 8–9) or both
                // (cases 10–11).
                PlayerOverlayView.adjustZoom(player, -0.05f, 0.0f);
                break;
            case 7:
                PlayerOverlayView.adjustZoom(player, 0.05f, 0.0f);
                break;
            case 8:
                PlayerOverlayView.adjustZoom(player, 0.0f, -0.05f);
                break;
            case 9:
                PlayerOverlayView.adjustZoom(player, 0.0f, 0.05f);
                break;
            case 10:
                PlayerOverlayView.adjustZoom(player, -0.05f, -0.05f);
                break;
            case 11:
                PlayerOverlayView.adjustZoom(player, 0.05f, 0.05f);
                break;
            case 12:
                int val = player.offsetDp - 10;
                // The aspect and zoom are passed unchanged so only the offset moves. The offset
                // steps 10 dp within [-80, 80]; e.g. 75 + 10 = 85 is stored as 80.
                player.applyVideoTransform(player.aspectMode, player.zoomX, player.zoomY, Math.max(-80, Math.min(80, val)));
                break;
            case 13:
                int i = player.offsetDp + 10;
                player.applyVideoTransform(player.aspectMode, player.zoomX, player.zoomY, Math.max(-80, Math.min(80, i)));
                break;
            case 14:
                // Brightness steps by 10 through AppPrefs.clampBrightness. It is applied to the
                // player and, when there is one, to the host as well.
                int lowered = AppPrefs.clampBrightness(player.brightness - 10);
                player.setPlayerBrightness(lowered);
                if (player.host != null) {
                    player.host.applyBrightness(lowered);
                    break;
                }
                break;
            case 15:
                int raised = AppPrefs.clampBrightness(player.brightness + 10);
                player.setPlayerBrightness(raised);
                if (player.host != null) {
                    player.host.applyBrightness(raised);
                    break;
                }
                break;
            default:
                // Any other code is a tap on the video: it closes an open channel list, otherwise
                // it toggles the HUD.
                if (!player.inChannelList) {
                    player.setHudVisible(!player.hudVisible);
                    break;
                } else {
                    player.setChannelListVisible(false);
                    break;
                }
        }
    }
}
