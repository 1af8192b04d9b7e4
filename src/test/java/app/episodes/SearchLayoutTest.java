/*
 * Tests the catalog screen two ways. End to end, it logs in against a local HTTP server from
 * ChannelGuideViewTest and opens the movie catalog. Directly, it builds a ListPage by hand and
 * passes it to bindResult. The end-to-end tests wait on the grid's item count after each action,
 * because loads run in the background, and lay the catalog out at 1280x720 before touching child
 * views. They cover typed search, the sort menu, the group list and opening a title's details. The
 * direct test checks the labels and visibility that bindResult derives from a page's counts.
 */
package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.iptv.CatalogItem;
import app.iptv.ListPage;
import app.iptv.MediaTrack;
import shop.narutoonline.red.android.MainActivity;

/** The catalog as MainActivity builds it, bound to a page in SectionLoadTask's shape. */
@RunWith(RobolectricTestRunner.class)
public class SearchLayoutTest {
    private MainActivity activity;
    private SearchLayout catalog;

    @Before
    public void setUp() {
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        catalog = activity.catalogView;
    }

    private void layout() {
        catalog.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        catalog.layout(0, 0, 1280, 720);
    }

    private String firstTitle() {
        return ((CatalogItem) catalog.gridAdapter.items.get(0)).name;
    }

    @Test
    public void gridPostersShareRowsAndATypedSearchOpensTheTitle() throws Exception {
        // loginAna starts the server the catalog loads from; finally stops it so a failing test
        // does not leave it running.
        HttpServer server = ChannelGuideViewTest.loginAna(activity);
        try {
            MainActivity.openCatalog(activity, "movie", "");
            // The served account has four movies, so this wait also checks that the whole first
            // page arrived.
            MatchDayDialogTest.waitFor(() -> catalog.gridAdapter.getItemCount() == 4);
            layout();
            // Equal tops mean the first two posters share a row, so the grid lays out more than
            // one column.
            assertEquals(catalog.gridList.getChildAt(0).getTop(), catalog.gridList.getChildAt(1).getTop());
            // Typing alone starts the search; the grid then shrinks to the single matching title.
            catalog.searchInput.setText("fuga");
            MatchDayDialogTest.waitFor(() -> catalog.gridAdapter.getItemCount() == 1);
            assertEquals("Fuga na Fronteira", firstTitle());
            layout();
            // Clicking the poster opens the details dialog, and the watch button appears once its
            // details have loaded.
            catalog.gridList.getChildAt(0).performClick();
            View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            MatchDayDialogTest.waitFor(() -> EpisodePanelCallbackTest.find(details, "Assistir filme") != null);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sortAndAGroupOfThePanelReloadTheGrid() throws Exception {
        HttpServer server = ChannelGuideViewTest.loginAna(activity);
        try {
            MainActivity.openCatalog(activity, "movie", "");
            MatchDayDialogTest.waitFor(() -> catalog.gridAdapter.getItemCount() == 4);
            catalog.sortButton.performClick();
            PopupMenu sorts = ShadowPopupMenu.getLatestPopupMenu();
            // Menu item index 2 is chosen by position; the grid reloads, and the wait is for the
            // title that sort puts first.
            shadowOf(sorts).getOnMenuItemClickListener().onMenuItemClick(sorts.getMenu().getItem(2));
            MatchDayDialogTest.waitFor(() -> "Risos de Família".equals(firstTitle()));
            layout();
            int row = 0;
            while (!"Documentários".equals(((MediaTrack) catalog.groupAdapter.items.get(row)).subtitle)) row++;
            // findViewHolderForAdapterPosition needs the layout above; clicking the row loads that
            // group alone.
            catalog.groupList.findViewHolderForAdapterPosition(row).itemView.performClick();
            MatchDayDialogTest.waitFor(() -> catalog.gridAdapter.getItemCount() == 1);
            assertEquals("Oceanos Profundos", firstTitle());
        } finally {
            server.stop(0);
        }
    }

    private static CatalogItem movie(String id, String name) {
        CatalogItem item = new CatalogItem();
        item.kind = "movie";
        item.id = id;
        item.name = name;
        return item;
    }

    private static String label(LinearLayout button) {
        // Returns the first TextView child, the button's visible label, or null if it has none.
        for (int i = 0; i < button.getChildCount(); i++) {
            if (button.getChildAt(i) instanceof TextView) return ((TextView) button.getChildAt(i)).getText().toString();
        }
        return null;
    }

    @Test
    public void searchResultShowsTheTotalAndTheOtherType() {
        // The fields are set directly, so bindResult sees a typed query with group 2 selected and
        // no active query.
        catalog.searchInput.setText("fuga");
        catalog.filter = "movie";
        catalog.activeQuery = "";
        catalog.selectedCategory = "2";
        List groups = Arrays.asList(new MediaTrack("", "Todos", false, false, 2), new MediaTrack("2", "Ação", false, false, 1));
        List items = new ArrayList(Arrays.asList(movie("501", "Fuga na Fronteira"), movie("502", "Fuga de Inverno")));
        // SectionLoadTask: page = items found, pageSize = hits in every group, total = hits
        // outside the group, then the other type, its count and its first items.
        ListPage page = new ListPage(groups, items, items.size(), 0, 0, "series",
                1, Collections.singletonList(movie("900", "Fuga em Série")));
        catalog.bindResult(page);
        // With a search inside one group, the see-all button shows the total of 2 and a way back
        // to the category.
        assertEquals("Total (2) · Voltar p/ categoria", label(catalog.seeAllButton));
        assertEquals(View.VISIBLE, catalog.seriesButton.getVisibility());
        // The other type's count, 1, goes into the series button, which is shown because that
        // count is above zero.
        assertEquals("Em Séries (1) ›", label(catalog.seriesButton));
        assertEquals(2, catalog.groupAdapter.getItemCount());
        // Items were found, so the empty state stays hidden.
        assertEquals(View.GONE, catalog.emptyState.getVisibility());
    }
}
