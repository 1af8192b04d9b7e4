/*
 * Click listener for one option row in the player settings menu. Mode 0 stores values[0] as the
 * audio track; any other mode stores it as the fit mode. Each click saves the settings, asks the
 * controller to refresh the player view, and repaints every row so that only rows whose key
 * matches the new value look selected.
 */
package app.episodes;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.iptv.ContentRepository;
import app.iptv.PlayerSettings;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class SeasonChipListener implements View.OnClickListener {

    public final int mode;
    public final PlayerOverlayMenus host;
    public final PlayerSettings state;
    /**
     * A one-element holder, read at click time, so the value used is whatever it holds when the
     * row is clicked.
     */
    public final String[] values;
    public final MainActivityEventListener controller;
    public final ArrayList rows;
    /**
     * keys[i][0] is the option key for rows[i]. It must have at least as many entries as rows, or
     * the repaint loop goes out of bounds.
     */
    public final String[][] keys;

    public SeasonChipListener(
            PlayerOverlayMenus host,
            PlayerSettings state,
            String[] values,
            MainActivityEventListener controller,
            ArrayList rows,
            String[][] keys,
            int mode) {
        this.mode = mode;
        this.host = host;
        this.state = state;
        this.values = values;
        this.controller = controller;
        this.rows = rows;
        this.keys = keys;
    }

    @Override
    public final void onClick(View it) {
        int mode = this.mode;
        if (mode == 0) {
            PlayerSettings settings = this.state;
            settings.audioTrack = this.values[0];
            ((ContentRepository) this.host.source).store.savePlayerSettings(settings);
            this.controller.updatePlayerView(false);
            int index = 0;
            while (index < this.rows.size()) {
                View row = (LinearLayout) this.rows.get(index);
                // With audioTrack "pt" and keys {{"en"}, {"pt"}}, only row 1 gets the selected
                // background.
                boolean selected = this.keys[index][0].equals(settings.audioTrack);
                row.setBackground(UiUtils.createButtonBackground((MainActivity) this.host.host, selected));
                index++;
            }
            return;
        }
        // Every mode other than 0 takes this path and changes the fit mode.
        PlayerSettings settings = this.state;
        settings.fitMode = this.values[0];
        ((ContentRepository) this.host.source).store.savePlayerSettings(settings);
        this.controller.updatePlayerView(false);
        int index = 0;
        while (index < this.rows.size()) {
            View row = (LinearLayout) this.rows.get(index);
            boolean selected = this.keys[index][0].equals(settings.fitMode);
            row.setBackground(UiUtils.createButtonBackground((MainActivity) this.host.host, selected));
            index++;
        }
    }
}
