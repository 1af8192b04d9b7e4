/*
 * Applies a sort choice from a popup menu to a SearchLayout (kind 0) or a ChannelGuideView (any
 * other kind). The item id indexes items, whose entries are {sort key, label}. The key becomes
 * sortOrder, the label is stored and shown on the sort button, and the search is submitted again.
 */
package app.episodes;

import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import app.ui.UiUtils;

public final class SortMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final int kind;
    public final FrameLayout layout;
    public final String[][] items;

    public SortMenuItemClickListener(FrameLayout frameLayout, String[][] strArr, int i) {
        this.kind = i;
        this.layout = frameLayout;
        this.items = strArr;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (this.kind) {
            case 0:
                SearchLayout searchLayout = (SearchLayout) this.layout;
                // Ids must lie between 0 and items.length - 1, as in the menu SearchClickListener
                // builds; any other id throws.
                searchLayout.sortOrder = this.items[menuItem.getItemId()][0];
                String str2 = this.items[menuItem.getItemId()][1];
                searchLayout.sortLabel = str2;
                UiUtils.setIconAndText(searchLayout.sortButton, 0, str2);
                searchLayout.submitSearch();
                // Returning true marks the menu click as handled.
                return true;
            default:
                ChannelGuideView channelGuideView = (ChannelGuideView) this.layout;
                channelGuideView.sortOrder = this.items[menuItem.getItemId()][0];
                String str = this.items[menuItem.getItemId()][1];
                channelGuideView.sortLabel = str;
                UiUtils.setIconAndText(channelGuideView.sortButton, 0, str);
                channelGuideView.submitSearch();
                return true;
        }
    }
}
