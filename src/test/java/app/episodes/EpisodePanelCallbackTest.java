/*
 * Robolectric tests that open a series from MainActivity and inspect the details dialog it shows.
 * Two recursive helpers walk the dialog's view tree depth first: find returns the first TextView
 * whose text equals the given string, findList the first RecyclerView; LoginPanelTest reuses find.
 * Because the load finishes on another thread, each test alternates advancing the main looper and
 * sleeping, up to 200 rounds of 10 ms, until the awaited text appears, then asserts.
 */
package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.iptv.CatalogItem;
import shop.narutoonline.red.android.MainActivity;

/** Opening a series fills the details dialog with its seasons and episodes. */
@RunWith(RobolectricTestRunner.class)
public class EpisodePanelCallbackTest {

    /**
     * Depth first in child order; returns null when nothing matches, so callers can assert or poll
     * on it. Buttons extend TextView, so button labels are found too.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns on the first RecyclerView met and does not search inside its rows.
     */
    static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void seriesShowsSeasonChipWatchButtonAndEpisodes() throws Exception {
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Demo mode answers the series load locally: season "1" with episodes 1 and 2.
        activity.contentManager.demoMode = true;
        CatalogItem series = new CatalogItem();
        series.kind = "series";
        series.id = "900";
        series.name = "Casa do Farol";
        // openItem shows the dialog at once; its contents arrive later.
        activity.openItem(series);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The decor view is the root of everything in the dialog's window.
        View root = dialog.getWindow().getDecorView();
        // The load runs on the client's executor and is delivered on the main looper.
        for (int i = 0; i < 200 && find(root, "Temporada 1") == null; i++) {
            // Both steps are needed: idleFor runs work already posted to the main thread, and the
            // sleep gives the background load time to post; the loop stops early once the text
            // appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertNotNull(find(root, "Temporada 1"));
        assertNotNull(find(root, "Assistir S1E1"));
        // One adapter item per episode, two in all.
        assertEquals(2, findList(root).getAdapter().getItemCount());
    }

    @Test
    public void failedLoadOffersARetry() throws Exception {
        // Demo mode stays off in this test, so the load takes the failing path.
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CatalogItem series = new CatalogItem();
        series.kind = "series";
        series.id = "900";
        series.name = "Casa do Farol";
        // No session: the series load fails with the repository's own message.
        activity.openItem(series);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (int i = 0; i < 200 && find(root, "Tentar novamente") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The retry button and the error message are both found as plain text.
        assertNotNull(find(root, "Tentar novamente"));
        assertNotNull(find(root, "Sessão expirada."));
    }
}
