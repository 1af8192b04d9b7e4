/*
 * Handles clicks on the channel guide's buttons. The action code picks a case, and most cases read
 * or change the shared ChannelGuideView state, such as selectedGroup, pendingSearch and the search
 * field, before asking it to redraw or search again. Cases that reach the activity go through
 * guideView.host and do nothing when it is null. Cases that change the search call
 * cancelPendingSearch first, so a delayed search can't run after the state they set.
 */
package app.episodes;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import app.iptv.CatalogItem;
import app.iptv.StreamInfo;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class PanelClickListener implements View.OnClickListener {

    /**
     * Codes 0 to 13 select a case; any other value opens the sort menu.
     */
    public final int action;

    public final ChannelGuideView guideView;

    public PanelClickListener(ChannelGuideView channelGuideView, int action) {
        this.action = action;
        this.guideView = channelGuideView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ChannelGuideView channelGuideView = this.guideView;
        switch (this.action) {
            case 0: {
                View groupRecycler = channelGuideView.groupRecycler;
                if (groupRecycler != null) {
                    // The flag is true when the group list isn't VISIBLE and false when it is, so
                    // it follows the list's current visibility.
                    ChannelGuideView.applyCompactDrawer(channelGuideView, groupRecycler.getVisibility() != View.VISIBLE);
                    return;
                }
                return;
            }
            case 1: {
                MainActivityEventListener listener = channelGuideView.host;
                if (listener != null) {
                    listener.activity.showMatchSchedule(false);
                    return;
                }
                return;
            }
            case 2:
                channelGuideView.cancelPendingSearch();
                // Acts as a toggle: with selectedGroup "X" and pendingSearch null, a click stashes
                // "X" and clears selectedGroup; a second click, with selectedGroup still empty,
                // restores "X" and clears the stash. If a group was picked in between, that new
                // group is stashed instead.
                if (channelGuideView.pendingSearch != null && channelGuideView.selectedGroup.isEmpty()) {
                    channelGuideView.selectedGroup = channelGuideView.pendingSearch;
                    channelGuideView.pendingSearch = null;
                } else {
                    channelGuideView.pendingSearch = channelGuideView.selectedGroup;
                    channelGuideView.selectedGroup = "";
                }
                channelGuideView.initialScrollDone = true;
                channelGuideView.groupAdapter.notifyDataSetChanged();
                channelGuideView.submitSearch();
                return;
            case 3: {
                // Same as code 4, but only when the guide has a current channel; both return to
                // the player only if the activity has a channel and a live stream.
                if (channelGuideView.currentChannel != null) {
                    MainActivityEventListener listener = channelGuideView.host;
                    if (listener != null) {
                        MainActivity activity = listener.activity;
                        if (activity.currentChannel != null) {
                            StreamInfo streamInfo = activity.currentStream;
                            if (streamInfo != null && streamInfo.isLive) {
                                activity.returnToPlayer(true);
                            }
                        }
                    }
                    return;
                }
                return;
            }
            case 4: {
                MainActivityEventListener listener = channelGuideView.host;
                if (listener != null) {
                    MainActivity activity = listener.activity;
                    if (activity.currentChannel != null) {
                        StreamInfo streamInfo = activity.currentStream;
                        if (streamInfo != null && streamInfo.isLive) {
                            activity.returnToPlayer(true);
                        }
                    }
                }
                return;
            }
            case 5: {
                MainActivityEventListener listener = channelGuideView.host;
                if (listener != null) {
                    listener.activity.togglePlayPause();
                    return;
                }
                return;
            }
            case 6: {
                MainActivityEventListener listener = channelGuideView.host;
                if (listener != null) {
                    listener.updateWatchlistState();
                    return;
                }
                return;
            }
            case 7: {
                CatalogItem catalogItem = channelGuideView.currentChannel;
                if (catalogItem == null) {
                    return;
                }
                MainActivityEventListener listener = channelGuideView.host;
                if (listener != null) {
                    MainActivity activity = listener.activity;
                    // Opens the full guide for the current channel, with the activity's event
                    // listener using code 14 as the callback.
                    activity.menus.showFullGuide(catalogItem, new MainActivityEventListener(activity, 14));
                    return;
                }
                return;
            }
            case 8: {
                MainActivityEventListener listener = channelGuideView.host;
                if (listener == null) {
                    return;
                }
                MainActivity activity = listener.activity;
                activity.menus.showPlaybackSettings(activity.videoPlayer, activity.currentStream, new MainActivityEventListener(activity, 15));
                return;
            }
            case 9: {
                MainActivityEventListener listener = channelGuideView.host;
                if (listener != null) {
                    MainActivity activity = listener.activity;
                    // Reloads with the activity's current group, search and sort, so the list
                    // refreshes without changing its filters.
                    activity.loadLiveChannels(activity.liveGroup, activity.liveSearch, activity.liveSort, true, false);
                    return;
                }
                return;
            }
            case 10:
                channelGuideView.cancelPendingSearch();
                // The flag is true only while the field is cleared, so code that reads it can tell
                // this change from typing.
                channelGuideView.ignoreSearchChange = true;
                channelGuideView.searchEditText.setText("");
                channelGuideView.ignoreSearchChange = false;
                channelGuideView.pendingSearch = null;
                // Clears both the selected group and the stashed one, so the swap in code 2 has
                // nothing left to restore.
                channelGuideView.selectedGroup = "";
                channelGuideView.groupAdapter.notifyDataSetChanged();
                channelGuideView.hideKeyboard();
                channelGuideView.submitSearch();
                return;
            case 11: {
                channelGuideView.hideKeyboard();
                MainActivityEventListener listener = channelGuideView.host;
                if (listener != null) {
                    MainActivity activity = listener.activity;
                    // Playback stops before onAccountLoaded runs again with the stored session.
                    activity.stopPlayback();
                    activity.onAccountLoaded(activity.contentManager.session);
                    return;
                }
                return;
            }
            case 12: {
                // Focusability is turned on first, because requestFocus does nothing on a view
                // that can't take focus; codes 12 and 13 do the same thing.
                channelGuideView.searchEditText.setFocusable(true);
                channelGuideView.searchEditText.setFocusableInTouchMode(true);
                channelGuideView.searchEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) channelGuideView.getContext().getSystemService("input_method");
                if (imm != null) {
                    imm.showSoftInput(channelGuideView.searchEditText, 0);
                    return;
                }
                return;
            }
            case 13: {
                channelGuideView.searchEditText.setFocusable(true);
                channelGuideView.searchEditText.setFocusableInTouchMode(true);
                channelGuideView.searchEditText.requestFocus();
                InputMethodManager imm2 = (InputMethodManager) channelGuideView.getContext().getSystemService("input_method");
                if (imm2 != null) {
                    imm2.showSoftInput(channelGuideView.searchEditText, 0);
                    return;
                }
                return;
            }
            default:
                channelGuideView.cancelPendingSearch();
                PopupMenu pop = new PopupMenu(channelGuideView.getContext(), view);
                // Each row pairs a sort key with its label; menu item ids are the row indexes, so
                // an id indexes straight into this array, which is also handed to
                // SortMenuItemClickListener.
                String[][] sorts = {new String[]{"default", "Padrão"}, new String[]{"name", "Nome A–Z"}, new String[]{"name_desc", "Nome Z–A"}, new String[]{"added", "Recém-adicionados"}};
                for (int index = 0; index < 4; index++) {
                    pop.getMenu().add(0, index, index, sorts[index][1]);
                }
                pop.setOnMenuItemClickListener(new SortMenuItemClickListener(channelGuideView, sorts, 1));
                pop.show();
                return;
        }
    }
}
