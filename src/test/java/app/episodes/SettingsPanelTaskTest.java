package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.iptv.PlayerSettings;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/** The settings dialog's tabs, opened as the login and home screens open them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTaskTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View open(int tab) {
        activity.menus.showSettingsMenu(tab, new MainActivityEventListener(activity, 16));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void languageTabSetsTheClockAndTheGuideOffset() {
        View root = open(3);
        ((View) EpisodePanelCallbackTest.find(root, "12 horas (AM/PM)").getParent()).performClick();
        View plusButton = (View) EpisodePanelCallbackTest.find(root, "+1h").getParent();
        plusButton.performClick();
        plusButton.performClick();
        PlayerSettings saved = activity.contentManager.store.getPlayerSettings();
        assertFalse(saved.showControls);
        assertEquals(2, saved.volume);
        assertNotNull(EpisodePanelCallbackTest.find(root, "+2h"));
    }

    @Test
    public void everyTabBuilds() {
        String[] firstLines = {"Formato preferido ao vivo", "Alterar PIN parental (4 dígitos)",
                "Faça login para gerenciar as categorias da sua lista.", "Formato do relógio no Guia EPG",
                "Limpar histórico", "Identidade do dispositivo"};
        for (int tab = 0; tab < firstLines.length; tab++) {
            assertNotNull(firstLines[tab], EpisodePanelCallbackTest.find(open(tab), firstLines[tab]));
        }
    }
}
