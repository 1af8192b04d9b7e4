/*
 * Handles the buttons of a SearchLayout screen, one action per kind: open the catalog for the
 * current scope and text, reload the catalog, clear the search, go home, focus the input with the
 * keyboard, show the sort menu, toggle the group rail, or swap the active and stashed category.
 * Several actions call cancelPendingSearch first. Clearing and swapping end with submitSearch, and
 * the sort menu leaves that to SortMenuItemClickListener.
 */
package app.episodes;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class SearchClickListener implements View.OnClickListener {
    public final int kind;
    public final SearchLayout searchView;

    public SearchClickListener(SearchLayout searchLayout, int i) {
        this.kind = i;
        this.searchView = searchLayout;
    }

    @Override
    public final void onClick(View view) {
        SearchLayout h = this.searchView;
        switch (this.kind) {
            case 0:
                h.cancelPendingSearch();
                MainActivityEventListener mainActivityEventListener = h.navigator;
                // An empty mediaType means there is no scope, so the click only cancels the
                // pending search.
                if (mainActivityEventListener != null && !h.mediaType.isEmpty()) {
                    h.hideKeyboard();
                    String scope = h.mediaType;
                    String searchText = h.getQuery();
                    MainActivity.openCatalog(mainActivityEventListener.activity, scope, searchText);
                }
                break;
            case 1:
                MainActivityEventListener mainActivityEventListener3 = h.navigator;
                if (mainActivityEventListener3 != null) {
                    MainActivity mainActivity2 = mainActivityEventListener3.activity;
                    SearchLayout searchLayout = mainActivity2.catalogView;
                    if (searchLayout != null) {
                        // The loading text is shown before the request. Each argument falls back
                        // to "" or "default" when there is no catalog view.
                        searchLayout.setLoading("Carregando catálogo...");
                    }
                    SearchLayout searchLayout2 = mainActivity2.catalogView;
                    // A null activeQuery is sent as an empty filter.
                    String filter = searchLayout2 == null ? "" : searchLayout2.activeQuery != null ? searchLayout2.activeQuery : "";
                    String query = searchLayout2 == null ? "" : searchLayout2.getQuery();
                    SearchLayout searchLayout4 = mainActivity2.catalogView;
                    String sort = searchLayout4 == null ? "default" : searchLayout4.sortOrder;
                    mainActivity2.searchCatalog(mainActivity2.currentCategory, filter, query, sort, true);
                }
                break;
            case 2:
                h.cancelPendingSearch();
                // dirty is true only while setText("") runs, and it is reset before any other
                // state changes.
                h.dirty = true;
                h.searchInput.setText("");
                h.dirty = false;
                h.selectedCategory = null;
                h.activeQuery = "";
                h.groupAdapter.notifyDataSetChanged();
                h.hideKeyboard();
                // submitSearch runs with empty text, an empty active query and no stashed
                // category.
                h.submitSearch();
                break;
            case 3:
                h.hideKeyboard();
                MainActivityEventListener mainActivityEventListener4 = h.navigator;
                if (mainActivityEventListener4 != null) {
                    MainActivity mainActivity3 = mainActivityEventListener4.activity;
                    // Back to the home screen of the loaded session, as the guide's "Início" does.
                    mainActivity3.onAccountLoaded(mainActivity3.contentManager.session);
                }
                break;
            case 4:
                // Same steps as case 5. A null InputMethodManager skips the keyboard, but the
                // input still gets focus.
                h.searchInput.setFocusable(true);
                h.searchInput.setFocusableInTouchMode(true);
                h.searchInput.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) h.getContext().getSystemService("input_method");
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(h.searchInput, 0);
                }
                break;
            case 5:
                h.searchInput.setFocusable(true);
                h.searchInput.setFocusableInTouchMode(true);
                h.searchInput.requestFocus();
                InputMethodManager inputMethodManager2 = (InputMethodManager) h.getContext().getSystemService("input_method");
                if (inputMethodManager2 != null) {
                    inputMethodManager2.showSoftInput(h.searchInput, 0);
                }
                break;
            case 6:
                h.cancelPendingSearch();
                h.getClass();
                PopupMenu popupMenu = new PopupMenu(h.getContext(), view);
                // Each pair is {sort key, label}. The item id is the pair's index, which
                // SortMenuItemClickListener uses to look the pair up again.
                String[][] strArr = {new String[]{"default", "Padrão"}, new String[]{"name", "Nome A–Z"}, new String[]{"name_desc", "Nome Z–A"}, new String[]{"rating", "Classificação"}, new String[]{"added", "Recém-adicionados"}, new String[]{"added_asc", "Mais antigos"}};
                // The bound 6 is the number of pairs, so ids run 0 to 5.
                for (int i2 = 0; i2 < 6; i2++) {
                    popupMenu.getMenu().add(0, i2, i2, strArr[i2][1]);
                }
                popupMenu.setOnMenuItemClickListener(new SortMenuItemClickListener(h, strArr, 0));
                popupMenu.show();
                break;
            case 7:
                View view2 = h.groupList;
                if (view2 != null) {
                    // VISIBLE becomes GONE. Any other state, including INVISIBLE, becomes
                    // VISIBLE.
                    view2.setVisibility(view2.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    // Focus links are rebuilt after the rail appears or disappears.
                    h.updateFocusLinks();
                }
                break;
            default:
                h.cancelPendingSearch();
                // Swap the active filter with the stashed one.
                String str5 = h.selectedCategory;
                // Example: stash "news" and an empty active query make active "news" and the stash
                // null. Otherwise the active query, even "", is stashed and cleared, so the next
                // click restores it.
                if (str5 != null && h.activeQuery.isEmpty()) {
                    h.activeQuery = h.selectedCategory;
                    h.selectedCategory = null;
                } else {
                    h.selectedCategory = h.activeQuery;
                    h.activeQuery = "";
                }
                // The rail scrolls back to the restored category once the results arrive.
                h.scrollPending = true;
                h.groupAdapter.notifyDataSetChanged();
                h.submitSearch();
                break;
        }
    }
}
