/*
 * Applies a string picked in a player settings dialog: values[0] is written into the shared
 * PlayerSettings, saved through the repository's store, pushed to the player, and then the dialog
 * is dismissed. Kind 0 sets fitMode and reapplies the aspect and video transform. Any other kind
 * sets quality and reloads the current channel.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;

import app.iptv.ContentRepository;
import app.iptv.Dimensions;
import app.iptv.PlayerSettings;
import app.filter.PlayerOverlayMenus;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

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
                // Only element 0 is read, at click time; an empty values array throws here.
                String str3 = this.values[0];
                PlayerSettings playerSettings2 = this.settings;
                playerSettings2.fitMode = str3;
                ((ContentRepository) this.host.source).store.savePlayerSettings(playerSettings2);
                String str4 = this.values[0];
                MainActivity mainActivity = this.owner.activity;
                // The transform is read from the store after the save, and is used only in player
                // mode and by the overlay view.
                Dimensions dimensions = mainActivity.contentManager.store.getVideoTransform();
                // The chosen aspect reaches the player only in the "player" screen mode outside
                // picture-in-picture. In "live" mode the player is forced to "contain" with scale
                // 1, 1 and density 0 whatever was picked, while player mode in PiP changes nothing
                // here.
                if (mainActivity.videoPlayer != null && "player".equals(mainActivity.screenMode) && !mainActivity.inPipMode) {
                    mainActivity.videoPlayer.setAspect(str4);
                    mainActivity.videoPlayer.setVideoTransform(dimensions.width, dimensions.height, dimensions.density);
                } else if (mainActivity.videoPlayer != null && "live".equals(mainActivity.screenMode)) {
                    mainActivity.videoPlayer.setAspect("contain");
                    mainActivity.videoPlayer.setVideoTransform(1.0f, 1.0f, 0);
                }
                // The overlay view is updated whenever it exists, whatever the screen mode or PiP
                // state.
                PlayerOverlayView playerOverlayView = mainActivity.playerView;
                if (playerOverlayView != null) {
                    playerOverlayView.setVideoTransform(str4, dimensions.width, dimensions.height, dimensions.density);
                }
                this.dialog.dismiss();
                return;
            default:
                String str = this.values[0];
                PlayerSettings playerSettings = this.settings;
                playerSettings.quality = str;
                ((ContentRepository) this.host.source).store.savePlayerSettings(playerSettings);
                String str2 = this.values[0];
                // Reloading applies the new quality; the saved settings are written before this
                // call.
                MainActivity.reloadCurrentChannel(this.owner.activity);
                this.dialog.dismiss();
                return;
        }
    }
}
