package app.episodes;

import android.app.Dialog;
import android.view.View;

import app.iptv.ContentManager;
import app.iptv.Dimensions;
import app.iptv.PlayerSettings;
import app.filter.PlayerOverlayMenus;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * Handles one dialog option. Kind 0 stores values[0] as the aspect, and any other kind stores it
 * as the video mode. values needs at least one entry.
 */
public final class AspectDialogClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int kind;
    public final PlayerOverlayMenus host;
    public final PlayerSettings settings;
    public final MainActivityEventListener owner;
    public final String[] values;

    public AspectDialogClickListener(PlayerOverlayMenus h1, PlayerSettings playerSettings, String[] values, MainActivityEventListener h, Dialog dialog, int i) {
        this.kind = i;
        this.host = h1;
        this.settings = playerSettings;
        this.values = values;
        this.owner = h;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                String str3 = this.values[0];
                PlayerSettings playerSettings2 = this.settings;
                playerSettings2.aspect = str3;
                ((ContentManager) this.host.source).store.save(playerSettings2);
                String str4 = this.values[0];
                MainActivity mainActivity = this.owner.activity;
                Dimensions dimensions = mainActivity.contentManager.store.loadDimensions();
                // Only the "player" screen, when not suspended, gets the chosen aspect and the
                // stored scale and offset. On "live" the player is forced to "contain" with an
                // identity transform. Other screens leave the player untouched.
                if (mainActivity.player != null && "player".equals(mainActivity.currentScreen) && !mainActivity.suspended) {
                    mainActivity.player.setAspect(str4);
                    mainActivity.player.setTransform(dimensions.scaleX, dimensions.scaleY, dimensions.offset);
                } else if (mainActivity.player != null && "live".equals(mainActivity.currentScreen)) {
                    mainActivity.player.setAspect("contain");
                    mainActivity.player.setTransform(1.0f, 1.0f, 0);
                }
                // The overlay always gets the chosen aspect, even when the player was forced to
                // "contain".
                PlayerOverlayView playerOverlayView = mainActivity.overlayView;
                if (playerOverlayView != null) {
                    playerOverlayView.updateAspect(str4, dimensions.scaleX, dimensions.scaleY, dimensions.offset);
                }
                this.dialog.dismiss();
                return;
            default:
                String str = this.values[0];
                PlayerSettings playerSettings = this.settings;
                playerSettings.videoMode = str;
                ((ContentManager) this.host.source).store.save(playerSettings);
                String str2 = this.values[0];
                // After a video mode change, playback of the current item is started again before
                // the dialog closes.
                MainActivity.playCurrentItem(this.owner.activity);
                this.dialog.dismiss();
                return;
        }
    }
}
