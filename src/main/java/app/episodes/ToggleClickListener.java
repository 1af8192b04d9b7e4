/*
 * Each click takes one record out of the shared list, writes the list and an active id back
 * through the store, closes the dialog and rebuilds settings tab 5 through the host.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.iptv.ContentRepository;
import app.iptv.SavedAccess;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * "Remover" of a saved access in "Minha Conta". The record leaves the vault, which is saved again,
 * and the tab is reopened so the list shows the change. Removing the active record also clears the
 * active id.
 */
public final class ToggleClickListener implements View.OnClickListener {
    public final PlayerOverlayMenus host;
    public final ArrayList accesses;
    public final SavedAccess record;
    public final boolean active;
    public final String[] activeId;
    public final Dialog dialog;
    public final MainActivityEventListener controller;

    public ToggleClickListener(PlayerOverlayMenus host, ArrayList accesses, SavedAccess record, boolean active, String[] activeId,
            Dialog dialog, MainActivityEventListener controller) {
        this.host = host;
        this.accesses = accesses;
        this.record = record;
        this.active = active;
        this.activeId = activeId;
        this.dialog = dialog;
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        // This changes the same ArrayList the caller holds, so the list handed to the store below
        // no longer has the record. ArrayList.remove matches with equals, and a record that is not
        // in the list leaves it unchanged.
        accesses.remove(record);
        ((ContentRepository) host.source).store.saveSavedAccesses(active ? "" : activeId[0], accesses);
        dialog.dismiss();
        // The tab is reopened with the same controller after the dialog is gone, so its list is
        // built from the state just saved.
        host.showSettingsMenu(5, controller);
    }
}
