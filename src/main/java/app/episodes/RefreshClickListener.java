/*
 * Click handler for a refresh button whose action depends on the shared filter slot. Outside the
 * favourites filter it reloads the match schedule. Inside it, it reloads the favourite team's
 * data, or the team catalog when that can't start. All state lives in one-slot arrays shared with
 * other listeners, so every holder of the same array sees a write made here. Loads go through the
 * ContentRepository held in the host's source and report to the given callback objects.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.iptv.ContentRepository;
import app.iptv.M3uLineParser;
import app.iptv.SeriesGroup;
import app.iptv.TeamStore;
import app.matches.MatchCallback;
import app.teams.FavTeam;
import app.ui.UiUtils;
import app.ui2.FocusLayoutListener;

import shop.narutoonline.red.android.MainActivityEventListener;

public final class RefreshClickListener implements View.OnClickListener {
    public final ArrayList list;
    public final boolean[] busy;
    public final MatchCallback callback;
    public final Runnable[] callbacks;
    public final LinearLayout container;
    public final Dialog dialog;
    public final ListRefresher refresher;
    /**
     * When this is set, the refresh button keeps its icon but gets no text.
     */
    public final boolean quiet;
    public final int[] ids;
    public final String[] filter;
    public final SeriesGroup[] results;
    public final boolean[] started;
    public final TextView statusView;
    public final boolean[] refreshing;
    public final String[] status;
    public final TeamStore repo;
    public final PlayerOverlayMenus host;
    public final MainActivityEventListener activity;

    public RefreshClickListener(PlayerOverlayMenus host, String[] filter, TeamStore repo,
                         boolean[] started, boolean[] busy, Runnable[] callbacks,
                         boolean[] refreshing, LinearLayout container, boolean quiet,
                         TextView statusView, int[] ids, MatchCallback callback, Dialog dialog,
                         SeriesGroup[] results, MainActivityEventListener activity,
                         ListRefresher refresher, String[] status, ArrayList list) {
        this.host = host;
        this.filter = filter;
        this.repo = repo;
        this.started = started;
        this.busy = busy;
        this.callbacks = callbacks;
        this.refreshing = refreshing;
        this.container = container;
        this.quiet = quiet;
        this.statusView = statusView;
        this.ids = ids;
        this.callback = callback;
        this.dialog = dialog;
        this.results = results;
        this.activity = activity;
        this.refresher = refresher;
        this.status = status;
        this.list = list;
    }

    @Override
    public final void onClick(View v) {

        boolean isFavMode = "fav".equals(this.filter[0]);

        ContentRepository contentManager =
                (ContentRepository) this.host.source;

        if (!isFavMode) {

            // =====================================================
            // MATCH SCHEDULE REFRESH
            // =====================================================

            if (this.refreshing[0]) {
                // While refreshing[0] is set, repeat clicks return here; this method only sets the
                // flag and never clears it.
                return;
            }

            this.refreshing[0] = true;

            // The button is disabled here, and nothing in this method enables it again.
            this.container.setEnabled(false);

            String text = this.quiet ? "" : "Atualizando...";
            UiUtils.setIconAndText(this.container, 9, text);

            this.statusView.setText("Atualizando jogos...");
            this.statusView.setVisibility(View.VISIBLE);

            int seriesId = this.ids[0];

            // This passes true where the first schedule load in DeferredAction passes false.
            contentManager.loadMatches(
                    seriesId,
                    true,
                    this.callback
            );

            return;
        }

        // =====================================================
        // FAVORITE MODE
        // =====================================================

        FavTeam favorite = this.repo.getFavorite();

        // The team reload runs only when there is a favourite and started[0] is false; otherwise
        // the catalog branch below runs.
        if (favorite != null && !this.started[0]) {

            this.busy[0] = true;

            // busy[0] is set before callbacks[0] runs, so that callback already sees the busy
            // state; both happen before the request starts.
            this.callbacks[0].run();

            // This uses the same M3uLineParser arguments as ResultLoader, but passes true instead
            // of false as the second parameter.
            contentManager.loadTeam(

                    favorite.id,

                    true,
                    new M3uLineParser(
                            this.dialog,
                            this.busy,
                            this.results,
                            this.activity,
                            this.repo,
                            this.filter,
                            this.refresher,
                            this.status
                    )
            );

            return;
        }

        // otherwise reload the team list
        // In favourites mode the team panel is redrawn when it arrives. The loading flag and the error text of this reload are not shown anywhere.

        contentManager.loadCatalog(

                true,
                new FocusLayoutListener(
                        this.dialog,
                        new boolean[1],
                        this.list,
                        this.filter,
                        this.callbacks,
                        new String[1],
                        5
                )
        );
    }
}
