package app.episodes;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.iptv.CatalogItem;
import app.iptv.ListPage;
import app.iptv.MediaTrack;
import shop.narutoonline.red.android.MainActivity;

/** The catalog as MainActivity builds it, bound to a page in SectionLoadTask's shape. */
@RunWith(RobolectricTestRunner.class)
public class SearchLayoutTest {
    private SearchLayout catalog;

    @Before
    public void setUp() {
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        catalog = activity.catalogView;
    }

    private static CatalogItem movie(String id, String name) {
        CatalogItem item = new CatalogItem();
        item.kind = "movie";
        item.id = id;
        item.name = name;
        return item;
    }

    private static String label(LinearLayout button) {
        for (int i = 0; i < button.getChildCount(); i++) {
            if (button.getChildAt(i) instanceof TextView) return ((TextView) button.getChildAt(i)).getText().toString();
        }
        return null;
    }

    @Test
    public void searchResultShowsTheTotalAndTheOtherType() {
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
        assertEquals("Total (2) · Voltar p/ categoria", label(catalog.seeAllButton));
        assertEquals(View.VISIBLE, catalog.seriesButton.getVisibility());
        assertEquals("Em Séries (1) ›", label(catalog.seriesButton));
        assertEquals(2, catalog.horizontalAdapter.getItemCount());
        assertEquals(View.GONE, catalog.emptyState.getVisibility());
    }
}
