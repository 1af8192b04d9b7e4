/*
 * Steps screen brightness down for kind 0, or up for any other kind, by 10 on each click. The new
 * value passes through AppPrefs.clampBrightness, is saved with the shared PlayerSettings, applied
 * through the owner's setPlayerBrightness, and callbacks[0] then runs.
 */
package app.episodes;

import android.view.View;

import app.iptv.AppPrefs;
import app.iptv.ContentRepository;
import app.iptv.PlayerSettings;
import app.filter.PlayerOverlayMenus;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class BrightnessClickListener implements View.OnClickListener {
    public final Runnable[] callbacks;
    public final int kind;
    public final PlayerOverlayMenus host;
    public final PlayerSettings settings;
    public final MainActivityEventListener owner;

    public BrightnessClickListener(PlayerOverlayMenus h1, PlayerSettings playerSettings, MainActivityEventListener h2, Runnable[] runnableArr, int i) {
        this.kind = i;
        this.host = h1;
        this.settings = playerSettings;
        this.owner = h2;
        this.callbacks = runnableArr;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                PlayerSettings playerSettings2 = this.settings;
                // Example: at 5, the value 5 - 10 = -5 is handed to clampBrightness, which alone
                // decides the final bound.
                playerSettings2.brightness = AppPrefs.clampBrightness(playerSettings2.brightness - 10);
                ((ContentRepository) this.host.source).store.savePlayerSettings(playerSettings2);
                this.owner.setPlayerBrightness(playerSettings2.brightness);
                // callbacks must hold at least one Runnable; only element 0 is run, after the save
                // and the player update.
                this.callbacks[0].run();
                return;
            default:
                PlayerSettings playerSettings = this.settings;
                playerSettings.brightness = AppPrefs.clampBrightness(playerSettings.brightness + 10);
                ((ContentRepository) this.host.source).store.savePlayerSettings(playerSettings);
                this.owner.setPlayerBrightness(playerSettings.brightness);
                this.callbacks[0].run();
                return;
        }
    }
}
