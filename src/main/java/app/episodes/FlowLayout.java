/*
 * Wraps children into rows from left to right. onMeasure measures every non-GONE child, starts a
 * new row when the next child plus spacing would pass the available width, and records each row's
 * child range and size in rows. onLayout then places children from those records without measuring
 * again, so it relies on onMeasure having run first. When at least one row exists, onLayoutDone
 * runs after each layout pass.
 */
package app.episodes;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import shop.narutoonline.red.android.MainActivity;

public final class FlowLayout extends ViewGroup {
    public final int horizontalSpacing;
    /**
     * Runs at the end of onLayout only when rows is not empty; null means no callback.
     */
    public Runnable onLayoutDone;
    // Each row is {first child index, last child index, row width, row height}.
    public final ArrayList rows = new ArrayList();
    public final int verticalSpacing;

    public FlowLayout(MainActivity mainActivity, int i, int i2) {
        super(mainActivity);
        this.horizontalSpacing = i;
        this.verticalSpacing = i2;
    }

    @Override // android.view.ViewGroup
    public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
        int availableWidth = ((i3 - i) - getPaddingLeft()) - getPaddingRight();
        int top = getPaddingTop();
        for (int row = 0; row < this.rows.size(); row++) {
            int[] iArr = (int[]) this.rows.get(row);
            int first = iArr[0];
            int last = iArr[1];
            int rowWidth = iArr[2];
            int rowHeight = iArr[3];
            // Rows are centered horizontally, children centered vertically within their row.
            int left = Math.max(0, (availableWidth - rowWidth) / 2) + getPaddingLeft();
            for (int index = first; index <= last; index++) {
                View childAt = getChildAt(index);
                // GONE children take no space and no spacing, matching onMeasure.
                if (childAt.getVisibility() != View.GONE) {
                    int measuredWidth = childAt.getMeasuredWidth();
                    int measuredHeight = childAt.getMeasuredHeight();
                    // Example: row height 40 and child height 30 give a top offset of 5.
                    int childTop = Math.max(0, (rowHeight - measuredHeight) / 2) + top;
                    childAt.layout(left, childTop, left + measuredWidth, measuredHeight + childTop);
                    left = measuredWidth + this.horizontalSpacing + left;
                }
            }
            // Spacing is added after every row, the last one included, but only the running top
            // uses it.
            top += rowHeight + this.verticalSpacing;
        }
        if (this.onLayoutDone == null || this.rows.isEmpty()) {
            return;
        }
        this.onLayoutDone.run();
    }

    @Override // android.view.View
    public final void onMeasure(int i, int i2) {
        this.rows.clear();
        // An UNSPECIFIED width spec (mode 0) disables wrapping; otherwise the width minus padding
        // is the limit, at least 1.
        int maxWidth = View.MeasureSpec.getMode(i) == 0 ? Integer.MAX_VALUE : Math.max(1, (View.MeasureSpec.getSize(i) - getPaddingLeft()) - getPaddingRight());
        int childCount = getChildCount();
        int rowStart = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        int widest = 0;
        int totalHeight = 0;
        for (int index = 0; index < childCount; index++) {
            View childAt = getChildAt(index);
            if (childAt.getVisibility() != View.GONE) {
                measureChild(childAt, i, i2);
                int measuredWidth = childAt.getMeasuredWidth();
                int measuredHeight = childAt.getMeasuredHeight();
                // A row breaks only when it already holds width, so a child wider than the limit
                // still gets a row of its own. Example: limit 100, spacing 8, row 60, next child
                // 40: 60 + 8 + 40 = 108 > 100, so the row closes and the child starts the next
                // one.
                if (rowWidth > 0 && rowWidth + this.horizontalSpacing + measuredWidth > maxWidth) {
                    // The range ends at index - 1, which may be a GONE child; onLayout skips
                    // those.
                    this.rows.add(new int[]{rowStart, index - 1, rowWidth, rowHeight});
                    widest = Math.max(widest, rowWidth);
                    // Spacing counts only between rows, so the first recorded row adds none.
                    totalHeight += (this.rows.size() > 1 ? this.verticalSpacing : 0) + rowHeight;
                    rowWidth = measuredWidth;
                    rowHeight = measuredHeight;
                    rowStart = index;
                } else {
                    rowWidth = rowWidth == 0 ? measuredWidth : rowWidth + this.horizontalSpacing + measuredWidth;
                    rowHeight = Math.max(rowHeight, measuredHeight);
                }
            }
        }
        if (rowWidth > 0) {
            // The last row runs to childCount - 1, so trailing GONE children fall inside it. When
            // no visible child has width, no row is recorded and the content size is only the
            // padding.
            this.rows.add(new int[]{rowStart, childCount - 1, rowWidth, rowHeight});
            widest = Math.max(widest, rowWidth);
            totalHeight += (this.rows.size() > 1 ? this.verticalSpacing : 0) + rowHeight;
        }
        // resolveSize lets the parent's spec cap or replace the wanted size.
        int measuredWidth = View.resolveSize(getPaddingLeft() + widest + getPaddingRight(), i);
        setMeasuredDimension(measuredWidth, View.resolveSize(getPaddingTop() + totalHeight + getPaddingBottom(), i2));
    }
}
