/*
 * The eight Object fields hold different things in each mode and are cast back on use, so a field
 * must only be read in the mode whose constructor set it. In mode 0, run bumps the load counter,
 * empties the list and submits this object as both task and callback. The client then calls call,
 * and onSuccess or onError report back, each checking that the dialog is still open. Mode 1 uses
 * only run, which recounts from the shared matches and filter each time and loads nothing.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.filter.PlayerOverlayMenus;
import app.iptv.ContentRepository;
import app.iptv.LoadCallback;
import app.iptv.LoadException;
import app.iptv.MatchInfo;
import app.iptv.SeriesGroup;
import app.iptv.TeamStore;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;

/**
 * Runnable with two roles, fixed by the constructor.
 *
 * Mode 0 loads the categories of the "Categorias" settings tab for the selected type. The catalog
 * is read in the background (this object is also the Callable and the LoadCallback), then the
 * shared list is refilled in place and the adapter refreshed. loadState[0] counts the loads, so a
 * result overtaken by a newer load is dropped.
 *
 * Mode 1 refreshes the filter chips of the "Jogos do Dia" dialog: each league chip shows its match
 * count, the chip of the current filter is highlighted, and the status badge tells how the day
 * stands. The favourite chip keeps its label, without a count.
 */
public final class ChannelRepoRef implements Runnable, Callable, LoadCallback {
    public final int mode;
    public final PlayerOverlayMenus host;
    /**
     * What each field holds depends on mode; the two constructors show which argument goes where.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;
    public final Object seventh;
    public final Object eighth;

    public ChannelRepoRef(PlayerOverlayMenus host, int[] loadState, String[] type, ArrayList categories, CategoryAdapter adapter,
            TextView loadingLabel, Dialog dialog, String[] playlistName, boolean[] unlocked) {
        this.mode = 0;
        this.host = host;
        this.first = loadState;
        this.second = type;
        this.third = categories;
        this.fourth = adapter;
        this.fifth = loadingLabel;
        this.sixth = dialog;
        this.seventh = playlistName;
        this.eighth = unlocked;
    }

    public ChannelRepoRef(PlayerOverlayMenus host, TeamStore teamStore, String[][] categories, ArrayList matches, String[] filter,
            SeriesGroup[] teamSchedule, TextView statusBadge, ArrayList chips, boolean[] agendaLoaded) {
        this.mode = 1;
        this.host = host;
        this.first = teamStore;
        this.second = categories;
        this.third = matches;
        this.fourth = filter;
        this.fifth = teamSchedule;
        this.sixth = statusBadge;
        this.seventh = chips;
        this.eighth = agendaLoaded;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            int[] loadState = (int[]) first;
            // call reads the counter when it starts, so a result is kept only if no run came after
            // it. Example: the first run sets 1 and its call captures 1; a second run sets 2, so
            // the reply carrying 1 fails the check in onSuccess.
            loadState[0]++;
            ArrayList categories = (ArrayList) third;
            // Emptied and refreshed at once, so the previous type's rows vanish while the new load
            // runs.
            categories.clear();
            ((CategoryAdapter) fourth).notifyDataSetChanged();
            TextView loadingLabel = (TextView) fifth;
            loadingLabel.setText("Carregando categorias...");
            loadingLabel.setVisibility(View.VISIBLE);
            ContentRepository repository = (ContentRepository) host.source;
            // This object is passed as both the task to run and the callback for its result.
            repository.client.submitTask(this, this);
            return;
        }
        // Mode 1 from here. Chips and categories are matched by index and the loop stops at the
        // shorter list, so extra chips or categories are left untouched.
        MainActivity activity = (MainActivity) host.host;
        String[][] categories = (String[][]) second;
        ArrayList matches = (ArrayList) third;
        String[] filter = (String[]) fourth;
        ArrayList chips = (ArrayList) seventh;
        for (int index = 0; index < categories.length && index < chips.size(); index++) {
            LinearLayout chip = (LinearLayout) chips.get(index);
            String key = categories[index][0];
            // The favourite chip keeps whatever label it has; only its highlight is updated below.
            if (!"fav".equals(key)) {
                int count = 0;
                for (int matchIndex = 0; matchIndex < matches.size(); matchIndex++) {
                    if (PlayerOverlayMenus.matchesCategory((MatchInfo) matches.get(matchIndex), key)) {
                        count++;
                    }
                }
                // Example: categories[index] of {"a", "Liga"} with 3 matching matches gives the
                // label "Liga (3)".
                UiUtils.setIconAndText(chip, 0, categories[index][1] + " (" + count + ")");
            }
            // Every chip is restyled each time, so when the filter changes the highlight moves and
            // the old chip is reset.
            chip.setBackground(UiUtils.createButtonBackground(activity, key.equals(filter[0])));
        }
        TextView statusBadge = (TextView) sixth;
        String status;
        if ("fav".equals(filter[0])) {
            // The favourite view tells about the chosen team's schedule.
            SeriesGroup schedule = ((SeriesGroup[]) fifth)[0];
            // Having no favourite team wins over any loaded schedule.
            if (((TeamStore) first).getFavorite() == null) {
                status = "Escolha seu time";
            } else if (schedule == null) {
                status = "Carregando...";
            } else {
                // Counts the schedule's episodes plus first when it is set. Example: 4 episodes
                // and a non-null first give "5 jogos".
                status = (schedule.episodes.size() + (schedule.first != null ? 1 : 0)) + " jogos";
            }
        } else if (!((boolean[]) eighth)[0]) {
            // agendaLoaded[0] is still false, so the badge waits instead of showing a count of
            // zero.
            status = "Carregando...";
        } else {
            int live = 0;
            for (int matchIndex = 0; matchIndex < matches.size(); matchIndex++) {
                MatchInfo match = (MatchInfo) matches.get(matchIndex);
                // A match is live when its state is "in" in any letter case, or when its live flag
                // is set. Example: 2 live of 10 gives "2 ao vivo"; none live gives "10 jogos".
                if ("in".equalsIgnoreCase(match.state) || match.live) {
                    live++;
                }
            }
            status = live > 0 ? live + " ao vivo" : matches.size() + " jogos";
        }
        statusBadge.setText(status);
    }

    /**
     * Mode 0 only, on the client's background thread. Returns the load number it answers and the
     * categories of the type selected when it starts.
     */
    @Override
    public final Object call() throws LoadException {
        // Both holders are read when call runs, not when the task was submitted.
        int load = ((int[]) first)[0];
        String type = ((String[]) second)[0];
        ContentRepository repository = (ContentRepository) host.source;
        // The items are copied into a new list, so onSuccess can clear and refill the shared list
        // without touching the list returned by the repository. A failed fetch surfaces as
        // LoadException.
        return new Object[]{Integer.valueOf(load), new ArrayList(repository.fetchCatalog(type).items)};
    }

    @Override
    public final void onSuccess(Object result) {
        Object[] loaded = (Object[]) result;
        // A newer load, or a closed dialog, makes this result stale.
        if (((Integer) loaded[0]).intValue() != ((int[]) first)[0] || !((Dialog) sixth).isShowing()) {
            return;
        }
        ArrayList categories = (ArrayList) third;
        // Refilled in place, because the adapter holds this same list object.
        categories.clear();
        categories.addAll((ArrayList) loaded[1]);
        ((CategoryAdapter) fourth).notifyDataSetChanged();
        TextView loadingLabel = (TextView) fifth;
        // On an empty result the label stays visible and shows a message, instead of being hidden.
        if (categories.isEmpty()) {
            loadingLabel.setText("Nenhuma categoria encontrada.");
        } else {
            loadingLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onError(LoadException error) {
        // Only a closed dialog drops an error; there is no load-number check here, and the message
        // replaces the loading text.
        if (!((Dialog) sixth).isShowing()) {
            return;
        }
        ((TextView) fifth).setText(error.getMessage());
    }
}
