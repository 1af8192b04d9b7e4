/*
 * Runs one of four small jobs chosen by kind, with state, source and the int generation read
 * differently for each. Kind 0 re-reads the provider's M3U playlist against the cached live index:
 * M3uUpdateParser edits matching cached items in place, then, under the repository lock and only
 * for the current generation, groups whose channels are all adult are marked and a UiTask
 * reloading the live screen is posted if anything changed. Kind 1 focuses a dialog's list row,
 * kind 2 forwards a media route to the cast component, and any other kind starts a cast request
 * whose result reaches an EventBuilder.
 */
package app.iptv;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import androidx.mediarouter.media.MediaRouter;

import app.api.ServiceApi;
import app.events.EventBuilder;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;

import com.google.android.gms.internal.cast.Y0_2;
import com.google.android.gms.internal.cast.s3;
import com.google.android.gms.internal.cast.z0;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.Iterator;

/**
 * Multiplexed {@link Runnable}; {@code kind} selects the task:
 *
 * <ul>
 * <li>0: refreshes the live channel index from the provider's M3U playlist
 * <li>1: focuses a list item while a dialog is showing
 * <li>2: passes a route to the cast component
 * <li>other: starts a cast request with a timeout and a follow-up listener
 * </ul>
 */
public final class PlaylistLoadTask2 implements Runnable {
    public final int kind;
    public final Object state;
    public final Object source;
    public final int generation;

    /**
     * generation also serves as the adapter position for kind 1 and as the value passed with the
     * route for kind 2.
     */
    public PlaylistLoadTask2(int generation, int kind, Object state, Object payload) {
        this.kind = kind;
        this.state = state;
        this.source = payload;
        this.generation = generation;
    }

    /**
     * Every exit, including a missing cache and any exception, passes through the finally block,
     * which clears catalogLoading.
     */
    private final void loadChannels() {
        ContentRepository repository = (ContentRepository) state;
        try {
            MediaInfo2 session = (MediaInfo2) source;
            PanelConfig info = session.extra;
            CategoryIndex cached;
            synchronized (repository) {
                // The lock is held only to read the cache entry; the slow playlist download below
                // runs without it.
                cached = (CategoryIndex) repository.catalogCache.get("live");
            }
            if (cached == null) return;
            // Maps each item id to the cached instance, so the parser can find channels by the
            // stream id in each URL.
            HashMap itemsByKey = new HashMap(cached.extras.size());
            Iterator it = cached.extras.iterator();
            while (it.hasNext()) {
                CatalogItem item = (CatalogItem) it.next();
                itemsByKey.put(item.id, item);
            }
            // String.valueOf turns a null base URL into "null" instead of throwing; the
            // credentials are URL-encoded before they enter the query.
            String url = new StringBuilder(String.valueOf(info.url))
                    .append("/get.php?username=")
                    .append(ApiClient.urlEncode(info.username))
                    .append("&password=")
                    .append(ApiClient.urlEncode(info.password))
                    .append("&type=m3u_plus&output=ts")
                    .toString();
            String[] currentTvgId = { "" };
            String[] currentRawName = { "" };
            boolean[] headerSeen = { false };
            boolean[] anyMatched = { false };
            // The parser changes the cached CatalogItem objects themselves, since the map holds
            // those same instances, and records group or adult-flag changes in anyMatched.
            repository.client.streamM3u(url, 60000, new M3uUpdateParser(this,
                    generation, headerSeen, currentTvgId,
                    currentRawName, itemsByKey, anyMatched));
            synchronized (repository) {
                // A superseded load commits nothing: refreshPending and the group flags change only for
                // the current generation.
                if (generation == repository.generation) {
                    // Set for the current generation whether or not any channel changed.
                    repository.refreshPending = true;
                    HashMap totals = new HashMap();
                    HashMap adultCounts = new HashMap();
                    // The first pass counts channels, and flagged-or-locked channels, per
                    // categoryId, with null ids counted under "".
                    Iterator channels = cached.extras.iterator();
                    while (channels.hasNext()) {
                        CatalogItem item = (CatalogItem) channels.next();
                        String key = item.categoryId;
                        if (key == null) {
                            key = "";
                        }
                        totals.put(key, (totals.containsKey(key) ? ((Integer) totals.get(key)).intValue() : 0) + 1);
                        if (item.flagged || item.locked) {
                            adultCounts.put(key, (adultCounts.containsKey(key) ? ((Integer) adultCounts.get(key)).intValue() : 0) + 1);
                        }
                    }
                    Iterator groups = cached.items.iterator();
                    while (groups.hasNext()) {
                        MediaTrack group = (MediaTrack) groups.next();
                        int total = totals.containsKey(group.title) ? ((Integer) totals.get(group.title)).intValue() : 0;
                        int adult = adultCounts.containsKey(group.title) ? ((Integer) adultCounts.get(group.title)).intValue() : 0;
                        // A group is flagged adult once all of its channels are.
                        if (total > 0 && adult == total && !group.selected) {
                            // Example: a group of 3 channels, all flagged, becomes selected; with
                            // 2 of 3 flagged it keeps its state. This pass only ever sets
                            // selected, never clears it, and marks the refresh as needed.
                            group.selected = true;
                            anyMatched[0] = true;
                        }
                    }
                }
            }
            // The UI reload carries this generation, and UiTask drops it if a newer load has begun
            // by the time it runs.
            if (anyMatched[0]) {
                repository.client.runOnMain(new UiTask(generation, 0, this));
            }
        } catch (Exception ignored) {
        } finally {
            synchronized (repository) {
                // Only the current generation clears the flag, so a superseded load cannot mark a
                // newer, still running load as finished.
                if (generation == repository.generation) repository.catalogLoading = false;
            }
        }
    }

    /**
     * Passes the route from source and the int field to the cast component while holding that
     * component's lock object.
     */
    private final void commitToCast() {
        MediaRouter.RouteInfo expanded = (MediaRouter.RouteInfo) source;
        com.google.android.gms.internal.cast.C h = (com.google.android.gms.internal.cast.C) state;
        synchronized (h.f) {
            h.u0(expanded, generation);
        }
    }

    /**
     * Does nothing when the helper is null; otherwise it ties both result listeners and the
     * delayed runnable to one TaskCompletionSource, and hands the completion's task to the
     * EventBuilder after the lock is released.
     */
    private void requestCastUpdate() {
        z0 activity = (z0) state;
        Y0_2 call = (Y0_2) source;
        com.google.android.gms.internal.cast.J_2 helper = activity.h;
        if (helper != null) {
            Task tokenTask;
            synchronized (helper) {
                TaskCompletionSource completion = new TaskCompletionSource();
                ServiceApi api = helper.a;
                TaskApiCall.Builder builder = TaskApiCall.builder();
                builder.run(new s3(3, api));
                builder.setMethodKey(4501);
                Task task = api.execute(0, builder.build());
                task.addOnSuccessListener(new com.google.android.gms.internal.cast.H_2(completion));
                com.google.android.gms.internal.cast.H_2 listener = new com.google.android.gms.internal.cast.H_2(completion);
                Executor executor = TaskExecutors.MAIN_THREAD;
                // The failure listener runs on the main thread.
                task.addOnFailureListener(executor, (OnFailureListener) listener);
                com.google.android.gms.internal.cast.I_2 runnable = new com.google.android.gms.internal.cast.I_2(0, completion);
                // Multiplying by a long literal keeps the product from overflowing int.
                long delayMs = helper.b * 1000L;
                helper.c.postDelayed(runnable, delayMs);
                tokenTask = completion.getTask();
            }
            tokenTask.addOnCompleteListener(new EventBuilder(generation, 6, activity, call));
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: loadChannels(); break;
            case 1: {
                // Kind 1 does nothing once the dialog is gone, or when the row at that position
                // has no bound view holder, for example while it is scrolled off screen.
                if (!((Dialog) state).isShowing()) return;
                RecyclerView rv = (RecyclerView) source;
                RecyclerView.ViewHolder holder =
                        rv.findViewHolderForAdapterPosition(generation);
                if (holder == null || holder.itemView == null) return;
                holder.itemView.requestFocus();
                break;
            }
            case 2: commitToCast(); break;
            default: requestCastUpdate(); break;
        }
    }

    /**
     * Shortcut for kind 0; its argument order differs from the general constructor.
     */
    public PlaylistLoadTask2(ContentRepository state, int generation, MediaInfo2 session) {
        this.kind = 0;
        this.state = state;
        this.generation = generation;
        this.source = session;
    }
}
