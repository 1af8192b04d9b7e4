/*
 * Opens the match-schedule dialog the way the home screen does, waits for its match list to fill
 * from the stubs server, then drives it with clicks and typed filter text. openSchedule finds the
 * dialog as the latest one shown, finds the RecyclerView backed by a ChannelAdapter, and polls
 * with waitFor until items arrive. Every test relies on those fields being set in that order. The
 * tests click day labels by climbing from the label text to a clickable parent. They lay out the
 * window at 1280x720 so the list has child views to click, then check the live-guide search and
 * the chip counts.
 */
package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.iptv.MatchInfo;
import shop.narutoonline.red.android.MainActivity;
import stubs.StubsRig;

/**
 * The "Jogos do Dia" dialog as the home screen opens it (MainActivity.showMatchSchedule), with the
 * matches of stubs/data/sports.json served by the stubs server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MatchDayDialogTest extends StubsRig {
    private MainActivity activity;
    private Dialog dialog;
    private View root;
    private RecyclerView list;

    @Before
    public void openSchedule() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showMatchSchedule(false);
        // ShadowDialog records only the last dialog shown, so this must run right after
        // showMatchSchedule, before anything else opens a dialog.
        dialog = ShadowDialog.getLatestDialog();
        root = dialog.getWindow().getDecorView();
        list = findMatchList(root);
        assertNotNull(list);
        // Matches load off the main thread, so the adapter starts empty; waitFor pumps the main
        // looper until at least one match is bound.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void watchSearchesTheLiveGuideForTheBroadcasters() {
        // The first match is read before the click so its channels can be compared with the search
        // the activity receives.
        MatchInfo match = (MatchInfo) ((ChannelAdapter) list.getAdapter()).items.get(0);
        // RecyclerView creates no child views until it is measured and laid out; without this,
        // getChildAt(0) returns null.
        layout();
        // Choosing a match closes the dialog and switches the activity to the live screen.
        list.getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("live", activity.screenMode);
        // Every match of today in sports.json names its channels; the guide searches them all.
        assertEquals(String.join(" | ", match.channels), activity.liveSearch);
        // The search must equal one of these single names, which also means today's first match
        // lists exactly one channel.
        assertTrue(Arrays.asList("Futebol Ao Vivo", "Esporte Total").contains(activity.liveSearch));
    }

    @Test
    public void aMatchWithoutChannelsSearchesTheUsualBroadcasters() throws Exception {
        // Yesterday has Fortaleza x Sport, which lists no channel.
        clickLabel("Ontem");
        // Changing the day reloads in the background, so the wait is for the Fortaleza match
        // itself rather than for any item.
        waitFor(() -> {
            for (Object item : ((ChannelAdapter) list.getAdapter()).items) {
                if ("Fortaleza".equals(((MatchInfo) item).home)) return true;
            }
            return false;
        });
        // Lowercase text still finds "Fortaleza", and the count is checked with no wait, so
        // filtering happens at once and ignores case.
        findField(root).setText("fortaleza");
        assertEquals(1, list.getAdapter().getItemCount());
        layout();
        list.getChildAt(0).performClick();
        // With no channel on the match, the fallback search joins four broadcaster names with the
        // same " | " separator used for listed channels.
        assertEquals("Premiere | SporTV | ESPN | Caz\u00e9TV", activity.liveSearch);
        assertEquals("live", activity.screenMode);
    }

    @Test
    public void eachChipCountsTheMatchesOfItsCompetition() throws Exception {
        // Yesterday: one Série B match (Fortaleza x Sport), none of the other sports.
        clickLabel("Ontem");
        // Chip labels carry their count in parentheses, so finding the exact text checks the count
        // and also waits out the day's reload.
        waitFor(() -> findText(root, "S\u00e9rie B/C/D (1)") != null);
        assertNotNull(findText(root, "F1, T\u00eanis & NFL (0)"));
        // Today: the Brasileirão matches count under Série A & Copa BR.
        clickLabel("Hoje");
        waitFor(() -> findText(root, "S\u00e9rie B/C/D (0)") != null);
        // Asserting that the zero-count label is absent shows the chip counts at least one match
        // today, without fixing how many.
        assertNull(findText(root, "S\u00e9rie A & Copa BR (0)"));
        assertNotNull(findText(root, "F1, T\u00eanis & NFL (0)"));
    }

    private void layout() {
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
    }

    private void clickLabel(String text) {
        View view = findText(root, text);
        while (view != null && !view.hasOnClickListeners()) view = (View) view.getParent();
        assertNotNull(text, view);
        view.performClick();
    }

    /** Lets the background loads post to the main looper, in small steps of the fake clock. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds: idleFor runs main-looper tasks due within 10 ms of fake time, and the
        // real sleep gives worker threads time to post results.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Checking once more after the loop makes a timeout fail here instead of letting the
        // caller go on with stale views.
        assertTrue(done.getAsBoolean());
    }

    private static RecyclerView findMatchList(View view) {
        // Depth-first search that returns the first RecyclerView whose adapter is a
        // ChannelAdapter; any other RecyclerView is passed over.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof ChannelAdapter) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findMatchList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        // Exact, case-sensitive match on the whole text; buttons and EditTexts count as well
        // because they extend TextView.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static EditText findField(View view) {
        // Returns the first EditText in depth-first order, so a later field in the dialog is never
        // reached.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findField(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
