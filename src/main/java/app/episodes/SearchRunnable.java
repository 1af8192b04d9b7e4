/*
 * Deferred actions on a SearchLayout, chosen by kind: move focus to the retry button, search at
 * once, or hide the keyboard.
 */
package app.episodes;

import android.view.View;
import app.media.DelegatingRunnable;

public final class SearchRunnable implements Runnable {
    public final int kind;
    public final SearchLayout searchView;

    public SearchRunnable(SearchLayout searchLayout, int i) {
        this.kind = i;
        this.searchView = searchLayout;
    }

    @Override
    public final void run() {
        SearchLayout h = this.searchView;
        switch (this.kind) {
            case 0:
                // Focus moves only when both the panel and the button are VISIBLE.
                if (h.emptyState.getVisibility() == View.VISIBLE && h.retryButton.getVisibility() == View.VISIBLE) {
                    h.retryButton.requestFocus();
                    break;
                }
                break;
            case 1:
                DelegatingRunnable delegatingRunnable = h.pendingSearch;
                if (delegatingRunnable != null) {
                    // A queued pendingSearch is removed from the handler before searching now; the
                    // pendingSearch field itself stays set.
                    h.mainHandler.removeCallbacks(delegatingRunnable);
                }
                h.submitSearch();
                break;
            default:
                h.hideKeyboard();
                break;
        }
    }
}
