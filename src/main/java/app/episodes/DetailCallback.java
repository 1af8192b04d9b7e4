/*
 * Handles the result of loading one catalog item for an already open details dialog. The
 * constructor captures the dialog's views and option rows. onSuccess fills the poster, the text
 * fields and the resume and option buttons from the loaded item. onError puts the load error's
 * message in the title view.
 */
package app.episodes;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.filter.PlayerOverlayMenus;
import app.iptv.CatalogItem;
import app.iptv.ImageLoader;
import app.iptv.LoadCallback;
import app.iptv.LoadException;
import shop.narutoonline.red.android.MainActivityEventListener;

/** Fills the details dialog once the full item has been loaded. */
public final class DetailCallback implements LoadCallback {
    public final PlayerOverlayMenus holder;
    public final Dialog dialog;
    public final ImageView poster;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView detailView;
    public final LinearLayout optionsContainer;
    /**
     * These arrays are shared with the code that built the dialog, and updateResumeButtons works
     * on them directly.
     */
    public final CatalogItem[] options;
    public final LinearLayout[] optionRows;
    public final LinearLayout extraRow;
    public final MainActivityEventListener activity;
    /**
     * This is a one-element array used as a mutable slot, so the creator of the dialog can see
     * which row is currently selected.
     */
    public final LinearLayout[] selectedRows;

    public DetailCallback(PlayerOverlayMenus holder, Dialog dialog, ImageView poster, TextView titleView, TextView subtitleView, TextView detailView, LinearLayout optionsContainer, CatalogItem[] options, LinearLayout[] optionRows, LinearLayout extraRow, MainActivityEventListener activity, LinearLayout[] selectedRows) {
        this.holder = holder;
        this.dialog = dialog;
        this.poster = poster;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.detailView = detailView;
        this.optionsContainer = optionsContainer;
        this.options = options;
        this.optionRows = optionRows;
        this.extraRow = extraRow;
        this.activity = activity;
        this.selectedRows = selectedRows;
    }

    @Override
    public final void onSuccess(Object result) {
        CatalogItem item = (CatalogItem) result;
        // A result that arrives after the dialog was dismissed is dropped, so closed views are not
        // touched.
        if (!dialog.isShowing()) return;
        // The poster is requested at 320×480 only when the item has an image URL. Otherwise the
        // current image stays.
        if (!item.imageUrl.isEmpty()) {
            ((ImageLoader) holder.target).display(poster, item.imageUrl, 320, 480);
        }
        PlayerOverlayMenus.bindMovieInfo(item, titleView, subtitleView, detailView);
        // The option rows are rebuilt first, so that the line after this one can mark the fresh
        // first row as selected.
        holder.updateResumeButtons(dialog, optionsContainer, item, options, optionRows, extraRow, activity, false);
        selectedRows[0] = optionRows[0];
    }

    @Override
    public final void onError(LoadException e) {
        titleView.setText(e.getMessage());
    }
}
