/*
 * Exercises the app's main user paths end to end. Each test starts from a fresh activity, logs in
 * against the stubs server and drives screens through MainActivity's own entry points. It then
 * reads screenMode, currentStream and the views to confirm where the app ended up. Background
 * loads are awaited with waitFor, while dialogs opened on the main thread are checked at once
 * through ShadowDialog. The helpers at the end reproduce user gestures: two previews for full
 * screen, the Futebol button with its dialog, and picking episode 1 from a series' details dialog.
 */
package shop.narutoonline.red.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.episodes.EpisodeAdapter;
import app.iptv.CatalogItem;
import app.iptv.LoadException;
import app.iptv.StreamInfo;
import app.iptv.TaskCallable;
import app.media2.PlaybackState;

/** The app's jobs, through MainActivity as Robolectric starts it, against the stubs server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class MainActivityTest extends AppRig {

    @Test
    public void startsOnLoginAndGoesHomeAfterAnXtreamLogin() throws Exception {
        assertEquals("login", activity.screenMode);
        assertEquals(View.VISIBLE, activity.loginView.getVisibility());
        loginAna();
        assertEquals(View.VISIBLE, activity.homeView.getVisibility());
        assertEquals(View.GONE, activity.loginView.getVisibility());
    }

    @Test
    public void loginByAccessCodeGoesHome() throws Exception {
        // Only the access code is filled; the server maps that code to the same account, as the
        // username check below shows.
        MainActivity.submitLogin(activity, "code", "482913", "", "", "", "", "");
        waitFor(() -> "home".equals(activity.screenMode));
        assertEquals("home", activity.screenMode);
        assertEquals("ana", activity.contentManager.session.extra.username);
    }

    @Test
    public void loginByM3uListGoesHome() throws Exception {
        // The empty fields are the Xtream ones; the list URL and its display name fill the rest.
        MainActivity.submitLogin(activity, "m3u", "", "", base + "/lists/lista.m3u", "", "", "Minha M3U");
        waitFor(() -> "home".equals(activity.screenMode));
        assertEquals("home", activity.screenMode);
    }

    @Test
    public void homeOpensEachScreenAndBackReturnsHome() throws Exception {
        loginAna();
        openGuide();
        assertEquals("live", activity.screenMode);
        activity.handleBack();
        assertEquals("home", activity.screenMode);
        // openCatalog switches screen at once, while its items load later.
        MainActivity.openCatalog(activity, "movie", "");
        assertEquals("catalog", activity.screenMode);
        activity.handleBack();
        assertEquals("home", activity.screenMode);
        activity.showMatchSchedule(false);
        Dialog schedule = ShadowDialog.getLatestDialog();
        assertTrue(schedule.isShowing());
        // Back on the dialog dismisses it without changing the screen underneath.
        schedule.onBackPressed();
        assertFalse(schedule.isShowing());
        activity.homeView.settingsButton.performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // A new dialog, not the schedule one shown again.
        assertNotSame(schedule, settings);
        assertTrue(settings.isShowing());
        settings.onBackPressed();
        assertFalse(settings.isShowing());
        assertEquals("home", activity.screenMode);
    }

    @Test
    public void channelPreviewedInTheGuideThenFullScreen() throws Exception {
        loginAna();
        openGuide();
        CatalogItem jornal = channel("Jornal 24h");
        activity.previewChannel(jornal);
        assertSame(jornal, activity.currentChannel);
        assertEquals("live", activity.screenMode);
        // In preview, the player view sits inside the guide's preview area.
        assertSame(activity.liveView.previewView, activity.videoPlayer.getParent());
        // The URL is built from the panel host, the credentials and stream id 1001; only the part
        // before the extension is checked.
        assertTrue(activity.currentStream.url.contains("/live/ana/ana123/1001."));
        // Previewing the playing channel again opens it full screen.
        activity.previewChannel(jornal);
        assertEquals("player", activity.screenMode);
        // fallbackScreen records where Back returns to from full screen.
        assertEquals("live", activity.fallbackScreen);
        // Back leaves the stream running in the guide's preview.
        activity.handleBack();
        assertEquals("live", activity.screenMode);
        assertSame(jornal, activity.currentChannel);
        // Back moves the same player back into the preview instead of stopping it.
        assertSame(activity.liveView.previewView, activity.videoPlayer.getParent());
    }

    @Test
    public void filmFromTheCatalogDetails() throws Exception {
        loginAna();
        MainActivity.openCatalog(activity, "movie", "");
        CatalogItem film = catalogItem("Fuga na Fronteira");
        activity.openItem(film);
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The watch button appears only after the details finish loading.
        waitFor(() -> withText(details, "Assistir filme") != null);
        click(details, "Assistir filme");
        waitFor(() -> "player".equals(activity.screenMode));
        assertEquals("player", activity.screenMode);
        assertTrue(activity.currentStream.url.contains("/movie/ana/ana123/2001.mp4"));
        // Leaving a film takes two Backs, then the catalog comes back.
        activity.handleBack();
        // The first Back does not leave the film; only the second does.
        assertEquals("player", activity.screenMode);
        // Taken before leaving so the test can see the catalog replace its results.
        Object shown = activity.catalogView.lastSections;
        activity.handleBack();
        assertEquals("catalog", activity.screenMode);
        assertNull(activity.currentStream);
        // The catalog reruns its search; the result lands before the test ends.
        waitFor(() -> activity.catalogView.lastSections != shown);
        assertNotSame(shown, activity.catalogView.lastSections);
    }

    @Test
    public void episodeFromASeriesAndAutoNext() throws Exception {
        loginAna();
        playFirstEpisode();
        assertEquals("1", activity.currentEpisode.episode);
        assertTrue(activity.currentStream.url.contains("/series/ana/ana123/30011."));
        // The media ends: the next episode of the season starts by itself.
        activity.lastPlaybackState = new PlaybackState("ended", 2700000L, 2700000L, 0L, false, false, true);
        // Calls the end callback directly, as the player would; with an ended state, the next
        // episode starts.
        activity.videoPlayer.host.onPlaybackEnded();
        assertEquals("player", activity.screenMode);
        assertEquals("2", activity.currentEpisode.episode);
        assertTrue(activity.currentStream.url.contains("/series/ana/ana123/30012."));
    }

    @Test
    public void declinedNextEpisodeLeavesThePlayerAtTheEnd() throws Exception {
        loginAna();
        playFirstEpisode();
        // The panel's cancel button, while the episode still plays.
        activity.videoPlayer.host.onPlaybackEnded();
        activity.lastPlaybackState = new PlaybackState("ended", 2700000L, 2700000L, 0L, false, false, true);
        Object shown = activity.catalogView.lastSections;
        // The second end, now with an ended state, goes to the catalog because the next episode
        // was declined.
        activity.videoPlayer.host.onPlaybackEnded();
        assertEquals("catalog", activity.screenMode);
        assertNull(activity.currentEpisode);
        // The catalog reruns its search; the result lands before the test ends.
        waitFor(() -> activity.catalogView.lastSections != shown);
        assertNotSame(shown, activity.catalogView.lastSections);
    }

    @Test
    public void channelUpDownAndATypedNumber() throws Exception {
        loginAna();
        openGuide();
        CatalogItem jornal = channel("Jornal 24h");
        watchFullScreen(jornal);
        int index = activity.liveChannels.indexOf(jornal);
        // zapChannel moves by position in liveChannels and keeps the channel it left in
        // previousChannel.
        activity.zapChannel(1);
        assertSame(activity.liveChannels.get(index + 1), activity.currentChannel);
        assertSame(jornal, activity.previousChannel);
        activity.zapChannel(-1);
        assertSame(jornal, activity.currentChannel);
        // 5 is a channel number, not a list position.
        MainActivity.tuneChannelNumber(activity, 5, true);
        assertEquals("Desenhos Kids", activity.currentChannel.name);
        // 99 matches no channel, so the current one stays.
        MainActivity.tuneChannelNumber(activity, 99, true);
        assertEquals("Desenhos Kids", activity.currentChannel.name);
    }

    @Test
    public void sleepTimerEndsPlayback() throws Exception {
        loginAna();
        openGuide();
        watchFullScreen(channel("Jornal 24h"));
        activity.setSleepTimer(30, true);
        assertEquals("Parar em 30m", activity.playerView.sleepTimerLabel.getText().toString());
        assertEquals("Despertador ajustado para 30 minutos.", ShadowToast.getTextOfLatestToast());
        // Moves the deadline into the past and runs the timer tick by hand instead of waiting 30
        // minutes.
        activity.sleepDeadlineMillis = System.currentTimeMillis() - 1L;
        activity.sleepTimerRunnable.run();
        assertEquals(0, activity.sleepMinutes);
        assertFalse("player".equals(activity.screenMode));
        assertNull(activity.currentStream);
    }

    @Test
    public void lockedChannelAsksForTheParentalPin() throws Exception {
        loginAna();
        openGuide();
        CatalogItem prive = channel("Canal Priv\u00ea");
        assertTrue(prive.locked);
        activity.previewChannel(prive);
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        assertNotNull(withText(pin.getWindow().getDecorView(), "PIN parental"));
        // Nothing plays until the PIN is entered, so no channel or stream is set.
        assertNull(activity.currentChannel);
        assertNull(activity.currentStream);
    }

    @Test
    public void updateCheckShowsItsDialog() throws Exception {
        loginAna();
        AppUtils.requestUpdateCheck(activity, activity.appConfig, true);
        // The check runs in the background, so its dialog is awaited.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // If no dialog appeared, the latest toast text becomes the failure message.
        assertNotNull(ShadowToast.getTextOfLatestToast(), update);
        assertTrue(update.isShowing());
        assertTrue(shadowOf(update).getMessage().toString().contains("2.4.0"));
    }

    @Test
    public void reconnectsWhenTheNetworkReturns() throws Exception {
        loginAna();
        openGuide();
        watchFullScreen(channel("Jornal 24h"));
        // Forces the error state without a real network failure.
        activity.videoPlayer.failWithError("NETWORK");
        activity.lastPlaybackState = activity.videoPlayer.snapshotState();
        assertEquals("error", activity.lastPlaybackState.state);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every callback registered with the connectivity service gets a loss and then a return,
        // which the activity treats as a reconnect.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(null);
            callback.onAvailable(null);
        }
        settle();
        assertEquals("Conex\u00e3o restabelecida. Reconectando...", ShadowToast.getTextOfLatestToast());
        assertNull(activity.videoPlayer.errorCode);
        assertFalse("error".equals(activity.videoPlayer.state));
        // The player reopens the stream that was current before the error.
        assertEquals(activity.currentStream.url, activity.videoPlayer.source.url);
    }

    @Test
    public void sessionRefusedByTheServerGoesBackToLoginWithTheMessage() throws Exception {
        loginAna();
        // The server no longer knows the stored session: the start-up check (TaskCallable 1, as
        // onCreate submits it) is refused.
        activity.contentManager.store.saveSessionToken("sessao-desconhecida");
        LoadException refused = null;
        try {
            // Runs the start-up check on the test thread so its LoadException can be caught
            // directly.
            new TaskCallable(1, activity.contentManager).call();
        } catch (LoadException e) {
            refused = e;
        }
        assertNotNull(refused);
        // Hands the refusal straight to the listener's onError, without the background executor.
        new MainActivityEventListener(activity, 6).onError(refused);
        assertEquals("login", activity.screenMode);
        // The refusal also clears the stored session.
        assertFalse(activity.contentManager.hasSession());
        assertEquals("Sess\u00e3o expirada. Fa\u00e7a login novamente.", activity.loginView.statusMessage);
        // The message shows under the form.
        assertEquals(View.VISIBLE, activity.loginView.errorLabel.getVisibility());
        assertEquals(activity.loginView.statusMessage, activity.loginView.errorLabel.getText().toString());
    }

    @Test
    public void guideFavoriteSavesTheChannelAndASecondClickRemovesIt() throws Exception {
        loginAna();
        openGuide();
        CatalogItem jornal = channel("Jornal 24h");
        activity.previewChannel(jornal);
        activity.liveView.favoriteButton.performClick();
        // The button's label switches to "Salvo" once the previewed channel is saved.
        assertNotNull(withText(activity.liveView.favoriteButton, "Salvo"));
        // The first argument selects the favourites list, so only the saved channel should load.
        activity.loadLiveChannels("__dal_red_fav__", "", "default", false, false);
        waitFor(() -> activity.liveChannels.size() == 1);
        assertEquals("Jornal 24h", ((CatalogItem) activity.liveChannels.get(0)).name);
        MainActivity.openCatalog(activity, "favorites", "");
        assertNotNull(catalogItem("Jornal 24h"));
        // A second click on the same channel removes it and restores the label.
        activity.liveView.favoriteButton.performClick();
        assertNotNull(withText(activity.liveView.favoriteButton, "Favorito"));
        assertFalse(activity.contentManager.isFavorite(jornal));
    }

    @Test
    public void soccerModeOpensLiveStreamsWithLowLatencyAndFilmsWithout() throws Exception {
        loginAna();
        openGuide();
        watchFullScreen(channel("Jornal 24h"));
        // Outside soccer mode, cross-protocol redirects stay off on the live spec.
        assertFalse(activity.videoPlayer.source.crossProtocolRedirectsAllowed);
        // Futebol, confirmed: the live stream reopens with the low-latency spec.
        turnOnSoccerMode();
        assertTrue(activity.videoPlayer.source.crossProtocolRedirectsAllowed);
        assertTrue(activity.videoPlayer.lowLatency);
        // Turning the mode off needs no confirmation dialog.
        activity.playerView.footballButton.performClick();
        assertFalse(activity.videoPlayer.lowLatency);
        // A film is never low latency, even in Modo Futebol.
        turnOnSoccerMode();
        StreamInfo film = new StreamInfo();
        film.url = base + "/movie/ana/ana123/2001.mp4";
        // Opens the film directly through openStream while soccer mode is on.
        activity.openStream(film, 0L, true);
        assertFalse(activity.videoPlayer.lowLatency);
    }

    /** The player's Futebol button, confirmed in its dialog. */
    void turnOnSoccerMode() {
        activity.playerView.footballButton.performClick();
        // The mode turns on only after the dialog's confirm button.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Entendi, ativar");
    }

    /** The guide's preview, then full screen, as a second tap on the playing channel does. */
    void watchFullScreen(CatalogItem channel) {
        activity.previewChannel(channel);
        activity.previewChannel(channel);
        assertEquals("player", activity.screenMode);
    }

    CatalogItem catalogItem(String name) throws Exception {
        // The catalog search loads in the background, so its first sections are awaited.
        waitFor(() -> !activity.catalogView.lastSections.isEmpty());
        for (Object item : activity.catalogView.lastSections) {
            if (((CatalogItem) item).name.equals(name)) return (CatalogItem) item;
        }
        throw new AssertionError("no title " + name);
    }

    void playFirstEpisode() throws Exception {
        MainActivity.openCatalog(activity, "series", "");
        activity.openItem(catalogItem("Casa do Farol"));
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A one-element array lets the lambda store the list it finds, since a lambda can only
        // read effectively final locals.
        RecyclerView[] episodes = new RecyclerView[1];
        waitFor(() -> (episodes[0] = episodeList(details)) != null && episodes[0].getAdapter().getItemCount() > 0);
        // The dialog is measured and laid out so the RecyclerView creates item views to click.
        layout(details);
        // The first item view is episode 1.
        episodes[0].getChildAt(0).performClick();
        waitFor(() -> "player".equals(activity.screenMode));
        assertEquals("player", activity.screenMode);
        assertEquals("Casa do Farol", activity.currentSeries.name);
    }

    static RecyclerView episodeList(View root) {
        // Finds the episode list by its adapter type, so other RecyclerViews in the dialog are
        // skipped.
        if (root instanceof RecyclerView && ((RecyclerView) root).getAdapter() instanceof EpisodeAdapter) return (RecyclerView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = episodeList(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
