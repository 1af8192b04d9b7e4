/*
 * Applies one loadMatches reply to the schedule dialog's shared state, which the dialog passes in
 * as one-element arrays and shared objects so that changes made here reach it. Both outcomes first
 * check that the dialog is still showing, then call endRefresh and set loaded. Success replaces
 * the match list and reruns the refresher. An error takes over only an empty list outside the
 * favourites filter.
 */
package app.player;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.episodes.ChannelRepoRef;
import app.episodes.ListRefresher;
import app.iptv.LoadException;
import app.matches.MatchCallback;
import app.ui.UiUtils;

/**
 * The day's matches for the schedule dialog (ContentRepository.loadMatches). Replies that arrive
 * after the dialog closed are dropped. Either way the refresh button is enabled again.
 */
public final class MatchDayCallback implements MatchCallback {
    public final Dialog dialog;
    /**
     * loaded and refreshing are one-element arrays so that this callback and the dialog's own code
     * see the same flag.
     */
    public final boolean[] loaded;
    public final boolean[] refreshing;
    public final LinearLayout refreshButton;
    public final boolean compact;
    public final ArrayList matches;
    public final ListRefresher refresher;
    public final ChannelRepoRef counter;
    public final String[] filter;
    public final TextView statusBadge;
    public final TextView emptyText;
    public final RecyclerView list;

    public MatchDayCallback(Dialog dialog, boolean[] loaded, boolean[] refreshing, LinearLayout refreshButton,
            boolean compact, ArrayList matches, ListRefresher refresher, ChannelRepoRef counter, String[] filter,
            TextView statusBadge, TextView emptyText, RecyclerView list) {
        this.dialog = dialog;
        this.loaded = loaded;
        this.refreshing = refreshing;
        this.refreshButton = refreshButton;
        this.compact = compact;
        this.matches = matches;
        this.refresher = refresher;
        this.counter = counter;
        this.filter = filter;
        this.statusBadge = statusBadge;
        this.emptyText = emptyText;
        this.list = list;
    }

    public final void endRefresh() {
        // Called by both outcomes, so the button is usable again whether the load worked or
        // failed.
        refreshing[0] = false;
        refreshButton.setEnabled(true);
        // Compact screens show the icon only, as when the button was built.
        UiUtils.setIconAndText(refreshButton, 9, compact ? "" : "Atualizar");
    }

    @Override
    public final void onSuccess(Object result) {
        if (!dialog.isShowing()) {
            return;
        }
        endRefresh();
        loaded[0] = true;
        // The list is replaced in place: the adapter and the refresher hold this same list.
        matches.clear();
        // A null result leaves the list empty instead of failing. A non-null result must be an
        // ArrayList.
        if (result != null) {
            matches.addAll((ArrayList) result);
        }
        // The refresher also recounts the chips and the badge; it draws the list only outside the
        // favourites filter.
        refresher.run();
    }

    @Override
    public final void onError(LoadException error) {
        if (!dialog.isShowing()) {
            return;
        }
        endRefresh();
        loaded[0] = true;
        // Matches already shown stay; without any, the error takes the list's place.
        if (matches.isEmpty() && !"fav".equals(filter[0])) {
            counter.run();
            statusBadge.setText("Erro");
            emptyText.setText(error.getMessage());
            emptyText.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }
}
