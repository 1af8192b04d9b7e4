/*
 * Handles a tap on one option in a row of choice buttons, where index is the value or position
 * tapped. Kind 0 sets brightness to that value, saves it, applies it and runs callbacks[0]. Kind 1
 * sets the sleep timer and redraws the buttons. Any other kind stores the position in a
 * one-element int holder, highlights that button and runs callbacks[0].
 */
package app.episodes;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.iptv.ContentRepository;
import app.iptv.PlayerSettings;
import app.filter.PlayerOverlayMenus;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;
import app.ui.UiUtils;

public final class SelectionClickListener implements View.OnClickListener {
    public final int index;
    public final int kind;
    public final PlayerOverlayMenus host;
    /**
     * These three fields change type with kind: in kind 1, views holds the listener, data the
     * buttons and callbacks the Integer values.
     */
    public final Object callbacks;
    public final Object data;
    public final Object views;

    /**
     * Serves kind 0 and the other position-based kinds; kind 1 needs the field types that the
     * second constructor sets.
     */
    public SelectionClickListener(PlayerOverlayMenus h1, Object obj, int i, Object obj2, Runnable[] runnableArr, int i2) {
        this.kind = i2;
        this.host = h1;
        this.data = obj;
        this.index = i;
        this.views = obj2;
        this.callbacks = runnableArr;
    }

    public SelectionClickListener(PlayerOverlayMenus h1, MainActivityEventListener mainActivityEventListener, int i, ArrayList arrayList, ArrayList arrayList2) {
        this.kind = 1;
        this.host = h1;
        this.views = mainActivityEventListener;
        this.index = i;
        this.data = arrayList;
        this.callbacks = arrayList2;
    }

    @Override
    public final void onClick(View view) {
        PlayerOverlayMenus h = this.host;
        Object obj = this.data;
        // The index is a brightness level, a timer value or a button position, depending on kind.
        int quality = this.index;
        Object viewArray = this.views;
        Object runnableArray = this.callbacks;
        switch (this.kind) {
            case 1:
                MainActivityEventListener mainActivityEventListener = (MainActivityEventListener) viewArray;
                MainActivity mainActivity = mainActivityEventListener.activity;
                mainActivity.setSleepTimer(quality, true);
                // data and callbacks are parallel lists: button i is selected when value i equals
                // index. Example: values [15, 30, 60] with index 30 highlight only the second
                // button.
                for (int i2 = 0; i2 < ((ArrayList) obj).size(); i2++) {
                    ((LinearLayout) ((ArrayList) obj).get(i2)).setBackground(UiUtils.createButtonBackground(((MainActivity) h.host), ((Integer) ((ArrayList) runnableArray).get(i2)).intValue() == quality));
                }
                return;
            case 0:
                PlayerSettings playerSettings = (PlayerSettings) obj;
                playerSettings.brightness = quality;
                ((ContentRepository) h.source).store.savePlayerSettings(playerSettings);
                ((MainActivityEventListener) viewArray).setPlayerBrightness(quality);
                ((Runnable[]) runnableArray)[0].run();
                return;
            default:
                ((int[]) obj)[0] = quality;
                for (int i22 = 0; i22 < ((ArrayList) viewArray).size(); i22++) {
                    ((LinearLayout) ((ArrayList) viewArray).get(i22)).setBackground(UiUtils.createButtonBackground(((MainActivity) h.host), i22 == quality));
                }
                ((Runnable[]) runnableArray)[0].run();
                return;
        }
    }
}
