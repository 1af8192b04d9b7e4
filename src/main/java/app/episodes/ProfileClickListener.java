/*
 * Click handler for the favourite team picker: mode 0 stores a chosen team as the favourite, and
 * mode 1 clears the favourite. Both modes then reset shared one-slot arrays (a flag, the cached
 * results and the filter), tell the activity about the new favourite, redraw through the refresher
 * and run a follow-up callback. The item and extra fields change type with the constructor: a
 * FavTeam and a TeamInfo in mode 0, the team list and a fallback callback array in mode 1.
 */
package app.episodes;

import android.view.View;

import java.util.ArrayList;

import app.iptv.SeriesGroup;
import app.iptv.TeamInfo;
import app.iptv.TeamStore;
import app.teams.FavTeam;

import shop.narutoonline.red.android.MainActivityEventListener;

public final class ProfileClickListener implements View.OnClickListener {
    public final int mode;
    public final Object item;
    public final TeamStore repo;
    public final Object extra;
    public final boolean[] flags;
    public final SeriesGroup[] results;
    public final String[] filter;
    public final MainActivityEventListener activity;
    public final ChannelRepoRef refresher;
    public final Runnable[] callbacks;

    public ProfileClickListener(FavTeam favTeam, TeamStore repo, TeamInfo teamInfo, boolean[] flags, SeriesGroup[] results, String[] filter, MainActivityEventListener activity, ChannelRepoRef refresher, Runnable[] callbacks) {
        this.mode = 0;
        this.item = favTeam;
        this.repo = repo;
        this.extra = teamInfo;
        this.flags = flags;
        this.results = results;
        this.filter = filter;
        this.activity = activity;
        this.refresher = refresher;
        this.callbacks = callbacks;
    }

    public ProfileClickListener(TeamStore repo, SeriesGroup[] results, boolean[] flags, String[] filter, MainActivityEventListener activity, ChannelRepoRef refresher, ArrayList teams, Runnable[] callbacks, Runnable[] fallbacks) {
        this.mode = 1;
        this.repo = repo;
        this.results = results;
        this.flags = flags;
        this.filter = filter;
        this.activity = activity;
        this.refresher = refresher;
        this.item = teams;
        this.callbacks = callbacks;
        this.extra = fallbacks;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                FavTeam favTeam = (FavTeam) this.item;
                // The notify30 setting of the previous favourite carries over to the new one; with
                // no previous favourite it is false.
                boolean notifications = favTeam != null && favTeam.notify30;
                TeamStore teamStore = this.repo;
                TeamInfo teamInfo = (TeamInfo) this.extra;
                // Clearing or replacing happens while holding the store's monitor. A name that is
                // blank after trimming clears the favourite; name itself must not be null.
                synchronized (teamStore) {
                    if (teamInfo.name.trim().isEmpty()) {
                        teamStore.clear();
                    } else {
                        FavTeam favorite = new FavTeam();
                        favorite.name = teamInfo.name.trim();
                        String str = teamInfo.shortName;
                        // Each optional field is trimmed, and null is stored as an empty string.
                        favorite.shortName = str == null ? "" : str.trim();
                        str = teamInfo.logo;
                        favorite.logo = str == null ? "" : str.trim();
                        str = teamInfo.division;
                        favorite.division = str == null ? "" : str.trim();
                        str = teamInfo.abbr;
                        favorite.abbr = str == null ? "" : str.trim();
                        // The store keeps a favourite only with its team id.
                        str = teamInfo.id;
                        favorite.id = str == null ? "" : str.trim();
                        favorite.notify30 = notifications;
                        teamStore.setFavorite(favorite);
                    }
                }
                this.flags[0] = false;
                this.results[0] = null;
                this.filter[0] = "action:notify";
                // The favourite is read back from the store rather than taken from the new object,
                // so after a clear the activity is given null.
                FavTeam current = this.repo.getFavorite();
                this.activity.onSubtitleSelected(current, null);
                this.refresher.run();
                this.callbacks[0].run();
                return;
            }
            default:
                this.repo.clear();
                this.results[0] = null;
                // Unlike mode 0, this sets the flag to true and resets the filter to show all.
                this.flags[0] = true;
                this.filter[0] = "filter:all";
                this.activity.onSubtitleSelected(null, null);
                this.refresher.run();
                // After the clear, callbacks[0] runs when the team list is empty; otherwise the
                // first fallback callback runs.
                if (((ArrayList) this.item).isEmpty()) {
                    this.callbacks[0].run();
                } else {
                    ((Runnable[]) this.extra)[0].run();
                }
                return;
        }
    }
}
