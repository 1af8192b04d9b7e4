/*
 * Click handler with five behaviours chosen by a mode number: applying a filter choice, closing a
 * dialog to start playback, closing a dialog to show title details, toggling autoplay, and
 * toggling keep-screen-on. The four constructor arguments are kept as plain objects and cast in
 * onClick to the types the mode expects. A caller must therefore pair each mode with matching
 * argument types, or a ClassCastException follows.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.filter.PlayerOverlayMenus;
import app.iptv.CatalogItem;
import app.iptv.ContentRepository;
import app.iptv.ImageTask;
import app.iptv.PlayerSettings;
import app.iptv.WatchProgress;

import shop.narutoonline.red.android.MainActivityEventListener;

public final class DialogClickListener implements View.OnClickListener {
    public final Object extra;
    public final Object value;
    /**
     * The values 0 to 3 select a branch; any other value runs the keep-screen-on branch.
     */
    public final int mode;
    public final Object ref;

    public DialogClickListener(Object ref, Object arg1, Object arg2, Object arg3, int mode) {
        this.mode = mode;
        this.ref    = ref;
        this.value  = arg1;
        this.extra  = arg2;
        this.callback = arg3;
    }


    public final Object callback;

    @Override
    public final void onClick(View v) {
        int mode = this.mode;
        Object ref       = this.ref;
        Object target    = this.value;
        Object argA      = this.extra;
        Object argB      = this.callback;

        switch (mode) {

            // ===== Apply the chosen filter =====
            case 0:
                // All three arrays are shared one-slot holders. The chosen value goes to ref[0]
                // and its prefixed form to argA[0], and then argB[0] runs to react. For example,
                // the value "news" becomes "filter:news".
                String value = ((String[]) target)[0];
                ((String[]) ref)[0] = value;
                String newFilter = "filter:" + value;
                ((String[]) argA)[0] = newFilter;
                ((Runnable[]) argB)[0].run();
                return;

            // ===== Close the dialog and play the item =====
            case 1:
                Dialog dialog = (Dialog) ref;
                MainActivityEventListener listener = (MainActivityEventListener) target;
                CatalogItem item = (CatalogItem) argA;
                WatchProgress progress = (WatchProgress) argB;

                // The dialog is dismissed first, so it is already gone when playback starts.
                dialog.dismiss();
                listener.startLiveChannel(item, progress);
                return;

            // ===== Show details =====
            case 2:
                ((Dialog) target).dismiss();
                ((EpisodePanelCallback) ref).host.showTitleDetails(
                        (CatalogItem) argA,
                        (MainActivityEventListener) argB
                );
                return;

            // ===== Autoplay toggle; switching it on asks for confirmation first =====
            case 3:
                CompoundButton checkBox = (CheckBox) target;
                // For a CheckBox, isChecked() already reflects the toggle made by the click, so
                // true here means the user has just ticked the box.
                boolean wasChecked = checkBox.isChecked();

                MainActivityEventListener listener2 =
                        (MainActivityEventListener) argB;

                PlayerSettings settings = (PlayerSettings) argA;
                PlayerOverlayMenus host = (PlayerOverlayMenus) ref;

                if (wasChecked) {
                    // The tick is undone and the settings are left untouched here. The soccer mode
                    // dialog receives an ImageTask (mode 2) that holds this listener, the
                    // settings, the box and the event listener.
                    checkBox.setChecked(false);

                    host.showSoccerModeDialog(
                            new ImageTask(
                                    this,
                                    settings,
                                    checkBox,
                                    listener2,
                                    2
                            )
                    );
                } else {
                    // Unticking switches autoplay off, saves it through the repository's store and
                    // refreshes the player view.
                    settings.autoplay = false;
                    ((ContentRepository) host.source)
                            .store.savePlayerSettings(settings);
                    listener2.updatePlayerView(false);
                }
                return;

            // ===== Keep screen on toggle; switching it off may ask for the PIN =====
            default:
                PlayerSettings s = (PlayerSettings) target;
                boolean currentState = s.keepScreenOn;

                Runnable refreshCallback = (Runnable) argB;
                MainActivityEventListener mainListener = (MainActivityEventListener) argA;
                PlayerOverlayMenus host2 = (PlayerOverlayMenus) ref;

                ContentRepository manager = (ContentRepository) host2.source;

                // While the setting is on and parental control is not unlocked, the change is
                // routed through the PIN dialog (ImageTask mode 3). In every other case it flips
                // directly.
                if (currentState && !manager.store.isParentalUnlocked()) {
                    host2.showPinDialog(
                            "Digite o PIN atual para desativar",
                            new ImageTask(
                                    this,
                                    s,
                                    mainListener,
                                    refreshCallback,
                                    3
                            )
                    );
                } else {
                    // For example, when keepScreenOn is false the branch always lands here and
                    // sets it to true, which also clears any parental unlock.
                    s.keepScreenOn = !currentState;

                    // Turning the setting on ends any parental unlock.
                    if (s.keepScreenOn) {
                        manager.store.clearParentalUnlock();
                    }

                    // The save comes after the flip and the unlock reset; the player view update
                    // and the refresh callback follow it.
                    manager.store.savePlayerSettings(s);
                    mainListener.updatePlayerView(false);
                    refreshCallback.run();
                }
                return;
        }
    }
}
