/*
 * Handles clicks for several screens through one class. The mode value picks the branch and
 * decides the runtime types of holder and payload, so both casts must match the mode used by the
 * caller. List branches (0 and 8) work out the clicked position at click time, ask for a parental
 * PIN for locked entries, update the selection on the owning screen, refresh the old and new rows,
 * and start a new search. Other branches open items, dismiss dialogs and run callbacks, clear the
 * saved watch history, switch sections, apply a video transform, or switch channels.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.filter.PlayerOverlayMenus;
import app.iptv.AppPrefs;
import app.iptv.CatalogItem;
import app.iptv.ContentRepository;
import app.iptv.MediaInfo2;
import app.iptv.MediaTrack;
import app.iptv.DispatchTask;
import app.iptv.WatchEntry;
import app.player.PlayerHost;
import app.proxy.CallbackRunner;
import app.ui.UiUtils;
import shop.narutoonline.red.android.ChannelSwitchRunnable;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Click handler shared by several screens; {@code mode} selects the action and
 * how {@code holder} and {@code payload} are interpreted.
 */
public final class ItemClickListener implements View.OnClickListener {
    /**
     * Depending on mode, this is a ContentAdapter, Dialog, PlayerHost, PlayerOverlayMenus,
     * HomeLayout, ItemAdapter, PlayerOverlayView or TrackListAdapter.
     */
    public final Object holder;
    public final Object payload;
    public final int mode;

    public ItemClickListener(Object holder, Object payload, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
        case 0: {
            final RecyclerView.ViewHolder epVh = (EpisodeViewHolder) payload;
            // The position is read at click time. A value of -1, or one past the end, means the
            // row is no longer bound, so the click is ignored.
            final int listPos = epVh.getAbsoluteAdapterPosition();
            if (listPos == -1 || listPos >= ((ContentAdapter) holder).items.size()) return;
            MediaTrack ep = (MediaTrack) ((ContentAdapter) holder).items.get(listPos);
            if (ep.locked) {
                MainActivityEventListener navigator = ((ContentAdapter) holder).owner.navigator;
                if (navigator != null) {
                    // A locked category asks for the PIN with a deferred task and stops here,
                    // without selecting. When there is no navigator, the lock check is skipped.
                    DispatchTask action = new DispatchTask(navigator, ((ContentAdapter) holder).owner.filter, ep.title, 13);
                    navigator.activity.requestParentalPin(action);
                    return;
                }
            }
            ArrayList<Object> allItems = ((ContentAdapter) holder).items;
            // The previous selection is found before activeQuery is overwritten, so its row can be
            // redrawn as unselected.
            int prevSel = -1;
            for (int j = 0; j < allItems.size(); j++) {
                if (((MediaTrack) allItems.get(j)).title.equals(((ContentAdapter) holder).owner.activeQuery)) {
                    prevSel = j;
                    break;
                }
            }
            ((ContentAdapter) holder).owner.activeQuery = ep.title;
            ((ContentAdapter) holder).owner.selectedCategory = null;
            ((ContentAdapter) holder).owner.cancelPendingSearch();
            // Both rows are redrawn, but when the same row is clicked again it is notified only
            // once.
            if (prevSel >= 0) ((ContentAdapter) holder).notifyItemChanged(prevSel);
            if (listPos != prevSel) ((ContentAdapter) holder).notifyItemChanged(listPos);
            // When the layout is wide or there is no group list, the list stays visible. Otherwise
            // the group list is hidden and the focus links are recomputed.
            if (((ContentAdapter) holder).owner.wideLayout || ((ContentAdapter) holder).owner.groupList == null) {
                if (UiUtils.isTelevision(((ContentAdapter) holder).owner.getContext())) {
                    ((ContentAdapter) holder).owner.focusPending = false;
                    ((ContentAdapter) holder).owner.restoreFocus = true;
                }
            } else {
                ((ContentAdapter) holder).owner.groupList.setVisibility(View.GONE);
                ((ContentAdapter) holder).owner.updateFocusLinks();
                if (UiUtils.isTelevision(((ContentAdapter) holder).owner.getContext())) {
                    ((ContentAdapter) holder).owner.focusPending = true;
                }
            }
            ((ContentAdapter) holder).owner.submitSearch();
            // Focus jumps to the first result only in the wide layout on television devices.
            if (((ContentAdapter) holder).owner.wideLayout && UiUtils.isTelevision(((ContentAdapter) holder).owner.getContext())) {
                ((ContentAdapter) holder).owner.focusFirstItem();
            }
            return;
        }
        case 1: {
            ((ContentAdapter) holder).owner.hideKeyboard();
            // With no navigator, the click only hides the keyboard.
            MainActivityEventListener navigator = ((ContentAdapter) holder).owner.navigator;
            if (navigator == null) return;
            CatalogItem item = (CatalogItem) payload;
            MainActivity activity = navigator.activity;
            // Locked items ask for the PIN before opening.
            if (item.locked) {
                activity.requestParentalPin(new ChannelSwitchRunnable(activity, item, 3));
            } else {
                activity.openItem(item);
            }
            return;
        }
        case 2: {
            final Dialog dialog = (Dialog) holder;
            // The dialog is dismissed before the optional callback runs, so the callback sees it
            // closed.
            dialog.dismiss();
            if (((Runnable) payload) != null) {
                ((Runnable) payload).run();
            }
            return;
        }
        // Passing an empty list with null turns subtitles off before the dialog closes.
        case 3:
            ((MainActivityEventListener) ((PlayerHost) holder).listener).activity.playerView.setSubtitles(Collections.emptyList(), null);
            ((Dialog) payload).dismiss();
            return;
        case 4: {
            // History is kept per account. The key comes from the session's providerId and the
            // extra's username, or the empty string when there is no extra. Without a session,
            // nothing is cleared, but the refresh and the info dialog still happen.
            MediaInfo2 channelInfo = ((ContentRepository) ((PlayerOverlayMenus) holder).source).session;
            if (channelInfo != null) {
                AppPrefs store = ((ContentRepository) ((PlayerOverlayMenus) holder).source).store;
                String description = channelInfo.providerId;
                String link = ((channelInfo.extra != null) ? channelInfo.extra.username : "");
                String stateKey = store.localStateKey(description, link);
                AppPrefs lockedStore = ((ContentRepository) ((PlayerOverlayMenus) holder).source).store;
                // The snapshot, edit and save steps all hold the store's lock, so they do not
                // interleave with other code that synchronizes on the same store.
                synchronized (lockedStore) {
                    LinkedHashMap<String, WatchEntry> progress = lockedStore.snapshotPlayProgress(stateKey);
                    Iterator iterator = progress.entrySet().iterator();
                    // Favourite entries are kept with their progress reset, the rest are dropped.
                    while (iterator.hasNext()) {
                        WatchEntry entry = (WatchEntry) ((Map.Entry) iterator.next()).getValue();
                        if (entry.favorite) {
                            // Example: a favourite at 1200 of 3000 seconds stays in the map with
                            // position, duration and timestamp set to 0. A non-favourite entry is
                            // removed completely.
                            entry.positionSeconds = 0.0D;
                            entry.durationSeconds = 0.0D;
                            entry.updatedAt = 0L;
                        } else {
                            iterator.remove();
                        }
                    }
                    lockedStore.savePlayProgress(stateKey, progress);
                }
            }
            ((MainActivityEventListener) payload).updatePlayerView(true);
            ((PlayerOverlayMenus) holder).showInfoDialog("Histórico limpo", "Seu histórico de visualização desta conta foi limpo.");
            return;
        }
        case 5:
            ((Dialog) holder).dismiss();
            ((CallbackRunner) payload).run();
            return;
        case 6: {
            MainActivityEventListener callbacks = ((HomeLayout) holder).callbacks;
            if (callbacks == null) return;
            String section = (String) payload;
            MainActivity activity = callbacks.activity;
            // "live" opens the live screen. Any other section string is passed to openCatalog,
            // with an empty second argument in both cases.
            if ("live".equals(section)) {
                activity.openLive("");
            } else {
                MainActivity.openCatalog(activity, section, "");
            }
            return;
        }
        case 7: {
            MainActivityEventListener callbacks = ((HomeLayout) holder).callbacks;
            if (callbacks == null) return;
            CatalogItem item = (CatalogItem) payload;
            MainActivity activity = callbacks.activity;
            // Like mode 1, but the activity is reached through the home layout's callbacks.
            if (item.locked) {
                activity.requestParentalPin(new ChannelSwitchRunnable(activity, item, 3));
            } else {
                activity.openItem(item);
            }
            return;
        }
        case 8: {
            // Follows the same pattern as mode 0, for ItemAdapter category rows on the channel
            // guide screen.
            final RecyclerView.ViewHolder catVh = (CategoryHolder) payload;
            final int listPos = catVh.getAbsoluteAdapterPosition();
            if (listPos == -1 || listPos >= ((ItemAdapter) holder).items.size()) return;
            MediaTrack group = (MediaTrack) ((ItemAdapter) holder).items.get(listPos);
            if (group.locked) {
                MainActivityEventListener host = ((ItemAdapter) holder).screen.host;
                if (host != null) {
                    // A locked group asks for the PIN and returns without changing the selection.
                    CallbackRunner action = new CallbackRunner(host, group.title, 19);
                    host.activity.requestParentalPin(action);
                    return;
                }
            }
            int prevSel = ((ItemAdapter) holder).indexOfCategory(((ItemAdapter) holder).screen.selectedGroup);
            ((ItemAdapter) holder).screen.selectedGroup = group.title;
            ((ItemAdapter) holder).screen.pendingSearch = null;
            ((ItemAdapter) holder).screen.cancelPendingSearch();
            if (prevSel >= 0) ((ItemAdapter) holder).notifyItemChanged(prevSel);
            if (listPos != prevSel) ((ItemAdapter) holder).notifyItemChanged(listPos);
            // In the compact layout on television devices, the group list is scrolled after the
            // search. Otherwise the channel list is scrolled.
            if (((ItemAdapter) holder).screen.compactLayout && UiUtils.isTelevision(((ItemAdapter) holder).screen.getContext())) {
                ((ItemAdapter) holder).screen.scrollChannelsPending = false;
                ((ItemAdapter) holder).screen.scrollGroupsPending = true;
            } else {
                ((ItemAdapter) holder).screen.scrollGroupsPending = false;
                ((ItemAdapter) holder).screen.scrollChannelsPending = true;
            }
            // applyCompactDrawer is called with false only when the layout is not compact.
            if (!((ItemAdapter) holder).screen.compactLayout) {
                ChannelGuideView.applyCompactDrawer(((ItemAdapter) holder).screen, false);
            }
            ((ItemAdapter) holder).screen.submitSearch();
            // This uses the same compact-and-television condition as the scroll flags above.
            if (((ItemAdapter) holder).screen.compactLayout && UiUtils.isTelevision(((ItemAdapter) holder).screen.getContext())) {
                ((ItemAdapter) holder).screen.focusGroupItem();
            }
            return;
        }
        case 9: {
            ((ItemAdapter) holder).screen.hideKeyboard();
            MainActivityEventListener host = ((ItemAdapter) holder).screen.host;
            if (host == null) return;
            // Unlike mode 1, this previews the channel instead of opening it, and there is no PIN
            // check here.
            host.activity.previewChannel((CatalogItem) payload);
            return;
        }
        case 10: {
            PlayerOverlayView overlay = (PlayerOverlayView) holder;
            // The current zoom and offset are passed on unchanged, so only the transform name in
            // the payload changes.
            float zoomX = overlay.zoomX;
            float zoomY = overlay.zoomY;
            int offset = overlay.offsetDp;
            ((PlayerOverlayView) holder).applyVideoTransform((String) payload, zoomX, zoomY, offset);
            return;
        }
        default: {
            final TrackListAdapter adapter = (TrackListAdapter) holder;
            // The channel list is hidden before the switch starts.
            adapter.player.setChannelListVisible(false);
            MainActivityEventListener host = ((TrackListAdapter) holder).player.host;
            host.activity.switchChannel((CatalogItem) payload, false);
            return;
        }
        }
    }
}
