/*
 * Hands a catalog section reply back to the catalog screen. onSuccess binds the ListPage to the
 * activity's catalogView. onError shows the message in the empty state and offers retry instead of
 * clear. Both callbacks return early when isStale reports that the request id or type captured at
 * construction no longer matches the activity.
 */
package app.catalog;

import android.view.View;

import app.episodes.SearchLayout;
import app.iptv.ListPage;
import app.iptv.LoadCallback;
import app.iptv.LoadException;
import shop.narutoonline.red.android.MainActivity;

/**
 * A catalog section (SectionLoadTask for movie, series, favorites or history) for the catalog
 * screen. Only the reply to the latest search (catalogRequestId) of the type still shown is bound;
 * older replies are dropped. Mode 9 is the catalog screen's own search.
 */
public final class CatalogLoadCallback implements LoadCallback {
    public final int mode;
    public final MainActivity activity;
    public final int requestId;
    public final String type;

    public CatalogLoadCallback(MainActivity activity, int requestId, String type, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.type = type;
    }

    /**
     * Any one of the five checks drops the reply. Besides a newer request or another type, a
     * finishing or destroyed activity or a missing catalogView also makes it stale, so neither
     * callback touches a torn-down screen.
     */
    public final boolean isStale() {
        return requestId != activity.catalogRequestId || !type.equals(activity.currentCategory)
                || activity.isFinishing() || activity.isDestroyed() || activity.catalogView == null;
    }

    @Override
    public final void onSuccess(Object result) {
        if (isStale()) {
            return;
        }
        // The cast expects the loader's result to be a ListPage; any other type throws
        // ClassCastException here.
        activity.catalogView.bindResult((ListPage) result);
    }

    @Override
    public final void onError(LoadException error) {
        if (isStale()) {
            return;
        }
        // The clear and retry buttons may be absent, so each is null-checked; messageView and
        // emptyState are used without a check.
        SearchLayout catalog = activity.catalogView;
        catalog.messageView.setText(error.getMessage());
        if (catalog.clearButton != null) {
            catalog.clearButton.setVisibility(View.GONE);
        }
        if (catalog.retryButton != null) {
            catalog.retryButton.setVisibility(View.VISIBLE);
        }
        catalog.emptyState.setVisibility(View.VISIBLE);
        // Called last, after all visibility changes, so the focus links are rebuilt from the final
        // state of the buttons.
        catalog.updateFocusLinks();
    }
}
