/*
 * Reacts to layout changes in one of three ways, chosen by kind. Kind 0 waits until the search
 * grid has a focusable child, then removes itself, clears SearchLayout's reference to it and posts
 * a follow-up to the grid. Kind 1 recomputes the player overlay's focus order on every change. Any
 * other kind sizes and shifts a SearchView's suggestion drop-down to line up with its anchor.
 */
package app.episodes;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.ViewUtils;

import app.media.DelegatingRunnable;

public final class LayoutChangeListener2 implements View.OnLayoutChangeListener {
    public final int kind;
    public final ViewGroup target;

    public LayoutChangeListener2(ViewGroup viewGroup, int i) {
        this.kind = i;
        this.target = viewGroup;
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        switch (this.kind) {
            case 0:
                SearchLayout searchLayout = (SearchLayout) this.target;
                if (searchLayout.findFocusableChild() != null) {
                    // One-shot listener: detach once the target view exists.
                    searchLayout.gridList.removeOnLayoutChangeListener(this);
                    // The reference is cleared only if it still points at this listener, so a
                    // newer listener set in its place is kept.
                    if (searchLayout.layoutListener == this) {
                        searchLayout.layoutListener = null;
                    }
                    // Posting delays the follow-up until after the current layout pass.
                    searchLayout.gridList.post(new DelegatingRunnable(7, this));
                    return;
                }
                return;
            case 1:
                ((PlayerOverlayView) this.target).updateFocusOrder();
                return;
            default:
                // SearchView's drop-down sizing: its views are reached by their public ids, since
                // the fields that hold them are private.
                SearchView searchView = (SearchView) this.target;
                AutoCompleteTextView autoCompleteTextView = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
                View view2 = searchView.findViewById(autoCompleteTextView.getDropDownAnchor());
                // A width of 0 or 1 counts as not laid out yet, so the drop-down is left alone
                // until a later change.
                if (view2.getWidth() > 1) {
                    Resources resources = searchView.getContext().getResources();
                    int paddingLeft = searchView.findViewById(androidx.appcompat.R.id.search_plate).getPaddingLeft();
                    Rect rect = new Rect();
                    boolean isRtl = ViewUtils.isLayoutRtl(searchView);
                    // When iconified by default, the drop-down is widened and shifted by the item
                    // icon width plus the text padding.
                    int iconOffset = searchView.isIconfiedByDefault() ? resources.getDimensionPixelSize(androidx.appcompat.R.dimen.abc_dropdownitem_icon_width) + resources.getDimensionPixelSize(androidx.appcompat.R.dimen.abc_dropdownitem_text_padding_left) : 0;
                    autoCompleteTextView.getDropDownBackground().getPadding(rect);
                    // In RTL only the background's left padding is undone. Example LTR: plate
                    // padding 16, background left 8, icon offset 40 give 16 - 48 = -32.
                    autoCompleteTextView.setDropDownHorizontalOffset(isRtl ? -rect.left : paddingLeft - (rect.left + iconOffset));
                    // Example: anchor 300, background paddings 8 and 8, icon offset 40, plate
                    // padding 16 give 300 + 16 + 40 - 16 = 340.
                    autoCompleteTextView.setDropDownWidth((((view2.getWidth() + rect.left) + rect.right) + iconOffset) - paddingLeft);
                    return;
                }
                return;
        }
    }
}
