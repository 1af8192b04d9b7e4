/*
 * Robolectric tests that drive the live-channel guide inside a fully set-up MainActivity. Each
 * test builds the activity with the dalred.stubs property set; the sort-and-search test instead
 * starts the stub HTTP server, logs in through loginAna and polls with MatchDayDialogTest.waitFor
 * until background loads land. Layout is forced by hand at 1280 by 720 because a RecyclerView only
 * creates row views after a layout pass. The number-entry test advances the main looper's clock
 * instead of waiting in real time.
 */
package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import app.iptv.CatalogItem;
import app.iptv.ContentRepository;
import app.iptv.MediaTrack;
import shop.narutoonline.red.android.MainActivity;
import stubs.StubServer;

/** The live guide as MainActivity builds it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelGuideViewTest {
    private MainActivity activity;
    private ChannelGuideView live;

    @Before
    public void setUp() {
        // Set before the activity is built, so its start-up requests already use this address.
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        live = activity.liveView;
    }

    @Test
    public void epgLinesSurviveARebuild() {
        CatalogItem channel = new CatalogItem();
        channel.kind = "live";
        channel.id = "101";
        channel.name = "Canal Notícias";
        live.updateChannelInfo(channel, false, false, "");
        // The demo programme list supplies the current and next titles asserted below.
        live.updateEpgInfo(ContentRepository.demoProgrammes());
        // A rotation rebuilds the views; the guide lines must come back with them.
        live.refreshView();
        assertEquals("Canal Notícias", live.programTitleText.getText().toString());
        // endsWith, since each title is only the end of its guide line.
        assertTrue(live.currentProgramText.getText().toString().endsWith("Sessão de Testes Visuais"));
        assertTrue(live.nextProgramText.getText().toString().endsWith("Bloco Técnico 16:9"));
    }

    @Test
    public void groupRowSelectsTheGroupKey() {
        activity.showScreen("live");
        // Group rows as SectionLoadTask gives them: key, label, locked, flagged, count.
        live.groupAdapter.items.add(new MediaTrack("", "Todos", false, false, 3));
        // Added after the empty-key row, so this group sits at row 1.
        live.groupAdapter.items.add(new MediaTrack("2", "Esportes", false, false, 2));
        live.groupAdapter.notifyDataSetChanged();
        // Without a measure and layout pass the RecyclerView has no child views and getChildAt(1)
        // would be null.
        live.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        live.layout(0, 0, 1280, 720);
        // The click must update both the view's selection and the activity's stored group, and
        // indexOfCategory maps the key back to row 1.
        live.groupRecycler.getChildAt(1).performClick();
        assertEquals("2", live.selectedGroup);
        assertEquals("2", activity.liveGroup);
        assertEquals(1, live.groupAdapter.indexOfCategory(live.selectedGroup));
    }

    @Test
    public void sortSearchAndARowOfTheChannelList() throws Exception {
        HttpServer server = loginAna(activity);
        try {
            activity.openLive("");
            // Polls until the six channels of the stub list have loaded.
            MatchDayDialogTest.waitFor(() -> live.channelAdapter.items.size() == 6);
            live.sortButton.performClick();
            PopupMenu sorts = ShadowPopupMenu.getLatestPopupMenu();
            // Calls the popup's listener directly with the third entry (index 2), which the next
            // assertions show is name, descending.
            shadowOf(sorts).getOnMenuItemClickListener().onMenuItemClick(sorts.getMenu().getItem(2));
            MatchDayDialogTest.waitFor(() -> "Notícias Agora".equals(((CatalogItem) live.channelAdapter.items.get(0)).name));
            assertEquals("name_desc", activity.liveSort);
            // Typing waits 280 ms after the last key, then searches within the sort.
            live.searchEditText.setText("jornal");
            // The search narrows the six channels to one.
            MatchDayDialogTest.waitFor(() -> live.channelAdapter.items.size() == 1);
            // The list was refilled, so it is laid out again before its first row holder can be
            // fetched.
            live.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
            live.layout(0, 0, 1280, 720);
            ItemHolder row = (ItemHolder) live.channelRecycler.findViewHolderForAdapterPosition(0);
            assertEquals("1", row.indexView.getText().toString());
            assertEquals("Jornal 24h", row.nameView.getText().toString());
            row.row.performClick();
            assertEquals("Jornal 24h", activity.currentChannel.name);
        } finally {
            // Stopped in finally so a failed assertion does not leave the server's port open for
            // later tests.
            server.stop(0);
        }
    }

    /** Starts the stubs server and logs in as ana of stubs/data/panel.json, as an Xtream account. */
    static HttpServer loginAna(MainActivity activity) throws Exception {
        // Port 0 lets the system pick a free port, read back from the server address.
        HttpServer server = StubServer.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Points the app at this server before the login is submitted.
        System.setProperty("dalred.stubs", base);
        MainActivity.submitLogin(activity, "xc", "", base, "", "ana", "ana123", "");
        // The login counts as done once the activity switches to the home screen.
        MatchDayDialogTest.waitFor(() -> "home".equals(activity.screenMode));
        return server;
    }

    @Test
    public void typedChannelNumberIsCommittedAfterAPause() {
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        // Before the pause the overlay shows the digits typed so far with a trailing underscore.
        assertEquals("Canal 12_", live.channelNumberOverlay.getText().toString());
        // Advancing the main looper by 1400 ms runs the delayed commit, after which channelDigits
        // is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(0, live.channelDigits.length());
        // No list is loaded, so number 12 is not found.
        assertEquals("Canal 12 não encontrado", live.channelNumberOverlay.getText().toString());
    }
}
