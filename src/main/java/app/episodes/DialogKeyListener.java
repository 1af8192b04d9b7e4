package app.episodes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.iptv.TeamStore;

/**
 * Key handler for the tabbed dialog. It leaves favourite edit mode on Back or Escape, dismisses on
 * Escape, and puts focus back on a tab or row when a D-pad key arrives while nothing in the dialog
 * is focused.
 */
public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final String[] tabs;
    public final boolean[] flags;
    public final TeamStore controller;
    public final String[] actions;
    public final ListRefresher action;
    public final Dialog dialog;
    public final LinearLayout container;
    public final ArrayList items;
    public final String[][] keyGroups;

    public DialogKeyListener(String[] tabs, boolean[] flags, TeamStore controller, String[] actions, ListRefresher action, Dialog dialog, LinearLayout container, ArrayList items, String[][] keyGroups) {
        this.tabs = tabs;
        this.flags = flags;
        this.controller = controller;
        this.actions = actions;
        this.action = action;
        this.dialog = dialog;
        this.container = container;
        this.items = items;
        this.keyGroups = keyGroups;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        Dialog dialogRef = this.dialog;
        // Only key-down (action 0) is handled; key-up and other actions fall through to the
        // dialog's default handling.
        if (event.getAction() != 0) {
            return false;
        }
        // Codes 4 and 111 are Back and Escape. Back outside edit mode returns false, so the
        // dialog's default Back handling still runs.
        if (keyCode == 4 || keyCode == 111) {
            // Back on the favourites tab leaves the edit mode first
            if ("fav".equals(this.tabs[0])) {
                boolean[] localFlags = this.flags;
                // Edit mode is left only when there is a current favourite. The action string is
                // set before the callback runs, so the callback sees it.
                if (localFlags[0] && this.controller.getFavorite() != null) {
                    localFlags[0] = false;
                    this.actions[0] = "action:change";
                    this.action.run();
                    return true;
                }
            }
            // Only the first Escape press dismisses; auto-repeats fall through and end up
            // returning false.
            if (keyCode == 111 && event.getRepeatCount() == 0) {
                dialogRef.dismiss();
                return true;
            }
        }
        // Codes 19–22 are the D-pad directions. They are consumed only when nothing has focus;
        // otherwise normal focus navigation runs.
        if (keyCode == 20 || keyCode == 19 || keyCode == 21 || keyCode == 22) {
            if (dialogRef.getCurrentFocus() == null) {
                ArrayList items = this.items;
                LinearLayout linearLayout = null;
                // Down on the favourites tab goes into the content: first the first focusable view
                // in the container, then the first item. The key is consumed even when neither
                // exists.
                if (keyCode == 20 && "fav".equals(this.tabs[0])) {
                    View rowContainer = PlayerOverlayMenus.findFocusableView(this.container);
                    if (rowContainer != null) {
                        rowContainer.requestFocus();
                    } else if (!items.isEmpty()) {
                        View first = (View) items.get(0);
                        if (first != null) {
                            first.requestFocus();
                        }
                    }
                    return true;
                }
                if (!items.isEmpty()) {
                    linearLayout = (LinearLayout) items.get(0);
                }
                // Focus the tab button matching the current tab, else the first one
                int index = 0;
                LinearLayout target = linearLayout;
                // At most nine tabs are checked. keyGroups needs an entry with a first element for
                // every index below min(9, items.size()).
                while (index < 9 && index < items.size()) {
                    if (this.keyGroups[index][0].equals(this.tabs[0])) {
                        target = (LinearLayout) items.get(index);
                        break;
                    }
                    index++;
                }
                if (target != null) {
                    target.requestFocus();
                }
                return true;
            }
        }
        return false;
    }
}
