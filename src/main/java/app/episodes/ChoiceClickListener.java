/*
 * Handles a tap on one row of an option picker in the player overlay menus, in one of two modes
 * fixed by the constructor. The untyped fields data, views and callbacks hold different objects
 * per mode, so onClick casts them according to mode. Mode 0 stores the picked value in a shared
 * one-element array and then runs a refresh callback. Mode 1 writes the row index into the player
 * settings, saves them and updates the player view. Both modes then redraw every row's background
 * so only the chosen row looks active.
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

public final class ChoiceClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 runs the three-option picker, and any other value runs the
     * settings writer.
     */
    public final int mode;
    public final PlayerOverlayMenus host;
    public final Object data;
    public final int index;
    public final Object views;
    public final Object callbacks;
    /**
     * Mode 0 uses only element 0, as an output cell shared with the caller. Mode 1 reads the array
     * as a per-row value table, indexed like the rows list.
     */
    public final int[] selected;

    /** Modo 0: escolha entre três opções, com atualização do destaque das linhas. */
    public ChoiceClickListener(PlayerOverlayMenus host, int[] selected, int[] values, int index, LinearLayout[] rows, Runnable[] refresh) {
        this.mode = 0;
        this.host = host;
        this.selected = selected;
        this.data = values;
        this.index = index;
        this.views = rows;
        this.callbacks = refresh;
    }

    /** Modo 1: salva a opção escolhida em PlayerSettings. */
    public ChoiceClickListener(PlayerOverlayMenus host, PlayerSettings settings, int index, MainActivityEventListener controller, ArrayList rows, int[] selected) {
        this.mode = 1;
        this.host = host;
        this.data = settings;
        this.index = index;
        this.views = controller;
        this.callbacks = rows;
        this.selected = selected;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                int[] values = (int[]) data;
                selected[0] = values[index];
                LinearLayout[] rows = (LinearLayout[]) views;
                // The loop is fixed at three, so the rows array must hold at least three entries.
                // Only the tapped index is drawn as selected.
                for (int i = 0; i < 3; i++) {
                    rows[i].setBackground(UiUtils.createButtonBackground((MainActivity) host.host, i == index));
                }
                ((Runnable[]) callbacks)[0].run();
                return;
            }
            default: {
                PlayerSettings settings = (PlayerSettings) data;
                settings.brightness = index;
                ((ContentRepository) host.source).store.savePlayerSettings(settings);
                ((MainActivityEventListener) views).updatePlayerView(false);
                ArrayList rows = (ArrayList) callbacks;
                for (int i = 0; i < rows.size(); i++) {
                    LinearLayout row = (LinearLayout) rows.get(i);
                    // A row is highlighted when its table value equals the new brightness. For
                    // example, with selected {0,1,2} and index 1, only the second row lights up.
                    boolean active = selected[i] == settings.brightness;
                    row.setBackground(UiUtils.createButtonBackground((MainActivity) host.host, active));
                }
                return;
            }
        }
    }
}
