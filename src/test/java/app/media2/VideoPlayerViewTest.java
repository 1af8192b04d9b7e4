/*
 * Drives the player view that MainActivity builds through real playback against the stubs panel.
 * Each test opens a stream spec and moves Robolectric's main-looper clock with idleUntil, which
 * also sleeps so the playback and network threads can post back. It then reads the player's public
 * fields and the activity's player screen. setUp brings up a fresh activity on the "player" screen
 * and takes its videoPlayer, and tearDown stops that player. Helpers that play an episode re-read
 * activity.videoPlayer afterwards, so later calls reach whichever player the activity then holds.
 */
package app.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.graphics.Color;
import android.util.Rational;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;


import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.iptv.CatalogItem;
import app.iptv.ContentTask;
import app.iptv.EpisodeInfo;
import app.iptv.MediaGroup;
import shop.narutoonline.red.android.MainActivityEventListener;

import shop.narutoonline.red.android.MainActivity;
import stubs.StubsRig;

/**
 * The player as MainActivity builds it (videoPlayer = new VideoPlayerView(this, new
 * MainActivityEventListener(this, 20))), fed with streams of the stubs Xtream panel.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest extends StubsRig {
    /**
     * The activity under test; the assertions read its videoPlayer, playerView and
     * lastPlaybackState.
     */
    MainActivity activity;
    /**
     * The player being exercised, kept in step with activity.videoPlayer.
     */
    VideoPlayerView player;

    @Before
    public void setUp() throws InterruptedException {
        // A phone with picture-in-picture, as MainActivity checks at creation.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.software.picture_in_picture", true);
        // setup() runs create, start and resume, so onCreate's checks, including the
        // picture-in-picture feature declared above, have already run.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's own start-up work (session check, login screen) settles first.
        idleUntil(() -> false, 100);
        activity.showScreen("player");
        player = activity.videoPlayer;
    }

    @After
    public void tearDown() {
        // Stops the player so its loading threads don't keep running after the test's assertions.
        player.stop();
    }

    /**
     * Wraps url in a HeroSlide with one User-Agent header and the given live flag; the remaining
     * arguments are the same for every stream these tests open.
     */
    static HeroSlide spec(String url, boolean live) {
        HashMap headers = new HashMap();
        headers.put("User-Agent", "DAL RED Android");
        return new HeroSlide(url, headers, live, false, 0L, false);
    }

    /** Advances the fake clock in small steps so the playback thread's delayed work runs. */
    static void idleUntil(BooleanSupplier done, int steps) throws InterruptedException {
        // done is checked before each step, so a condition already met costs nothing. With 1000
        // steps the wait is capped at 10 seconds of fake time, after which the loop just ends and
        // the caller's assertion reports the failure.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            // Runs main-looper tasks that fall due in the next 10 ms of fake time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // A real sleep is needed too, because the engine's loader and the HTTP requests run on
            // real threads that only post their results to the main looper.
            Thread.sleep(10);
        }
    }

    /** Logs in as ana and plays episode 1 of "Casa do Farol" as the series screen does. */
    EpisodeInfo playFirstEpisode() throws Exception {
        // The empty strings fill the login fields that an Xtream login leaves unused.
        MainActivity.submitLogin(activity, "xc", "", base, "", "ana", "ana123", "");
        // Up to 600 steps, about 6 seconds, for the login to land on home.
        idleUntil(() -> "home".equals(activity.screenMode), 600);
        CatalogItem series = new CatalogItem();
        series.kind = "series";
        series.id = "3001";
        series.name = "Casa do Farol";
        // Calls the season loader directly on the test thread, so the season's related list is
        // filled before playEpisode; its first entry is episode 1.
        MediaGroup season = (MediaGroup) new ContentTask(activity.contentManager, series, 1).call();
        EpisodeInfo first = (EpisodeInfo) season.related.get(0);
        activity.playEpisode(series, season, first);
        idleUntil(this::ready, 1000);
        assertTrue("episode reached READY", ready());
        // Picks up whatever player the activity holds after playEpisode, so later calls reach the
        // one that is playing.
        player = activity.videoPlayer;
        return first;
    }

    /** Records the picture-in-picture params the activity hands to the system. */
    @Implements(Activity.class)
    public static class PipRecorder extends ShadowActivity {
        /**
         * Static so the test can read it without the shadow instance. It keeps the last value set,
         * so the test waits for auto-enter to turn on rather than for any non-null params.
         */
        static PictureInPictureParams params;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            // Records the params without forwarding them; the test only needs what the activity
            // requested.
            PipRecorder.params = params;
        }
    }

    /**
     * Depth-first search for the first TextView whose whole text equals needle, unlike AppRig's
     * contains match; returns null when nothing matches.
     */
    static View withText(View root, String needle) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(needle)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), needle);
                if (found != null) return found;
            }
        }
        return null;
    }

    boolean ready() {
        // A null exoPlayer counts as not ready, so this can be polled before the engine exists.
        return player.exoPlayer != null && player.exoPlayer.getPlaybackState() == Player.STATE_READY;
    }

    @Test
    public void liveChannelFromThePanelReachesReadyAndPauses() throws Exception {
        player.open(spec(base + "/live/ana/ana123/1001.m3u8", true), 0L);
        // open returns at once in "loading"; READY comes only later, as the looper runs.
        assertEquals("loading", player.state);
        idleUntil(this::ready, 1000);
        assertTrue("HLS live channel reached READY", ready());
        assertEquals(null, player.errorState);
        // The activity keeps the last snapshot the player reported, and its live flag follows the
        // spec's.
        assertNotNull(activity.lastPlaybackState);
        assertTrue(activity.lastPlaybackState.live);
        // Speed is refused for live streams.
        try {
            player.setSpeed(1.5f);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Velocidade indisponível.", expected.getMessage());
        }
        // setPaused(true) pauses: the engine stops playing and the state says so.
        player.setPaused(true);
        // playWhenReady false is the engine's paused state.
        assertFalse(player.playWhenReady);
        assertEquals("paused", player.state);
    }

    @Test
    public void filmPlaysSeeksAndChangesSpeed() throws Exception {
        // A VOD file, so it is seekable and accepts speed changes, unlike the live channel above.
        player.open(spec(base + "/movie/ana/ana123/2001.mp4", false), 0L);
        idleUntil(this::ready, 1000);
        assertTrue("film reached READY", ready());
        assertTrue(player.isSeekable());
        player.seekTo(4000L);
        // Seeks land asynchronously, so the position is polled until it passes 4000 ms.
        idleUntil(() -> player.getPositionMs() >= 4000L, 200);
        assertTrue(player.getPositionMs() >= 4000L);
        player.setSpeed(1.5f);
        // The speed reaches the engine's playback parameters at once, with no looper time.
        assertEquals(1.5f, player.exoPlayer.getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void missingStreamShowsThePortugueseError() throws Exception {
        // Stream id 9999 has no entry on the panel, so the server answers 404.
        player.open(spec(base + "/live/ana/ana123/9999.m3u8", true), 0L);
        idleUntil(() -> player.errorState != null, 1000);
        // A 404 is classed as NETWORK, not as a timeout.
        assertEquals("NETWORK", player.errorCode);
        assertEquals("error", player.state);
        // No retry for a 404: the message reaches the player screen at once.
        assertEquals(View.VISIBLE, activity.playerView.errorPanel.getVisibility());
        assertEquals("A conexão com o vídeo foi interrompida.", activity.playerView.errorText.getText().toString());
    }

    @Test
    public void transientServerErrorIsRetriedWithBackoff() throws Exception {
        player.open(spec(base + "/movie/ana/ana123/2001.mp4", false), 0L);
        HttpDataSource.InvalidResponseCodeException busy = new HttpDataSource.InvalidResponseCodeException(
                503, "Service Unavailable", null, Collections.emptyMap(), new DataSpec(android.net.Uri.parse(base)), new byte[0]);
        PlaybackException error = new PlaybackException("busy", busy, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        // Called with a hand-made error, so the retry rule is checked without a real failing
        // server.
        assertTrue(VideoPlayerView.tryScheduleRetry(player, error));
        // The counter a counts scheduled attempts, and the first 503 sets it to 1.
        assertEquals(1, player.retryCounters.a);
        // While a retry is pending the player reports loading, not error.
        assertEquals("loading", player.state);
        assertNotNull(player.retryTask);
        // A 404 in the cause chain is never retried.
        HttpDataSource.InvalidResponseCodeException missing = new HttpDataSource.InvalidResponseCodeException(
                404, "Not Found", null, Collections.emptyMap(), new DataSpec(android.net.Uri.parse(base)), new byte[0]);
        assertFalse(VideoPlayerView.tryScheduleRetry(player,
                new PlaybackException("missing", missing, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)));
    }

    @Test
    public void streamThatNeverAnswersTimesOutAfterThirtySeconds() throws Exception {
        // Port 0 picks a free port. The socket accepts but never writes, so the request hangs
        // until the player's own timeout ends it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ArrayList<Socket> held = new ArrayList<>();
            // Accepts in the background so the player's connects succeed, and held keeps the
            // sockets open so the request stalls instead of failing. The loop ends with an
            // IOException when try-with-resources closes the server socket.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) held.add(silent.accept());
                } catch (IOException closed) {
                }
            });
            acceptor.start();
            player.open(spec("http://127.0.0.1:" + silent.getLocalPort() + "/live/1.m3u8", true), 0L);
            // 40 one-second steps give 40 seconds of fake time, ten more than the 30-second limit
            // in the test name; the loop stops as soon as an error is set.
            for (int i = 0; i < 40 && player.errorState == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(5);
            }
            // TIMEOUT is told apart from the NETWORK code that a 404 gives.
            assertEquals("TIMEOUT", player.errorCode);
            assertEquals("O vídeo não respondeu a tempo. Tente novamente.", activity.playerView.errorText.getText().toString());
            // Closing the held sockets before the server socket closes leaves nothing open after
            // the test.
            for (Socket socket : held) socket.close();
        }
    }

    @Test
    public void aspectAndZoomSizeTheVideo() {
        player.setAspect("4:3");
        // Zoom 2.0 in a 4:3 frame is expected to give a horizontal scale of 1.5, and a vertical
        // offset of 200 to give 80 dp.
        player.setVideoTransform(2.0f, 1.0f, 200);
        assertEquals(1.5f, player.getVideoScaleX(), 0.0001f);
        assertEquals(80, player.getVideoOffsetYDp());
        // Resets zoom and offset so the layout below measures the aspect alone.
        player.setVideoTransform(1.0f, 1.0f, 0);
        player.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        player.layout(0, 0, 1920, 1080);
        // 4:3 in a 1920×1080 frame fills the height: 1080 × 4 / 3 = 1440 wide.
        assertEquals(1440, player.videoView.getWidth());
        assertEquals(1080, player.videoView.getHeight());
        try {
            player.setAspect("2:1");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Proporção inválida.", expected.getMessage());
        }
    }

    @Test
    public void subtitleStyleIsAppliedToTheCues() {
        // Sets the cues directly, so the style is applied without any subtitle track playing.
        player.subtitleCues = Collections.singletonList(new Cue.Builder().setText("Olá").build());
        player.setSubtitleStyle(new CaptionStyle(30f, Color.YELLOW, 0));
        // setSubtitleStyle redraws the current cues, so the first child of subtitleLayer already
        // carries the new colour.
        TextView cue = (TextView) player.subtitleLayer.getChildAt(0);
        assertEquals("Olá", cue.getText().toString());
        assertEquals(Color.YELLOW, cue.getCurrentTextColor());
    }

    @Test
    public void trackLanguagesRankBrazilianPortugueseFirst() {
        MediaTrack dubbed = new MediaTrack("m3:0:0", "Português (Brasil)", "pob", 1, false, true);
        MediaTrack portugal = new MediaTrack("m3:0:1", "", "por", 1, false, true);
        MediaTrack english = new MediaTrack("m3:0:2", "English", "eng", 1, false, true);
        // Against pt-BR, a Brazilian track ranks above plain "por" and an English track scores
        // nothing.
        assertEquals(100, VideoPlayerView.languageScore(dubbed, "pt-BR"));
        assertEquals(80, VideoPlayerView.languageScore(portugal, "pt-BR"));
        assertEquals(0, VideoPlayerView.languageScore(english, "pt-BR"));
        // Selecting a track that the player does not list is refused.
        try {
            // The id "off" with type 1 is refused, and the exception carries the message shown to
            // the user.
            player.selectTrack("off", 1);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("O áudio não pode ser desativado como legenda.", expected.getMessage());
        }
    }

    @Test
    public void nextEpisodeCountdownShowsInTheLastFifteenSeconds() throws Exception {
        // Episode 1 is the panel's 45-minute HLS VOD list.
        playFirstEpisode();
        assertFalse(activity.playerView.isNextEpisodePanelVisible());
        // Seeking 14 s before the end puts playback inside the last 15 s, where the countdown
        // starts.
        player.seekTo(player.getDurationMs() - 14_000L);
        idleUntil(() -> activity.playerView.isNextEpisodePanelVisible(), 1000);
        assertTrue("countdown shown", activity.playerView.isNextEpisodePanelVisible());
        assertEquals("T1:E2 — Casa do Farol - S01E02 - A Tempestade", activity.playerView.nextEpisodeName.getText().toString());
        // The countdown keeps running while the test waits, so any value from 11 to 14 seconds is
        // accepted.
        assertTrue(activity.playerView.nextEpisodeTitle.getText().toString().matches("PRÓXIMO EPISÓDIO EM 1[1-4]s"));
    }

    @Test
    public void brightnessButtonsOfThePlaybackSettingsDimThePicture() {
        activity.menus.showPlaybackSettings(player, activity.currentStream, new MainActivityEventListener(activity, 15));
        Dialog settings = ShadowDialog.getLatestDialog();
        View root = settings.getWindow().getDecorView();
        // Exact text match, so the "-10%" button is not confused with the brightness label.
        View lower = withText(root, "-10%");
        while (!lower.isClickable()) lower = (View) lower.getParent();
        // Two -10% steps end at 80, so the stored brightness started at 100.
        lower.performClick();
        lower.performClick();
        assertEquals(80, activity.contentManager.store.getPlayerSettings().brightness);
        assertNotNull(withText(root, "Brilho da tela (80%)"));
        assertEquals(View.VISIBLE, activity.playerView.dimOverlay.getVisibility());
        // The overlay darkens by the missing share: 1 − 0.80 = 0.2 alpha.
        assertEquals(0.2f, activity.playerView.dimOverlay.getAlpha(), 0.001f);
    }

    @Test
    @Config(shadows = PipRecorder.class)
    public void pictureInPictureParamsFollowThePlayback() throws Exception {
        // True because setUp declared the picture-in-picture system feature before the activity
        // was created.
        assertTrue(activity.pipSupported);
        playFirstEpisode();
        // The params are set after playback starts, so the test waits until auto-enter is on.
        idleUntil(() -> PipRecorder.params != null && PipRecorder.params.isAutoEnterEnabled(), 200);
        assertTrue("auto-enter while playing on the player screen", PipRecorder.params.isAutoEnterEnabled());
        // 1778/1000 is the 1.778 ratio the activity requests for this episode.
        assertEquals(new Rational(1778, 1000), PipRecorder.params.getAspectRatio());
        // Paused, the activity no longer enters picture-in-picture by itself.
        player.setPaused(true);
        // Pausing updates the params at once, with no looper time.
        assertFalse(PipRecorder.params.isAutoEnterEnabled());
    }
}
