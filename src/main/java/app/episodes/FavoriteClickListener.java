/*
 * Click handler for a two-way filter choice. Its single-element arrays are mutable cells shared
 * with the code that built the listener. It records the chosen value in the first cell. For the
 * "fav" value it decides whether to run an empty-state callback, another callback or neither, and
 * always ends with the finish refresh. For any other value it either runs a three-step sequence or
 * just refreshes.
 */
package app.episodes;

import android.view.View;

import java.util.ArrayList;

import app.iptv.SeriesGroup;
import app.iptv.TeamStore;

public final class FavoriteClickListener implements View.OnClickListener {
    public final String[] selectionOut;
    public final String[] values;
    public final TeamStore group;
    public final boolean[] handled;
    public final ArrayList pending;
    public final Runnable[] onEmpty;
    public final SeriesGroup[] current;
    public final boolean[] busy;
    public final Runnable[] onBusy;
    public final ListRefresher finish;
    public final ArrayList queue;
    public final boolean[] locked;
    public final ChannelRepoRef prepare;
    public final FocusUpdater commit;
    public final Runnable[] onIdle;

    public FavoriteClickListener(String[] selectionOut, String[] values, TeamStore group, boolean[] handled, ArrayList pending, Runnable[] onEmpty, SeriesGroup[] current,
            boolean[] busy, Runnable[] onBusy, ListRefresher finish, ArrayList queue, boolean[] locked,
            ChannelRepoRef prepare, FocusUpdater commit, Runnable[] onIdle) {
        this.selectionOut = selectionOut;
        this.values = values;
        this.group = group;
        this.handled = handled;
        this.pending = pending;
        this.onEmpty = onEmpty;
        this.current = current;
        this.busy = busy;
        this.onBusy = onBusy;
        this.finish = finish;
        this.queue = queue;
        this.locked = locked;
        this.prepare = prepare;
        this.commit = commit;
        this.onIdle = onIdle;
    }

    @Override
    public final void onClick(View view) {
        String[] out = selectionOut;
        // The selection is written before branching, so every callback sees the new value.
        out[0] = values[0];
        if ("fav".equals(values[0])) {
            // With no favorite set, the handled flag is raised, and onEmpty runs only when nothing
            // is pending.
            if (group.getFavorite() == null) {
                handled[0] = true;
                if (pending.isEmpty()) onEmpty[0].run();
            } else if (current[0] == null && !busy[0]) {
                onBusy[0].run();
            }
            finish.run();
        } else {
            // The prepare, commit, onIdle sequence runs only when the queue is empty and not
            // locked. Otherwise the list is only refreshed.
            if (queue.isEmpty() && !locked[0]) {
                prepare.run();
                commit.run();
                onIdle[0].run();
            } else {
                finish.run();
            }
        }
    }
}
