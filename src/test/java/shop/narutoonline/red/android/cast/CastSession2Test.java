package shop.narutoonline.red.android.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.episodes.PlayerOverlayView;
import app.iptv.StreamInfo;
import app.media2.HeroSlide;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;
import stubs.StubServer;
import stubs.renderer.StandInRenderer;

/**
 * Casting through CastSession2 as MainActivity builds it, to the stand-in DLNA renderer, which runs
 * in a network namespace that the test makes (root), on a site-local address as the app requires.
 * The media comes from the stubs server; the renderer fetches it through the app's LocalHlsRelay. Without Play services (Robolectric) the
 * Chromecast side fails and only DLNA renderers are listed, as the app means it to.
 */
@RunWith(RobolectricTestRunner.class)
public class CastSession2Test {
    static HttpServer server;
    /** The stubs server, which serves the media. */
    static String base;

    MainActivity activity;
    CastSession2 cast;
    StandInRenderer.Renderer renderer;

    @BeforeClass
    public static void startStubs() throws Exception {
        server = StubServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The setting points the SSDP search at a free UDP port of 127.0.0.1, where
        // StandInRenderer.startInNamespace forwards it to the renderer; other hosts fail there at
        // once, locally.
        int ssdpPort;
        // Port 0 makes the system pick a free UDP port; the socket is closed right away, so only
        // the number is kept for the setting.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            ssdpPort = probe.getLocalPort();
        }
        System.setProperty("dalred.stubs", "http://127.0.0.1:" + ssdpPort);
    }

    @AfterClass
    public static void stopStubs() {
        server.stop(0);
        System.clearProperty("dalred.stubs");
    }

    @Before
    public void buildCast() {
        // Without root every test is skipped here, before any activity or session exists, which is
        // why tearDown checks for null.
        assumeTrue("needs root for the renderer's network namespace", StandInRenderer.namespaceAvailable());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // As MainActivity.onCreate builds it.
        cast = new CastSession2(activity, new MainActivityEventListener(activity, 0));
        // Installed on the activity so the activity's own paths, such as castCurrentStream and the
        // play-here button, reach this session.
        activity.castSession = cast;
    }

    @After
    public void tearDown() {
        // Either can be null: the assumption can skip before buildCast finishes, and a test can
        // fail before starting a renderer.
        if (cast != null) cast.close();
        if (renderer != null) renderer.close();
    }

    @Test
    public void discoveryListsTheRendererInThePicker() throws Exception {
        renderer = StandInRenderer.startInNamespace(false);
        cast.startCast(vodEpisode(), "Filme", 0L);
        // searchExhausted marks the end of discovery, so the device count is final; the picker row
        // reads as the device name, a middle dot, then DLNA.
        idleUntil(() -> cast.searchExhausted);
        assertEquals(1, cast.devices.size());
        assertEquals("Sala DLNA · DLNA", cast.adapter.getItem(0));
        assertEquals("http://10.231.0.2:49152/upnp/control/AVTransport1", cast.devices.get(0).chromecastDevice.controlUrl);
    }

    @Test
    public void pickRelaysAndPlaysOnTheRendererFromTheStartPosition() throws Exception {
        renderer = StandInRenderer.startInNamespace(false);
        pickRenderer(30_000L);
        // state() gives the renderer's side: index 0 the transport state, 1 the URI it was given,
        // 2 its position in ms, and 3 a count that must be positive.
        String[] remote = renderer.state();
        assertEquals("PLAYING", remote[0]);
        // The renderer was given the relay, not the IPTV address, and really fetched it.
        assertTrue(remote[1].startsWith("http://10.231.0.1:"));
        // lastError holds the URI the session handed to the device, which must match what the
        // renderer received.
        assertEquals(cast.lastError, remote[1]);
        assertTrue(Long.parseLong(remote[3]) > 0);
        // The start position was sought before the cast was confirmed.
        assertTrue(Long.parseLong(remote[2]) >= 30_000L);
        assertEquals("playing", cast.status().optString("state"));
        assertEquals("Transmitindo para Sala DLNA", activity.playerView.castStatusText.getText().toString());
    }

    @Test
    public void pausePlayAndSeekFromTheCastPanel() throws Exception {
        renderer = StandInRenderer.startInNamespace(false);
        pickRenderer(0L);
        // Command 1 pauses and command 0 resumes, as the renderer's state confirms; the second
        // argument is 0 both times.
        cast.sendCommand(1, 0L);
        idleUntil(() -> "paused".equals(cast.state));
        assertEquals("PAUSED_PLAYBACK", renderer.state()[0]);
        cast.sendCommand(0, 0L);
        // Also waits for commandPending to clear, so the seek below starts from a settled session.
        idleUntil(() -> "playing".equals(cast.state) && !cast.commandPending);
        assertEquals("PLAYING", renderer.state()[0]);
        cast.seek(120_000L);
        // Waits on the session's own position, then checks that the renderer got there too and
        // that the overlay shows that position as formatted by formatTime.
        idleUntil(() -> cast.position >= 120_000L);
        assertTrue(Long.parseLong(renderer.state()[2]) >= 120_000L);
        assertEquals(PlayerOverlayView.formatTime(cast.position), activity.playerView.positionText.getText().toString());
    }

    @Test
    public void anotherTitleWhileCastingPlaysOnTheSameRenderer() throws Exception {
        renderer = StandInRenderer.startInNamespace(false);
        pickRenderer(0L);
        // The first relay URI, kept to tell when swapMedia has handed over a new one.
        String first = cast.lastError;
        cast.swapMedia(new HeroSlide(base + "/service.example/media/2.mp4", new HashMap<String, String>(), false, false, 0L, false), "Outro", 0L);
        // confirmed can still be true from the first title, so the wait also requires lastError to
        // change.
        idleUntil(() -> cast.confirmed && !first.equals(cast.lastError));
        String[] remote = renderer.state();
        assertEquals("PLAYING", remote[0]);
        assertEquals(cast.lastError, remote[1]);
        assertTrue(cast.isActive());
    }

    @Test
    public void stopEndsTheCastAndHandsBackToLocal() throws Exception {
        renderer = StandInRenderer.startInNamespace(false);
        pickRenderer(0L);
        cast.requestStop();
        // A stop must leave the renderer STOPPED, the session idle and the overlay out of casting
        // mode.
        idleUntil(() -> !cast.isActive());
        assertEquals("STOPPED", renderer.state()[0]);
        assertEquals("idle", cast.state);
        assertFalse(activity.playerView.casting);
    }

    @Test
    public void playHereStopsTheRendererAndOpensLocallyAtTheCastPosition() throws Exception {
        renderer = StandInRenderer.startInNamespace(false);
        StreamInfo stream = new StreamInfo();
        stream.url = vodEpisode().url;
        stream.title = "Filme";
        // Set as the player would have it, so castCurrentStream casts the same URL that the local
        // player later reopens.
        activity.currentStream = stream;
        activity.castCurrentStream();
        idleUntil(() -> cast.searchExhausted);
        click(0);
        idleUntil(() -> cast.confirmed);
        cast.seek(20_000L);
        // The seek must land, with no command pending, before the button is pressed, so the
        // position handed to the local player is at least 20 s.
        idleUntil(() -> cast.position >= 20_000L && !cast.commandPending);
        activity.playerView.playLocalButton.performClick();
        idleUntil(() -> !cast.isActive());
        assertFalse(cast.isActive());
        assertEquals("STOPPED", renderer.state()[0]);
        assertEquals(stream.url, activity.videoPlayer.source.url);
        assertTrue(activity.videoPlayer.source.startPosition >= 20_000L);
    }

    @Test
    public void keepAliveServiceShowsItsNotificationAndStopsTheCastWhenTheTaskGoes() throws Exception {
        renderer = StandInRenderer.startInNamespace(false);
        pickRenderer(0L);
        Intent started;
        // Walks the started-service queue until the keep-alive intent appears; null means the
        // queue ran out without one, which the assertion reports.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !RelayKeepAliveService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull("keep-alive service not started", started);
        // Runs the service as the system would with that intent: create, then onStartCommand with
        // flags 0 and start id 1.
        RelayKeepAliveService service = Robolectric.buildService(RelayKeepAliveService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(4301, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Transmitindo para um aparelho da sua rede",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Removing the task must close the cast session.
        service.onTaskRemoved(null);
        assertTrue(cast.closed);
    }

    @Test
    public void aRefusingDeviceShowsTheLoadError() throws Exception {
        // true makes the renderer refuse the media.
        renderer = StandInRenderer.startInNamespace(true);
        cast.startCast(vodEpisode(), "Filme", 0L);
        idleUntil(() -> cast.searchExhausted);
        // Cleared so the latest toast can only come from this pick.
        ShadowToast.reset();
        click(0);
        // The error keeps the device and relay (retainable) and tells the user.
        idleUntil(() -> "unconfirmed".equals(cast.state));
        assertEquals("O aparelho remoto não conseguiu carregar este conteúdo.", ShadowToast.getTextOfLatestToast());
        assertFalse(cast.confirmed);
    }

    /** An episode of the stubs panel, a 45-minute HLS VOD list, as the player opens it. */
    static HeroSlide vodEpisode() {
        return new HeroSlide(base + "/series/ana/ana123/30011.m3u8", new HashMap<String, String>(), false, false, 0L, false);
    }

    void pickRenderer(long startMs) throws Exception {
        cast.startCast(vodEpisode(), "Filme", startMs);
        // idleUntil returns silently when time runs out, so the assertion below includes the state
        // to show where it stopped.
        idleUntil(() -> cast.searchExhausted);
        click(0);
        idleUntil(() -> cast.confirmed);
        assertTrue("cast not confirmed: " + cast.state, cast.confirmed);
    }

    /** Taps a row of the picker's device list. */
    void click(int row) {
        // The picker is a dialog, so its list is found by walking the dialog window's view tree.
        ListView list = findList(cast.dialog.getWindow().getDecorView());
        // The row view comes from the adapter, and the row index is used as the id too, which runs
        // the list's item-click listener as a tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    static ListView findList(View view) {
        // Depth-first search; the first ListView met wins, and null means the subtree has none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets worker threads post to the main looper, in small steps of the fake clock. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1500 steps of 10 ms: 15 s of fake clock and at least 15 s of real sleep, which
        // gives worker threads real time while their posts wait on the fake clock.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
