/*
 * Two instances, one per button, share the same settings object and both button views. A click
 * writes the flag, restyles both buttons, saves the settings and asks the controller to redraw the
 * player view.
 */
package app.episodes;

import android.view.View;
import android.widget.LinearLayout;

import app.filter.PlayerOverlayMenus;
import app.iptv.ContentRepository;
import app.iptv.PlayerSettings;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * Clock format buttons of the "Idioma e Hora" tab. Mode 0 picks 24 hours and mode 1 picks 12 hours
 * (AM/PM). The flag is stored in showControls, which the EPG guide reads as the 24-hour clock.
 */
public final class ClockFormatListener implements View.OnClickListener {
    public final PlayerOverlayMenus host;
    public final PlayerSettings settings;
    public final LinearLayout button24;
    public final LinearLayout button12;
    public final MainActivityEventListener controller;
    public final int mode;

    public ClockFormatListener(PlayerOverlayMenus host, PlayerSettings settings, LinearLayout button24, LinearLayout button12,
            MainActivityEventListener controller, int mode) {
        this.host = host;
        this.settings = settings;
        this.button24 = button24;
        this.button12 = button12;
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 yields true (24 hours); any other mode yields false.
        settings.showControls = mode == 0;
        // Both buttons are restyled, so exactly one stays highlighted.
        button24.setBackground(UiUtils.createButtonBackground((MainActivity) host.host, settings.showControls));
        button12.setBackground(UiUtils.createButtonBackground((MainActivity) host.host, !settings.showControls));
        ((ContentRepository) host.source).store.savePlayerSettings(settings);
        // Runs after the save on every click, even when the chosen format was already active, so
        // the guide redraws with the stored flag.
        controller.updatePlayerView(false);
    }
}
