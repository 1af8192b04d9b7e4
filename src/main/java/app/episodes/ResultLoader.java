/*
 * Runnable that reloads data for the favourite team stored in the TeamStore, or resets the shared
 * state when there is no favourite. It writes the same one-slot arrays as RefreshClickListener and
 * passes them to an M3uLineParser, which serves as the load's callback.
 */
package app.episodes;

import android.app.Dialog;

import app.filter.PlayerOverlayMenus;
import app.iptv.ContentRepository;
import app.iptv.M3uLineParser;
import app.iptv.SeriesGroup;
import app.iptv.TeamStore;
import app.teams.FavTeam;

import shop.narutoonline.red.android.MainActivityEventListener;

public final class ResultLoader implements Runnable {
    public final PlayerOverlayMenus host;
    public final TeamStore repo;
    public final SeriesGroup[] results;
    public final boolean[] busy;
    public final String[] filter;
    public final ListRefresher refresher;
    public final String[] status;
    public final Runnable[] callbacks;
    public final Dialog dialog;
    public final MainActivityEventListener activity;

    public ResultLoader(PlayerOverlayMenus host, TeamStore repo, SeriesGroup[] results, boolean[] busy, String[] filter, ListRefresher refresher, String[] status, Runnable[] callbacks, Dialog dialog, MainActivityEventListener activity) {
        this.host = host;
        this.repo = repo;
        this.results = results;
        this.busy = busy;
        this.filter = filter;
        this.refresher = refresher;
        this.status = status;
        this.callbacks = callbacks;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void run() {
        FavTeam favoriteTeam = this.repo.getFavorite();
        String[] filter = this.filter;
        boolean[] busy = this.busy;
        ListRefresher listRefresher = this.refresher;
        SeriesGroup[] results = this.results;
        // With no favourite, the cached results are dropped and busy is cleared; the list is
        // redrawn only when the favourites filter is showing.
        if (favoriteTeam == null) {
            results[0] = null;
            busy[0] = false;
            if ("fav".equals(filter[0])) {
                listRefresher.run();
                return;
            }
            return;
        }
        busy[0] = true;
        String[] status = this.status;
        // Any previous status text is cleared before a new load starts.
        status[0] = "";
        if ("fav".equals(filter[0])) {
            Runnable runnable = this.callbacks[0];
            // The callback slot may be empty, and in that case it is skipped.
            if (runnable != null) {
                runnable.run();
            }
        }
        ((ContentRepository) this.host.source).loadTeam(favoriteTeam.id, false, new M3uLineParser(this.dialog, busy, results, this.activity, this.repo, filter, listRefresher, status));
    }
}
