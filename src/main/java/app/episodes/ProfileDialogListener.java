/*
 * Each button gets its own instance, sharing the same holder and dialog. A click closes the dialog
 * and passes the item currently in the holder to MainActivity.playMovie, with a from-start flag.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;

import app.iptv.CatalogItem;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * The play buttons of a film's details: mode 0 ("Continuar de mm:ss" or "Assistir filme") resumes
 * from the saved position, mode 1 ("Do início") starts over. The item is read from the shared
 * holder at click time, so a details refresh that replaced it is honoured.
 */
public final class ProfileDialogListener implements View.OnClickListener {
    public final MainActivityEventListener listener;
    public final CatalogItem[] currentItemHolder;
    public final Dialog dialog;
    public final int mode;

    public ProfileDialogListener(MainActivityEventListener listener, CatalogItem[] currentItemHolder, Dialog dialog, int mode) {
        this.listener = listener;
        this.currentItemHolder = currentItemHolder;
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // Mode 1 passes true for from-start; mode 0 and any other value pass false.
        // currentItemHolder[0] is passed as is, even if it is null.
        this.dialog.dismiss();
        // playMovie asks for the parental PIN itself when the film is protected.
        MainActivity.playMovie(this.listener.activity, this.currentItemHolder[0], this.mode == 1);
    }
}
