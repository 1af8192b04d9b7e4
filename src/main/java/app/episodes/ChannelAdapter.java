/*
 * Feeds match cards to a RecyclerView: each row is a card layout built by PlayerOverlayMenus and
 * filled in for its MatchInfo on bind. Row ids are hashed from match fields so they stay stable
 * across list refreshes. The first row's up-focus is linked to the filter button whose key equals
 * the selected filter. The filters and filterButtons lists are indexed together, so the code that
 * builds the filter bar must keep them in the same order.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.iptv.MatchInfo;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class ChannelAdapter extends RecyclerView.Adapter {

    public final PlayerOverlayMenus overlayMenus;

    public final ArrayList items;

    public final boolean compact;

    public final int cardSize;

    public final IconDrawable icon;

    public final Dialog dialog;

    public final MainActivityEventListener listener;

    /**
     * Filter rows whose first element is the key compared with selectedFilter[0]; row i belongs to
     * filterButtons entry i.
     */
    public final String[][] filters;

    public final ArrayList filterButtons;

    /**
     * One-element array holding the current filter key, read at bind time, so a change made by the
     * filter bar applies on the next bind.
     */
    public final String[] selectedFilter;

    public ChannelAdapter(PlayerOverlayMenus playerOverlayMenus, ArrayList arrayList, boolean compact, int cardSize, IconDrawable iconDrawable, Dialog dialog, MainActivityEventListener mainActivityEventListener, String[][] strArr, ArrayList arrayList2, String[] strArr2) {
        this.overlayMenus = playerOverlayMenus;
        this.items = arrayList;
        this.compact = compact;
        this.cardSize = cardSize;
        this.icon = iconDrawable;
        this.dialog = dialog;
        this.listener = mainActivityEventListener;
        this.filters = strArr;
        this.filterButtons = arrayList2;
        this.selectedFilter = strArr2;
        // Stable ids let RecyclerView keep views and focus for matches that remain in the list;
        // getItemId supplies them.
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final long getItemId(int position) {
        // Out-of-range positions get -1, RecyclerView's NO_ID value.
        if (position >= 0 && position < this.items.size()) {
            MatchInfo matchInfo = (MatchInfo) this.items.get(position);
            StringBuilder builder = new StringBuilder();
            builder.append(matchInfo.id);
            builder.append("|");
            // The key has the form id|home x away|league|timestamp, for example "7|A x B|L|1000";
            // equal keys always give equal ids.
            builder.append(matchInfo.home + " x " + matchInfo.away);
            builder.append("|");
            builder.append(matchInfo.league);
            builder.append("|");
            builder.append(matchInfo.timestamp);
            String string = builder.toString();
            // 64-bit FNV-1a hash of the match's identifying fields
            long hash = -3750763034362895579L;
            for (int index = 0; index < string.length(); index++) {
                hash = (hash ^ string.charAt(index)) * 1099511628211L;
            }
            return hash;
        }
        return -1L;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LinearLayout linearLayout = (LinearLayout) holder.itemView;
        PlayerOverlayMenus.addEpisodeCard(this.overlayMenus, linearLayout, (MatchInfo) this.items.get(position), this.compact, this.cardSize, this.icon, this.dialog, this.listener);
        int focusUpId = -1;
        if (position == 0) {
            // The first card moves focus up to the button of the selected filter
            int index = 0;
            while (true) {
                // Only the first nine filters are checked; if none matches, focusUpId stays -1 and
                // moving up falls back to the default focus search.
                if (index < 9 && index < this.filterButtons.size()) {
                    if (this.filters[index][0].equals(this.selectedFilter[0])) {
                        focusUpId = ((LinearLayout) this.filterButtons.get(index)).getId();
                        break;
                    }
                    index++;
                } else {
                    break;
                }
            }
            linearLayout.setNextFocusUpId(focusUpId);
            return;
        }
        // A recycled view may have been the first row earlier, so every other position clears the
        // link.
        linearLayout.setNextFocusUpId(-1);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PlayerOverlayMenus playerOverlayMenus = this.overlayMenus;
        View liveTvCard = PlayerOverlayMenus.createCardLayout(playerOverlayMenus, this.compact);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width and a content height, with an
        // 8dp gap below each card.
        ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(-1, -2);
        layoutParams.bottomMargin = UiUtils.dpToPx((MainActivity) playerOverlayMenus.host, 8.0f);
        liveTvCard.setLayoutParams(layoutParams);
        return new ItemViewHolder(liveTvCard);
    }
}
