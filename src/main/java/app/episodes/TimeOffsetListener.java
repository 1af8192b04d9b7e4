/*
 * Each click moves the stored hour offset by one step, clamps it, rewrites the label and saves the
 * settings through the repository's store. Only after that does it ask the controller to refresh
 * the player view.
 */
package app.episodes;

import android.view.View;
import android.widget.TextView;

import app.filter.PlayerOverlayMenus;
import app.iptv.ContentRepository;
import app.iptv.PlayerSettings;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * The -1h (mode 0) and +1h (mode 1) buttons of the EPG time offset. The offset is stored in
 * volume and kept within -12 to +12 hours, the range AppPrefs also keeps.
 */
public final class TimeOffsetListener implements View.OnClickListener {
    public final PlayerOverlayMenus host;
    public final PlayerSettings settings;
    public final TextView label;
    public final MainActivityEventListener controller;
    public final int mode;

    public TimeOffsetListener(PlayerOverlayMenus host, PlayerSettings settings, TextView label, MainActivityEventListener controller,
            int mode) {
        this.host = host;
        this.settings = settings;
        this.label = label;
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // Clamping happens after the step, so at +12 a +1h click gives min(12, 13) = 12 and the
        // value stays put. Any mode other than 0 counts as +1.
        int offset = Math.max(-12, Math.min(12, settings.volume + (mode == 0 ? -1 : 1)));
        settings.volume = offset;
        // Same text as the tab builds: "+2h", "+0h", "-3h".
        label.setText((offset >= 0 ? "+" : "") + offset + "h");
        ((ContentRepository) host.source).store.savePlayerSettings(settings);
        controller.updatePlayerView(false);
    }
}
