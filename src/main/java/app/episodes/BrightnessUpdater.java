/*
 * Runnable with two separate jobs set by the constructor used. Kind 0 refreshes a brightness
 * picker: it writes the clamped brightness into the label and highlights the level button that
 * matches it. Kind 1 deletes a file tree, then hands an ImageTask carrying the dialog, layout and
 * label to the client's runOnMain.
 */
package app.episodes;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.iptv.AppPrefs;
import app.iptv.ContentRepository;
import app.iptv.ImageTask;
import app.iptv.PlayerSettings;
import app.filter.PlayerOverlayMenus;
import shop.narutoonline.red.android.MainActivity;
import app.ui.UiUtils;

public final class BrightnessUpdater implements Runnable {
    /**
     * Field names fit only part of the data: in kind 0, dialog holds the button list and levels
     * the int levels; in kind 1, settings holds the File and levels the LinearLayout.
     */
    public final Object dialog;
    public final int kind;
    public final Object levels;
    public final TextView label;
    public final Object owner;
    public final Object settings;

    public BrightnessUpdater(PlayerOverlayMenus h, PlayerSettings playerSettings, TextView textView, ArrayList arrayList, int[] iArr) {
        this.kind = 0;
        this.owner = h;
        this.settings = playerSettings;
        this.label = textView;
        this.dialog = arrayList;
        this.levels = iArr;
    }

    public BrightnessUpdater(ActionClickListener3 changeTeamClickListener, File file, Dialog dialog, LinearLayout linearLayout, TextView textView) {
        this.kind = 1;
        this.owner = changeTeamClickListener;
        this.settings = file;
        this.dialog = dialog;
        this.levels = linearLayout;
        this.label = textView;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                int brightness = AppPrefs.clampBrightness(((PlayerSettings) this.settings).brightness);
                TextView textView = this.label;
                textView.setText("Brilho da tela (" + brightness + "%)");
                // At most the first 10 buttons are redrawn, and levels needs an entry for each of
                // them. Example: levels {10, 20, 30} and brightness 30 leave only the third button
                // selected.
                for (int i = 0; i < ((ArrayList) this.dialog).size() && i < 10; i++) {
                    ((LinearLayout) ((ArrayList) this.dialog).get(i)).setBackground(UiUtils.createButtonBackground(((MainActivity) ((PlayerOverlayMenus) this.owner).host), brightness == ((int[]) this.levels)[i]));
                }
                return;
            default:
                // Deletion runs on the calling thread first, so the ImageTask is handed to
                // runOnMain only after the files are gone.
                PlayerOverlayMenus.deleteRecursively((File) this.settings);
                ((ContentRepository) ((PlayerOverlayMenus) ((ActionClickListener3) this.owner).context).source).client.runOnMain(new ImageTask(this, (Dialog) this.dialog, (LinearLayout) this.levels, this.label, 5));
                return;
        }
    }
}
