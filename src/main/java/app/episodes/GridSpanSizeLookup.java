package app.episodes;

import androidx.recyclerview.widget.GridLayoutManager;

public final class GridSpanSizeLookup extends Q0.s_2 {
    public final GridLayoutManager layoutManager;
    public final SearchLayout searchView;

    public GridSpanSizeLookup(SearchLayout searchLayout, GridLayoutManager gridLayoutManager) {
        this.searchView = searchLayout;
        this.layoutManager = gridLayoutManager;
    }

    // Non-null entries span the whole row; everything else takes a single cell.
    @Override
    public final int c(int i) {
        ResultsAdapter resultsAdapter = this.searchView.resultsAdapter;
        // Positions outside the item list take one cell instead of throwing.
        if (i >= 0 && i < resultsAdapter.items.size() && resultsAdapter.items.get(i) != null) {
            return this.layoutManager.E;
        }
        return 1;
    }
}
