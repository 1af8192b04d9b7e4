/*
 * Tells a GridLayoutManager how many columns each position of the search results grid fills,
 * reading the adapter's items list each time it is asked.
 */
package app.episodes;

import androidx.recyclerview.widget.GridLayoutManager;

public final class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final GridLayoutManager layoutManager;
    public final SearchLayout searchView;

    public GridSpanSizeLookup(SearchLayout searchLayout, GridLayoutManager gridLayoutManager) {
        this.searchView = searchLayout;
        this.layoutManager = gridLayoutManager;
    }

    // Header rows (null entries) span the whole row; items take a single cell.
    @Override
    public final int getSpanSize(int i) {
        ContentAdapter resultsAdapter = this.searchView.gridAdapter;
        // Positions outside the list, such as -1 or items.size(), take one cell instead of
        // throwing.
        if (i >= 0 && i < resultsAdapter.items.size() && resultsAdapter.items.get(i) == null) {
            return this.layoutManager.getSpanCount();
        }
        return 1;
    }
}
