/*
 * Persists one player display option from a check box click and refreshes the player. The
 * constructor fixes which option is meant through mode. Each click reads the box's new checked
 * state, writes it into the shared PlayerSettings object, saves that object through the repository
 * store reached via holder.source, and then asks the activity to update the player view.
 */
package app.episodes;

import android.view.View;
import android.widget.CheckBox;

import app.filter.PlayerOverlayMenus;
import app.iptv.ContentRepository;
import app.iptv.PlayerSettings;
import shop.narutoonline.red.android.MainActivityEventListener;

/** Stores a player option toggled by a check box; {@code mode} selects the option. */
public final class CheckBoxListener implements View.OnClickListener {
    public final PlayerOverlayMenus holder;
    public final PlayerSettings item;
    public final MainActivityEventListener activity;
    /**
     * Selects the flag to write: 0 writes showSubtitles, 1 writes showTimeline, and any other
     * value writes showNextButton.
     */
    public final int mode;

    public CheckBoxListener(PlayerOverlayMenus holder, PlayerSettings item, MainActivityEventListener activity, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
        case 0: {
            // The cast assumes the listener is attached to a CheckBox. isChecked already holds the
            // state after the toggle.
            boolean checked = ((CheckBox) v).isChecked();
            PlayerSettings settings = item;
            settings.showSubtitles = checked;
            ((ContentRepository) holder.source).store.savePlayerSettings(settings);
            // The player view is refreshed only after the save, so the change shows at once. Every
            // branch follows the same save-then-refresh order.
            activity.updatePlayerView(false);
            return;
        }
        case 1: {
            boolean checked = ((CheckBox) v).isChecked();
            item.showTimeline = checked;
            ((ContentRepository) holder.source).store.savePlayerSettings(item);
            activity.updatePlayerView(false);
            return;
        }
        default: {
            boolean checked = ((CheckBox) v).isChecked();
            PlayerSettings settings = item;
            settings.showNextButton = checked;
            ((ContentRepository) holder.source).store.savePlayerSettings(settings);
            activity.updatePlayerView(false);
            return;
        }
        }
    }
}
