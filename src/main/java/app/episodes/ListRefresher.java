/*
 * Redraws the result area for the category in keys[0]. The favourite category swaps the list for a
 * scroll view and runs the load callback, plus the optional first callback. Any other category
 * refilters the games by category and normalized query into the filtered list, refreshes the
 * adapter, and shows either the list or an empty message. Focus links are rebuilt last, after
 * every visibility change they depend on.
 */
package app.episodes;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.iptv.ContentUtils;
import app.iptv.MatchInfo;

public final class ListRefresher implements Runnable {
	public final String[] keys;
	public final LinearLayout loadingPanel;
	public final TextView emptyText;
	public final RecyclerView recycler;
	public final ScrollView scroller;
	public final ChannelRepoRef loadCallback;
	public final Runnable[] callbacks;
	public final FocusUpdater focusUpdater;
	public final ArrayList filtered;
	public final String[] filterKeys;
	public final ArrayList games;
	public final ChannelAdapter summary;

	public ListRefresher(String[] keys, LinearLayout loadingPanel, TextView emptyText, RecyclerView recycler, ScrollView scroller, ChannelRepoRef loadCallback, Runnable[] callbacks, FocusUpdater focusUpdater, ArrayList filtered, String[] filterKeys, ArrayList games, ChannelAdapter summary) {
		this.keys = keys;
		this.loadingPanel = loadingPanel;
		this.emptyText = emptyText;
		this.recycler = recycler;
		this.scroller = scroller;
		this.loadCallback = loadCallback;
		this.callbacks = callbacks;
		this.focusUpdater = focusUpdater;
		this.filtered = filtered;
		this.filterKeys = filterKeys;
		this.games = games;
		this.summary = summary;
	}

	@Override
	public final void run() {
		boolean favorite = "fav".equals(keys[0]);
		// INVISIBLE keeps the loading panel's space in favourite mode instead of collapsing it.
		this.loadingPanel.setVisibility(favorite ? View.INVISIBLE : View.VISIBLE);
		if (favorite) {
			this.emptyText.setVisibility(View.GONE);
			this.recycler.setVisibility(View.GONE);
			this.scroller.setVisibility(View.VISIBLE);
			this.loadCallback.run();
			if (this.callbacks[0] != null) {
				this.callbacks[0].run();
			}
		}
		else {
			this.scroller.setVisibility(View.GONE);
			// Cleared first so the list holds only matches for the current category and query. The
			// query is normalized once, before the loop.
			this.filtered.clear();
			String normalizedQuery = ContentUtils.normalize(this.filterKeys[0]);
			for (int matchIndex = 0; matchIndex < this.games.size(); ++matchIndex) {
				MatchInfo match = (MatchInfo) this.games.get(matchIndex);
				if (PlayerOverlayMenus.matchesCategory(match, this.keys[0]) && PlayerOverlayMenus.matchesQuery(match, normalizedQuery)) {
					this.filtered.add(match);
				}
			}
			this.loadCallback.run();
			this.summary.notifyDataSetChanged();
			if (this.filtered.isEmpty()) {
				// The message depends on whether there were no games at all or only none passing
				// the filter.
				this.emptyText.setText(this.games.isEmpty() ? "Nenhum jogo disponível para esta data." : "Nenhum jogo encontrado para este filtro.");
				this.emptyText.setVisibility(View.VISIBLE);
				this.recycler.setVisibility(View.GONE);
			}
			else {
				this.emptyText.setVisibility(View.GONE);
				this.recycler.setVisibility(View.VISIBLE);
			}
		}
		this.focusUpdater.run();
	}
}
