/*
 * Feeds a RecyclerView on the search screen in one of two modes chosen at construction. Mode 0
 * shows a selectable list of MediaTrack categories, and the row matching owner.activeQuery is
 * highlighted. Mode 1 shows CatalogItem cards in a grid, with optional section header rows. In
 * mode 1, items and captions are parallel lists: a null item whose caption is not null is a
 * header. replaceItems rebuilds both lists together. Clicks go through ItemClickListener, which
 * receives this adapter so it can read items and owner when the click happens.
 */
package app.episodes;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.iptv.CatalogItem;
import app.iptv.MediaTrack;
import app.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the search screen: mode 0 lists categories, mode 1 lists catalog
 * items with optional section headers.
 */
public final class ContentAdapter extends RecyclerView.Adapter {
    /**
     * In mode 0 this holds MediaTrack entries. In mode 1 it holds CatalogItem entries, plus null
     * at header positions.
     */
    public final ArrayList<Object> items;
    /**
     * Used only in mode 1. It always has the same length as items because replaceItems adds to
     * both in step.
     */
    public final ArrayList<String> captions;
    public final SearchLayout owner;
    public final int mode;

    /**
     * Stable ids are turned on for every mode except 1, because only the category list supplies
     * real ids from getItemId.
     */
    public ContentAdapter(SearchLayout owner, int mode) {
        this.items = new ArrayList<Object>();
        this.captions = new ArrayList<String>();
        this.mode = mode;
        switch (mode) {
        case 1:
            this.owner = owner;
            break;
        default:
            this.owner = owner;
            setHasStableIds(true);
            break;
        }
    }

    @Override
    public final int getItemCount() {
        switch (mode) {
        case 0:
            return items.size();
        default:
            return items.size();
        }
    }

    @Override
    public long getItemId(int pos) {
        switch (mode) {
        case 0: {
            // Stable id from a string hash of the category id; -1 is reserved.
            long result = -1L;
            // An out-of-range position returns -1, the same value RecyclerView uses for "no id".
            if (pos >= 0 && pos < items.size()) {
                String key = "cat:" + ((MediaTrack) items.get(pos)).title;
                // The string hash uses a fixed 64-bit seed and multiplies by 31 for each
                // character, so the same title always gives the same id. For the key "cat:A", the
                // seed goes through five steps of hash*31+char, and overflow simply wraps around.
                long hash = 1125899906842597L;
                if (key != null) {
                    for (int i = 0; i < key.length(); i++) {
                        hash = hash * 31L + key.charAt(i);
                    }
                }
                // A hash that happens to equal -1 is mapped to 1, so a real category never gets
                // the "no id" value.
                result = (hash == -1L) ? 1L : hash;
            }
            return result;
        }
        default:
            return super.getItemId(pos);
        }
    }

    @Override
    public int getItemViewType(int pos) {
        switch (mode) {
        case 1:
            // View type 1 (header) is returned only where a caption exists. Out-of-range positions
            // and null captions give 0 (card).
            return (pos < 0 || pos >= captions.size() || captions.get(pos) == null) ? 0 : 1;
        default:
            return super.getItemViewType(pos);
        }
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int index) {
        switch (mode) {
        case 0: {
            EpisodeViewHolder vh = (EpisodeViewHolder) viewHolder;
            MediaTrack item = (MediaTrack) items.get(index);
            String id = item.title;
            boolean selected = id.equals(owner.activeQuery);
            // The background drawable and colours are rebuilt only on first bind (selected still
            // null) or when the selection state flips. Recycled rows with an unchanged state keep
            // their drawables.
            if (vh.selected == null || vh.selected != selected) {
                vh.selected = selected;
                vh.container.setBackground(UiUtils.createStateBackground(vh.container.getContext(), selected ? -427944393 : -1206377930, selected ? -298511837 : -955181015, selected ? -51624 : 1430937218, 10.0f, false));
                vh.titleView.setTextColor(selected ? -1 : -460036);
                vh.subtitleView.setTextColor(selected ? -1906448 : -3418655);
            }
            vh.container.setNextFocusLeftId(-1);
            // Pressing right from a category row moves focus to the view that owner.resolveFocusId
            // returns. Left focus is reset to its default.
            vh.container.setNextFocusRightId(owner.resolveFocusId());
            vh.titleView.setText((item.locked ? "🔒 " : "") + item.subtitle);
            // A negative position hides the count line. The text is still set, so a row that is
            // later reused with a position of 0 or more shows the right number.
            vh.subtitleView.setVisibility((item.position >= 0) ? View.VISIBLE : View.GONE);
            vh.subtitleView.setText(String.valueOf(item.position));
            // The view holder is passed instead of the index, so ItemClickListener looks up the
            // current adapter position at click time.
            vh.container.setOnClickListener(new ItemClickListener(this, vh, 0));
            return;
        }
        default: {
            // Header rows are bound in the last lines of this method. Every other row in mode 1 is
            // a card.
            if (!(viewHolder instanceof ItemViewHolder2)) {
                CategoryViewHolder vh2 = (CategoryViewHolder) viewHolder;
                CatalogItem item2 = (CatalogItem) items.get(index);
                vh2.title.setText(item2.name);
                // Locked items show a PIN notice. Other items show a label for their kind, with
                // anything not "series", "episode" or "live" labelled as a film, followed by " ·
                // year" when the year is not empty.
                String subtitle = item2.locked ? "PIN necessário"
                        : ((("series".equals(item2.kind) ? "Série"
                                : ("episode".equals(item2.kind) ? "Episódio" : ("live".equals(item2.kind) ? "Ao vivo" : "Filme")))
                                + (item2.year.isEmpty() ? "" : (" · " + item2.year))));
                vh2.subtitle.setText(subtitle);
                boolean watched = owner.navigator != null && owner.navigator.activity.contentManager.isFavorite(item2);
                vh2.badge.setVisibility(watched ? View.VISIBLE : View.GONE);
                vh2.overlay.setVisibility(item2.locked ? View.VISIBLE : View.GONE);
                // A progress bar appears only when the resume position is more than 2 and the
                // duration is positive. For example, position 30 and duration 120 give round(25.0)
                // = 25, and the result is capped at 100.
                if (item2.resumePosition > 2.0D && item2.resumeDuration > 0.0D) {
                    vh2.progress.setVisibility(View.VISIBLE);
                    vh2.progress.setProgress((int) Math.min(100L, Math.round(item2.resumePosition / item2.resumeDuration * 100.0D)));
                } else {
                    vh2.progress.setVisibility(View.GONE);
                }
                ImageView poster = vh2.image;
                android.content.Context ctx = poster.getContext();
                // For a locked item the poster is cleared: the listener gets an empty URL and a
                // size of 0×0, or the drawable is set to null when no listener exists.
                if (item2.locked) {
                    if (owner.listener != null) {
                        owner.listener.display(poster, "", 0, 0);
                    } else {
                        poster.setImageDrawable(null);
                    }
                } else if (owner.listener != null) {
                    // Unlocked posters are requested at 160×230 dp converted to pixels. When there
                    // is no listener, the recycled image is left as it is.
                    owner.listener.display(poster, item2.imageUrl, UiUtils.dpToPx(ctx, 160.0f), UiUtils.dpToPx(ctx, 230.0f));
                }
                ItemClickListener clickListener_ = new ItemClickListener(this, item2, 1);
                vh2.root.setOnClickListener(clickListener_);
                return;
            }
            ((ItemViewHolder2) viewHolder).title.setText((CharSequence) captions.get(index));
            return;
        }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (mode) {
        case 0: {
            android.content.Context context = viewGroup.getContext();
            boolean narrow = UiUtils.isNarrowScreen(context);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setClickable(true);
            row.setFocusable(true);
            row.setFocusableInTouchMode(false);
            row.setPadding(
                    UiUtils.dpToPx(context, narrow ? 8 : 12),
                    UiUtils.dpToPx(context, narrow ? 8 : 9),
                    UiUtils.dpToPx(context, narrow ? 7 : 10),
                    UiUtils.dpToPx(context, narrow ? 8 : 9));
            ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(-1, -2);
            params.bottomMargin = UiUtils.dpToPx(context, 4.0f);
            row.setLayoutParams(params);
            return new EpisodeViewHolder(row);
        }
        default: {
            android.content.Context context0 = viewGroup.getContext();
            // Type 1 comes from getItemViewType. Headers are not focusable or clickable, so D-pad
            // navigation skips them.
            if (viewType == 1) {
                // Section header row.
                TextView view = UiUtils.createTextView(context0, "", 15.0f, -51624, true);
                view.setFocusable(false);
                view.setFocusableInTouchMode(false);
                view.setClickable(false);
                GridLayoutManager.LayoutParams lp0 = new GridLayoutManager.LayoutParams(-1, -2);
                lp0.setMargins(UiUtils.dpToPx(context0, 6.0f), UiUtils.dpToPx(context0, 14.0f), UiUtils.dpToPx(context0, 6.0f), UiUtils.dpToPx(context0, 6.0f));
                view.setLayoutParams(lp0);
                return new ItemViewHolder2(view);
            } else {
                LinearLayout row2 = new LinearLayout(context0);
                row2.setOrientation(LinearLayout.VERTICAL);
                row2.setClickable(true);
                row2.setFocusable(true);
                row2.setFocusableInTouchMode(false);
                row2.setBackground(UiUtils.createStateBackground(context0, -870965197, -619768283, 2051497346, 12.0f, false));
                row2.setPadding(UiUtils.dpToPx(context0, 4.0f), UiUtils.dpToPx(context0, 4.0f), UiUtils.dpToPx(context0, 4.0f), UiUtils.dpToPx(context0, 8.0f));
                GridLayoutManager.LayoutParams lp1 = new GridLayoutManager.LayoutParams(-1, -2);
                lp1.setMargins(UiUtils.dpToPx(context0, 5.0f), UiUtils.dpToPx(context0, 5.0f), UiUtils.dpToPx(context0, 5.0f), UiUtils.dpToPx(context0, 5.0f));
                row2.setLayoutParams(lp1);
                // On television devices, cards get a focus listener that scales them slightly
                // (FocusChangeListener mode 0).
                if (UiUtils.isTelevision(context0)) {
                    row2.setOnFocusChangeListener(new FocusChangeListener(0));
                }
                return new CategoryViewHolder(row2);
            }
        }
        }
    }

    /**
     * This is a linear search over mode-0 items by title. A null name is matched as the empty
     * string, and -1 means no match.
     */
    public int indexOfItem(String name) {
        if (name == null) {
            name = "";
        }
        for (int i = 0; i < items.size(); ++i) {
            if (name.equals(((MediaTrack) items.get(i)).title)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Example: with 3 featured items, the label "X" and 2 recent items, items becomes
     * [f0,f1,f2,null,r0,r1] and captions has "X" only at index 3. If recent is empty or the label
     * is empty, the header and the recent items are both left out.
     */
    public void replaceItems(List<CatalogItem> featured, String headerLabel, List<CatalogItem> recent) {
        items.clear();
        captions.clear();
        if (featured != null) {
            for (CatalogItem item : featured) {
                items.add(item);
                captions.add(null);
            }
        }
        // A null item paired with a caption marks a section header.
        if (recent != null && !recent.isEmpty() && headerLabel != null && !headerLabel.isEmpty()) {
            items.add(null);
            captions.add(headerLabel);
            for (CatalogItem item : recent) {
                items.add(item);
                captions.add(null);
            }
        }
        // The whole list is invalidated because positions and view types can all change.
        notifyDataSetChanged();
    }

    /**
     * Joins the title, a locked flag of "1" or "0", the position and the subtitle with "|", so two
     * tracks give the same key only when all four fields match.
     */
    public static String keyOf(MediaTrack track) {
        return track.title + "|" + (track.locked ? "1" : "0") + "|" + track.position + "|" + track.subtitle;
    }
}
