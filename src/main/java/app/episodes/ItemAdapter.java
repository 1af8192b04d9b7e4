/*
 * Backs a RecyclerView with two parallel lists: the row objects and a text key per row built from
 * its displayed fields. setStreams refills both and redraws everything, while refreshItem redraws
 * only the rows of the old and new current channel. Binding reads the screen's selected group,
 * current channel, focus targets and image listener on every call, so a change there appears once
 * a row is rebound.
 */
package app.episodes;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.iptv.CatalogItem;
import app.iptv.MediaTrack;
import app.ui.UiUtils;

// Mode 0 lists categories, any other mode lists streams.
public final class ItemAdapter extends RecyclerView.Adapter {
	public final int mode;
	public final ArrayList items;
	public final ArrayList itemKeys;
	public final ChannelGuideView screen;

	public ItemAdapter(ChannelGuideView screen, int mode) {
		super();
		this.mode = mode;
		this.screen = screen;
		this.items = new ArrayList();
		this.itemKeys = new ArrayList();
		this.setHasStableIds(true);
	}

	/**
	 * Returns the first row whose title equals the group title, with null treated as an empty
	 * title, or -1 if none match. Rows are cast to categories here.
	 */
	public int indexOfCategory(String groupTitle) {
		String wantedTitle = groupTitle == null ? "" : groupTitle;
		for (int index = 0; index < this.items.size(); ++index) {
			if (wantedTitle.equals(((MediaTrack) this.items.get(index)).title)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Indexes come from the screen's lookup, not from this list. The new row's key is rebuilt only
	 * when its index fits both lists, and a row that is both old and new is notified once.
	 */
	public void refreshItem(String oldStreamId, String newStreamId) {
		int oldIndex = this.screen.findChannelIndex(oldStreamId);
		int newIndex = this.screen.findChannelIndex(newStreamId);
		if (oldIndex >= 0) {
			this.notifyItemChanged(oldIndex);
		}
		if (newIndex >= 0 && newIndex < this.items.size() && newIndex < this.itemKeys.size()) {
			this.itemKeys.set(newIndex, streamKey((CatalogItem) this.items.get(newIndex)));
		}
		if (newIndex >= 0 && newIndex != oldIndex) {
			this.notifyItemChanged(newIndex);
		}
	}

	/**
	 * Both lists are cleared and refilled in step, so index i of each refers to the same stream; a
	 * null list leaves them empty.
	 */
	public void setStreams(List streams) {
		this.items.clear();
		this.itemKeys.clear();
		if (streams != null) {
			for (int streamIndex = 0; streamIndex < streams.size(); ++streamIndex) {
				CatalogItem stream = (CatalogItem) streams.get(streamIndex);
				this.items.add(stream);
				this.itemKeys.add(streamKey(stream));
			}
		}
		this.notifyDataSetChanged();
	}

	@Override
	public final int getItemCount() {
		return this.items.size();
	}

	@Override
	public final long getItemId(int position) {
		// Positions out of range return -1 instead of throwing.
		if (position < 0 || position >= this.items.size()) {
			return (long) -1;
		}
		String value;
		// Categories hash "cat:" plus the title, and streams hash kind, colon and id, so a row
		// keeps its id when its name or number changes.
		if (this.mode == 0) {
			String categoryTitle = ((MediaTrack) this.items.get(position)).title;
			value = "cat:" + categoryTitle;
		}
		else {
			CatalogItem keyed = (CatalogItem) this.items.get(position);
			value = keyed.kind + ":" + keyed.id;
		}
		// 64-bit FNV-1a hash of the key
		long stableId = -3750763034362895579L;
		if (value == null) {
			return stableId;
		}
		// Each character is XORed in and the result is multiplied by the prime, wrapping in 64
		// bits.
		for (int charIndex = 0; charIndex < value.length(); ++charIndex) {
			stableId = (stableId ^ (long) value.charAt(charIndex)) * 1099511628211L;
		}
		return stableId;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		boolean compact = UiUtils.isNarrowScreen(context);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setClickable(true);
		row.setFocusable(true);
		row.setFocusableInTouchMode(false);
		if (this.mode == 0) {
			row.setPadding(UiUtils.dpToPx(context, compact ? 8 : 12), UiUtils.dpToPx(context, compact ? 8 : 9), UiUtils.dpToPx(context, compact ? 7 : 10), UiUtils.dpToPx(context, compact ? 8 : 9));
			// Category rows wrap their height; stream rows get a fixed 54 or 60 dp.
			ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(-1, -2);
			params.bottomMargin = UiUtils.dpToPx(context, 4.0F);
			row.setLayoutParams(params);
			return new CategoryHolder(row);
		}
		row.setPadding(UiUtils.dpToPx(context, compact ? 7 : 10), UiUtils.dpToPx(context, compact ? 6 : 8), UiUtils.dpToPx(context, compact ? 7 : 10), UiUtils.dpToPx(context, compact ? 6 : 8));
		ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(-1, UiUtils.dpToPx(context, compact ? 54 : 60));
		params.bottomMargin = UiUtils.dpToPx(context, 6.0F);
		row.setLayoutParams(params);
		return new ItemHolder(row);
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (this.mode == 0) {
			CategoryHolder categoryHolder = (CategoryHolder) holder;
			MediaTrack category = (MediaTrack) this.items.get(position);
			boolean current = category.title.equals(this.screen.selectedGroup);
			// The background drawable is rebuilt only when the selected state differs from the one
			// this holder last showed.
			if (categoryHolder.selected == null || categoryHolder.selected != current) {
				categoryHolder.selected = current;
				categoryHolder.row.setBackground(UiUtils.createStateBackground(categoryHolder.row.getContext(), current ? -427944393 : -1206377930, current ? -298511837 : -955181015, current ? -51624 : 1430937218, 10.0F, false));
				categoryHolder.titleView.setTextColor(current ? -1 : -460036);
				categoryHolder.subtitleView.setTextColor(current ? -1906448 : -3418655);
			}
			categoryHolder.row.setNextFocusLeftId(-1);
			// In the compact layout, right goes to the channel list if it has items. Otherwise it
			// goes to the first of the retry, clear-search or fullscreen buttons that is visible
			// or enabled, else to -1.
			if (this.screen.compactLayout && this.screen.channelRecycler != null) {
				int rightId = -1;
				if (this.screen.channelAdapter.items.size() > 0) {
					rightId = this.screen.channelRecycler.getId();
				}
				else if (this.screen.retryButton != null && this.screen.retryButton.getVisibility() == View.VISIBLE) {
					rightId = this.screen.retryButton.getId();
				}
				else if (this.screen.clearSearchButton != null && this.screen.clearSearchButton.getVisibility() == View.VISIBLE) {
					rightId = this.screen.clearSearchButton.getId();
				}
				else if (this.screen.fullscreenButton != null && this.screen.fullscreenButton.isEnabled()) {
					rightId = this.screen.fullscreenButton.getId();
				}
				categoryHolder.row.setNextFocusRightId(rightId);
			}
			else {
				categoryHolder.row.setNextFocusRightId(-1);
			}
			categoryHolder.titleView.setText((category.locked ? "\ud83d\udd12 " : "") + category.subtitle);
			// The count label is shown only for a position of zero or more.
			categoryHolder.subtitleView.setVisibility(category.position >= 0 ? View.VISIBLE : View.GONE);
			categoryHolder.subtitleView.setText(String.valueOf(category.position));
			categoryHolder.row.setOnClickListener(new ItemClickListener(this, categoryHolder, 8));
			return;
		}
		ItemHolder viewHolder = (ItemHolder) holder;
		CatalogItem stream = (CatalogItem) this.items.get(position);
		String currentId;
		CatalogItem currentItem;
		if (this.screen.host != null && (currentItem = this.screen.host.activity.currentChannel) != null) {
			currentId = currentItem.id;
		}
		else {
			currentId = "";
		}
		// The current id is that of the host activity's current channel, or an empty id when the
		// host or channel is missing.
		boolean selected = currentId != null && currentId.equals(stream.id);
		if (viewHolder.selected == null || viewHolder.selected != selected) {
			viewHolder.selected = selected;
			viewHolder.row.setBackground(UiUtils.createStateBackground(viewHolder.row.getContext(), selected ? -648473040 : -871097298, selected ? -433713122 : -703720414, selected ? -51624 : 2051497346, 12.0F, false));
		}
		viewHolder.row.setNextFocusLeftId(this.screen.compactLayout && this.screen.groupRecycler != null ? this.screen.groupRecycler.getId() : -1);
		viewHolder.row.setNextFocusRightId(UiUtils.isLandscape(viewHolder.row.getContext()) && this.screen.fullscreenButton != null && this.screen.fullscreenButton.isEnabled() ? this.screen.fullscreenButton.getId() : -1);
		// Shows the stream's own number when it is positive, else the 1-based position. For
		// example, number 0 at position 4 shows 5.
		viewHolder.indexView.setText(String.valueOf(stream.number > 0 ? stream.number : position + 1));
		viewHolder.nameView.setText(stream.name);
		String quality = "";
		if (!stream.locked && stream.name != null) {
			String normalized = stream.name.toUpperCase(Locale.US);
			// Tests run from best to worst because shorter tags sit inside longer ones. "Sports
			// UHD" yields 4K before the HD test is reached, and "News FHD" yields FHD, not HD.
			// Locked streams get no tag.
			quality = normalized.contains("4K") || normalized.contains("UHD") ? "4K" : (normalized.contains("FHD") || normalized.contains("1080") ? "FHD" : (normalized.contains("HD") || normalized.contains("720") ? "HD" : (normalized.contains("SD") || normalized.contains("480") ? "SD" : "")));
		}
		viewHolder.qualityView.setVisibility(quality.isEmpty() ? View.GONE : View.VISIBLE);
		viewHolder.qualityView.setText(quality);
		boolean favorite = this.screen.host != null && this.screen.host.activity.contentManager.isFavorite(stream);
		viewHolder.favoriteIcon.setVisibility(favorite ? View.VISIBLE : View.GONE);
		int logoSize = UiUtils.dpToPx(viewHolder.logoView.getContext(), 38.0F);
		String logoUrl = stream.imageUrl;
		// A locked stream sends the listener an empty url at zero size and draws a fixed icon,
		// only once per holder; imageLoaded then marks that icon as showing.
		if (stream.locked) {
			if (!viewHolder.imageLoaded) {
				viewHolder.imageLoaded = true;
				viewHolder.loadedUrl = "";
				if (this.screen.listener != null) {
					this.screen.listener.display(viewHolder.logoView, "", 0, 0);
				}
				viewHolder.logoView.setImageDrawable(new IconDrawable(12, UiUtils.dpToPx(viewHolder.logoView.getContext(), 20.0F), -3418655));
			}
		} else if (this.screen.listener != null && (viewHolder.imageLoaded || !logoUrl.equals(viewHolder.loadedUrl))) {
			viewHolder.imageLoaded = false;
			viewHolder.loadedUrl = logoUrl;
			this.screen.listener.display(viewHolder.logoView, logoUrl, logoSize, logoSize);
		}
		viewHolder.row.setOnClickListener(new ItemClickListener(this, stream, 9));
	}

	public static String categoryKey(MediaTrack category) {
		return category.title + "|" + (category.locked ? "1" : "0") + "|" + category.position + "|" + category.subtitle;
	}

	public static String streamKey(CatalogItem stream) {
		return stream.id + "|" + (stream.locked ? "1" : "0") + "|" + stream.number + "|" + stream.name;
	}
}
