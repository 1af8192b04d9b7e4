package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.iptv.ContentRepository;
import app.iptv.MediaInfo2;
import app.iptv.PanelConfig;
import app.iptv.PlayerSettings;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/** The settings dialog's tabs, opened as the login and home screens open them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTaskTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // Set before the activity is built, so the address is already in place when the activity
        // creates its data layer.
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View open(int tab) {
        // Tab indexes as the tests below show them: 0 is the player tab, 2 the categories tab and
        // 3 the clock and guide tab. The dialog is shown at once, so the latest dialog is the one
        // just opened.
        activity.menus.showSettingsMenu(tab, new MainActivityEventListener(activity, 16));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void languageTabSetsTheClockAndTheGuideOffset() {
        View root = open(3);
        ((View) EpisodePanelCallbackTest.find(root, "12 horas (AM/PM)").getParent()).performClick();
        // The +1h row is found once and clicked twice. The offset adds up, so after two clicks it
        // reads 2 and the label switches to +2h.
        View plusButton = (View) EpisodePanelCallbackTest.find(root, "+1h").getParent();
        plusButton.performClick();
        plusButton.performClick();
        // The clock choice is stored in showControls, where 12-hour gives false. The guide offset
        // in hours is stored in volume.
        PlayerSettings saved = activity.contentManager.store.getPlayerSettings();
        assertFalse(saved.showControls);
        assertEquals(2, saved.volume);
        assertNotNull(EpisodePanelCallbackTest.find(root, "+2h"));
    }

    @Test
    public void playerTabKeepsTheLiveFormatAndTheAspect() {
        View root = open(0);
        ((View) EpisodePanelCallbackTest.find(root, "MPEG-TS (.ts)").getParent()).performClick();
        ((View) EpisodePanelCallbackTest.find(root, "Zoom").getParent()).performClick();
        PlayerSettings saved = activity.contentManager.store.getPlayerSettings();
        // The live format is kept in audioTrack as its extension, and the Zoom aspect is saved as
        // cover in fitMode.
        assertEquals("ts", saved.audioTrack);
        assertEquals("cover", saved.fitMode);
    }

    @Test
    public void everyTabBuilds() {
        // Each entry is a line shown by the tab at the same index, so the loop checks that tabs 0
        // to 5 all build. On failure the assertion message names the missing text.
        String[] firstLines = {"Formato preferido ao vivo", "Alterar PIN parental (4 dígitos)",
                "Faça login para gerenciar as categorias da sua lista.", "Formato do relógio no Guia EPG",
                "Limpar histórico", "Identidade do dispositivo"};
        for (int tab = 0; tab < firstLines.length; tab++) {
            assertNotNull(firstLines[tab], EpisodePanelCallbackTest.find(open(tab), firstLines[tab]));
        }
    }

    /** Clicks the button labelled text once it shows up; the list loads on the client's executor. */
    private void click(View root, String text) throws InterruptedException {
        // Up to 200 rounds of 10 ms on both the fake main-looper clock and the real clock, about
        // two seconds. If the text never shows up, the find after the loop returns null and the
        // click throws.
        for (int i = 0; i < 200 && EpisodePanelCallbackTest.find(root, text) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        ((View) EpisodePanelCallbackTest.find(root, text).getParent()).performClick();
    }

    @Test
    public void categoriesTabHidesAndProtectsAndAsksThePinToUnprotect() throws Exception {
        ContentRepository repository = activity.contentManager;
        // The demo catalog answers locally, with one category "1" of each type.
        repository.demoMode = true;
        // The session is set directly instead of through a login. Its providerId is the prefix of
        // every category key checked below.
        MediaInfo2 session = new MediaInfo2();
        session.token = "Demonstração";
        session.providerId = "dal-red-demo";
        session.extra = new PanelConfig();
        repository.session = session;
        View root = open(2);
        click(root, "Ocultar");
        // Keys have the form provider:kind:categoryId, and hiding a category adds its key to
        // favoriteIds.
        assertTrue(repository.store.getPlayerSettings().favoriteIds.contains("dal-red-demo:live:1"));
        click(root, "Proteger");
        // Protecting the category adds the same key to recentIds.
        assertTrue(repository.store.getPlayerSettings().recentIds.contains("dal-red-demo:live:1"));
        click(root, "Desproteger");
        // The parental lock is closed, so the PIN is asked first and nothing changes yet.
        assertNotNull(EpisodePanelCallbackTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Digite o PIN para remover a proteção"));
        // The key is still in recentIds, because the click only opened the PIN dialog.
        assertTrue(repository.store.getPlayerSettings().recentIds.contains("dal-red-demo:live:1"));
    }
}
