/*
 * Sets explicit D-pad neighbours across a header of sort and filter buttons, an optional
 * three-button row, a control row, a strip of cards and a result area below. run() reads the
 * current category from keys[0] and each view's visibility at call time, so it must run again
 * whenever those change. At an edge, a view's next id points at its own id, which keeps focus
 * where it is.
 */
package app.episodes;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;

// Links D-pad focus between the header controls, the filter cards and the list below them.
public final class FocusUpdater implements Runnable {
	public final PlayerOverlayMenus host;
	public final String[] keys;
	public final LinearLayout rowPanel;
	public final LinearLayout[] rowButtons;
	public final ArrayList cards;
	public final String[][] cardKeys;
	public final LinearLayout primaryButton;
	public final EditText searchField;
	public final LinearLayout sortButton;
	public final boolean compact;
	public final LinearLayout filterButton;
	public final LinearLayout historyButton;
	public final LinearLayout favoriteKeys;
	public final ArrayList items;
	public final RecyclerView recycler;

	public FocusUpdater(PlayerOverlayMenus host, String[] keys, LinearLayout rowPanel, LinearLayout[] rowButtons, ArrayList cards, String[][] cardKeys, LinearLayout primaryButton, EditText searchField, LinearLayout sortButton, boolean compact, LinearLayout filterButton, LinearLayout historyButton, LinearLayout favoriteKeys, ArrayList items, RecyclerView recycler) {
		this.host = host;
		this.keys = keys;
		this.rowPanel = rowPanel;
		this.rowButtons = rowButtons;
		this.cards = cards;
		this.cardKeys = cardKeys;
		this.primaryButton = primaryButton;
		this.searchField = searchField;
		this.sortButton = sortButton;
		this.compact = compact;
		this.filterButton = filterButton;
		this.historyButton = historyButton;
		this.favoriteKeys = favoriteKeys;
		this.items = items;
		this.recycler = recycler;
	}

	@Override
	public final void run() {
		boolean favorite = "fav".equals(keys[0]);
		// The three-button row counts only when its panel is visible and its first slot is filled;
		// the loops below then use slots 0 to 2.
		boolean converterVisible = rowPanel.getVisibility() == View.VISIBLE && rowButtons[0] != null;
		// Down from the control row targets the card whose first key equals the current category,
		// searched among the first nine cards only. With no match it is the first card, and with
		// no cards it is -1, the no-id value that leaves the move to the default focus search.
		// Example: keys[0] equal to cardKeys[2][0] picks card 2.
		int firstCardId = cards.isEmpty() ? -1 : ((LinearLayout) cards.get(0)).getId();
		for (int cardIndex = 0; cardIndex < 9 && cardIndex < cards.size(); ++cardIndex) {
			if (cardKeys[cardIndex][0].equals(keys[0])) {
				firstCardId = ((LinearLayout) cards.get(cardIndex)).getId();
				break;
			}
		}
		// The control row is entered at the primary button on a television and at the search field
		// elsewhere; header moves down and card moves up all use this id.
		int controlId = UiUtils.isTelevision((MainActivity) this.host.host) ? this.primaryButton.getId() : this.searchField.getId();
		// Up from the control row lands on the middle button when the row is shown, otherwise on
		// the sort button.
		int converterRowId = converterVisible ? this.rowButtons[1].getId() : this.sortButton.getId();
		// Compact chains the three buttons, sort and filter in one line, each pointing up at
		// itself and down at the control row.
		if (this.compact) {
			if (converterVisible) {
				for (int buttonIndex = 0; buttonIndex < 3; ++buttonIndex) {
					this.rowButtons[buttonIndex].setNextFocusUpId(this.rowButtons[buttonIndex].getId());
					this.rowButtons[buttonIndex].setNextFocusDownId(controlId);
					this.rowButtons[buttonIndex].setNextFocusLeftId(buttonIndex > 0 ? this.rowButtons[buttonIndex - 1].getId() : this.rowButtons[buttonIndex].getId());
					this.rowButtons[buttonIndex].setNextFocusRightId(buttonIndex < 2 ? this.rowButtons[buttonIndex + 1].getId() : this.sortButton.getId());
				}
			}
			this.sortButton.setNextFocusUpId(this.sortButton.getId());
			this.sortButton.setNextFocusDownId(controlId);
			this.sortButton.setNextFocusLeftId(converterVisible ? this.rowButtons[2].getId() : this.sortButton.getId());
			this.sortButton.setNextFocusRightId(this.filterButton.getId());
			this.filterButton.setNextFocusUpId(this.filterButton.getId());
			this.filterButton.setNextFocusDownId(controlId);
			this.filterButton.setNextFocusLeftId(this.sortButton.getId());
			this.filterButton.setNextFocusRightId(this.filterButton.getId());
		}
		else {
			this.filterButton.setNextFocusUpId(this.filterButton.getId());
			this.filterButton.setNextFocusDownId(converterRowId);
			this.filterButton.setNextFocusLeftId(this.filterButton.getId());
			this.filterButton.setNextFocusRightId(this.filterButton.getId());
			if (converterVisible) {
				for (int buttonIndex = 0; buttonIndex < 3; ++buttonIndex) {
					this.rowButtons[buttonIndex].setNextFocusUpId(this.filterButton.getId());
					this.rowButtons[buttonIndex].setNextFocusDownId(controlId);
					this.rowButtons[buttonIndex].setNextFocusLeftId(buttonIndex > 0 ? this.rowButtons[buttonIndex - 1].getId() : this.rowButtons[buttonIndex].getId());
					this.rowButtons[buttonIndex].setNextFocusRightId(buttonIndex < 2 ? this.rowButtons[buttonIndex + 1].getId() : this.sortButton.getId());
				}
			}
			this.sortButton.setNextFocusUpId(this.filterButton.getId());
			this.sortButton.setNextFocusDownId(controlId);
			this.sortButton.setNextFocusLeftId(converterVisible ? this.rowButtons[2].getId() : this.sortButton.getId());
			this.sortButton.setNextFocusRightId(this.sortButton.getId());
		}
		this.primaryButton.setNextFocusUpId(converterRowId);
		this.primaryButton.setNextFocusDownId(firstCardId);
		this.primaryButton.setNextFocusLeftId(controlId);
		// Right reaches the history button only while it is visible; otherwise it goes to the
		// control id.
		this.primaryButton.setNextFocusRightId(this.historyButton.getVisibility() == View.VISIBLE ? this.historyButton.getId() : controlId);
		this.searchField.setNextFocusUpId(converterRowId);
		this.searchField.setNextFocusDownId(firstCardId);
		this.historyButton.setNextFocusUpId(converterRowId);
		this.historyButton.setNextFocusDownId(firstCardId);
		this.historyButton.setNextFocusLeftId(controlId);
		this.historyButton.setNextFocusRightId(this.historyButton.getId());
		// Favourite mode uses the first focusable view in the favourites panel; other modes use
		// the list only when items is non-empty; -1 means there is no target.
		int listId;
		if (favorite) {
			View firstFocusable = PlayerOverlayMenus.findFocusableView(this.favoriteKeys);
			listId = firstFocusable != null ? firstFocusable.getId() : -1;
		}
		else {
			listId = !this.items.isEmpty() ? this.recycler.getId() : -1;
		}
		for (int cardIndex = 0; cardIndex < this.cards.size(); ++cardIndex) {
			LinearLayout card = (LinearLayout) this.cards.get(cardIndex);
			// Outermost cards point left or right at themselves, and down falls back to the card
			// itself when listId is -1.
			card.setNextFocusLeftId(cardIndex > 0 ? ((LinearLayout) this.cards.get(cardIndex - 1)).getId() : card.getId());
			card.setNextFocusRightId(cardIndex + 1 < this.cards.size() ? ((LinearLayout) this.cards.get(cardIndex + 1)).getId() : card.getId());
			card.setNextFocusUpId(controlId);
			card.setNextFocusDownId(listId != -1 ? listId : card.getId());
		}
	}
}
