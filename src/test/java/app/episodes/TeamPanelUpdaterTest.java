/*
 * Opens the match-day dialog on a set-up MainActivity and picks a club from the built-in picker.
 * It then checks that the club is stored as the favourite team and that the picker gives way to
 * that team's panel. The picker and the action buttons are found by tag, and the labels by their
 * text.
 */
package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.filter.PlayerOverlayMenus;
import shop.narutoonline.red.android.MainActivity;

/** "Meu Time" in the match-day dialog, opened as the home team pill opens it. */
@RunWith(RobolectricTestRunner.class)
public class TeamPanelUpdaterTest {

    @Test
    public void pickingATeamShowsItsPanel() {
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog appears at once, so the next line can take it as the latest dialog.
        activity.showMatchSchedule(true);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // With no favourite the picker lists the built-in clubs.
        View flamengo = PlayerOverlayMenus.findViewByTag(root, "team:819");
        assertNotNull(flamengo);
        flamengo.performClick();
        // The click stores the tag's id, 819, as the favourite in channelStore.
        assertEquals("819", activity.contentManager.channelStore.getFavorite().id);
        assertNotNull(PlayerOverlayMenus.findViewByTag(root, "action:change"));
        // A newly picked favourite starts with the 30-minute notice turned off.
        assertNotNull(EpisodePanelCallbackTest.find(root, "Notificar 30 min antes: OFF"));
        assertNotNull(EpisodePanelCallbackTest.find(root, "Flamengo"));
    }
}
