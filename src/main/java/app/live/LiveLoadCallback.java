/*
 * Holds the parameters of one live list request and applies its reply to the activity and its
 * ChannelGuideView. isStale guards both outcomes. onSuccess refills the group and channel
 * adapters, shows the empty or loaded state, reselects the playing channel and runs at most one
 * pending scroll. onError empties the channel list and shows the message with a retry button. Both
 * end with updateFocusLinks, after every visibility change.
 */
package app.live;

import android.view.View;

import java.util.Collections;
import java.util.List;

import app.episodes.ChannelGuideView;
import app.episodes.ItemAdapter;
import app.iptv.CatalogItem;
import app.iptv.ListPage;
import app.iptv.LoadCallback;
import app.iptv.LoadException;
import app.iptv.MediaTrack;
import shop.narutoonline.red.android.MainActivity;

/**
 * The live section (SectionLoadTask "live") for the guide: ListPage.items are the groups and
 * ListPage.extras the channels. Only the reply to the latest load (liveRequestId) is shown. A
 * silent reload keeps the list on screen when it fails.
 */
public final class LiveLoadCallback implements LoadCallback {
    public final MainActivity activity;
    public final int requestId;
    public final String group;
    public final String search;
    public final String sort;
    /**
     * silent holds back the error display and the automatic channel scroll, but a successful
     * silent reply still redraws both lists.
     */
    public final boolean silent;

    public LiveLoadCallback(MainActivity activity, int requestId, String group, String search, String sort, boolean silent) {
        this.activity = activity;
        this.requestId = requestId;
        this.group = group;
        this.search = search;
        this.sort = sort;
        this.silent = silent;
    }

    public final boolean isStale() {
        // A finishing or destroyed activity is treated like a newer request, so no view is touched
        // once the activity is going away.
        return requestId != activity.liveRequestId || activity.isFinishing() || activity.isDestroyed();
    }

    @Override
    public final void onSuccess(Object result) {
        if (isStale()) {
            return;
        }
        ListPage page = (ListPage) result;
        // A null extras becomes an empty list, so the isEmpty check and the adapters below never
        // see null.
        List channels = page.extras != null ? page.extras : Collections.emptyList();
        // Zapping and typed numbers work on the list as shown.
        activity.liveChannels = channels;
        ChannelGuideView guide = activity.liveView;
        if (guide == null) {
            return;
        }
        // The group adapter keeps one change key per group, index for index.
        ItemAdapter groups = guide.groupAdapter;
        groups.items.clear();
        groups.itemKeys.clear();
        for (int index = 0; index < page.items.size(); index++) {
            MediaTrack groupItem = (MediaTrack) page.items.get(index);
            groups.items.add(groupItem);
            groups.itemKeys.add(ItemAdapter.categoryKey(groupItem));
        }
        groups.notifyDataSetChanged();
        guide.channelAdapter.setStreams(channels);
        boolean hasSearch = search != null && !search.trim().isEmpty();
        // "Ver todos" is offered while a search inside a group has hits in other groups, and to
        // bring a parked group back.
        guide.showAllContainer.setVisibility(hasSearch && (page.total > 0 || guide.pendingSearch != null) ? View.VISIBLE : View.GONE);
        // When the list is empty, the message depends on the search. Clear-search appears only
        // when there is a search to clear, and retry stays hidden because the load itself worked.
        if (channels.isEmpty()) {
            guide.loadingText.setText(hasSearch ? "Nenhum canal encontrado para \u201c" + search.trim() + "\u201d." : "Nenhum canal nesta lista.");
            guide.retryButton.setVisibility(View.GONE);
            guide.clearSearchButton.setVisibility(hasSearch ? View.VISIBLE : View.GONE);
            guide.loadingContainer.setVisibility(View.VISIBLE);
        } else {
            guide.loadingContainer.setVisibility(View.GONE);
        }
        CatalogItem current = activity.currentChannel;
        String currentId = current != null ? current.id : "";
        guide.selectChannel(currentId);
        // A pending scroll is carried out once, now that the rows it looks for exist. The first
        // load after a reset goes to the playing channel, or the top.
        if (guide.scrollGroupsPending) {
            guide.scrollGroupsPending = false;
            guide.focusGroupItem();
        } else if (!silent && (guide.scrollChannelsPending || guide.searchResetPending || !guide.initialScrollDone)) {
            guide.scrollChannelsPending = false;
            guide.initialScrollDone = true;
            guide.scrollToChannel(currentId);
        }
        // Cleared on every successful reply, whichever scroll branch ran, so one search reset
        // causes at most one scroll.
        guide.searchResetPending = false;
        guide.updateFocusLinks();
    }

    @Override
    public final void onError(LoadException error) {
        if (isStale() || silent) {
            return;
        }
        ChannelGuideView guide = activity.liveView;
        if (guide == null) {
            return;
        }
        // Unlike onSuccess, this path checks the guide first and leaves liveChannels unchanged
        // when there is no guide view.
        activity.liveChannels = Collections.emptyList();
        guide.channelAdapter.setStreams(Collections.emptyList());
        guide.loadingText.setText(error.getMessage());
        guide.clearSearchButton.setVisibility(View.GONE);
        guide.retryButton.setVisibility(View.VISIBLE);
        guide.loadingContainer.setVisibility(View.VISIBLE);
        guide.updateFocusLinks();
    }
}
