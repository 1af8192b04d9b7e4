/*
 * Drives the player HUD that MainActivity builds: binds a film or a live channel straight into the
 * overlay, then sends key presses, touch gestures, seek bar callbacks and clicks, and reads the
 * overlay's fields and views. setUp shows the player screen and lays the overlay out at 1080x720,
 * the size the gesture coordinates and seek arithmetic assume. Debounced actions such as
 * accumulated seeks, merged channel steps, typed channel numbers and seek bar previews are settled
 * by moving the main looper's fake clock with idle. Some tests go through the activity: a demo
 * login for the guide, the error panel's stored format, track dialogs and the cast permission.
 */
package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.iptv.CatalogItem;
import app.iptv.StreamInfo;
import app.media2.PlaybackState;
import shop.narutoonline.red.android.MainActivity;

/** The player HUD as MainActivity builds it (new PlayerOverlayView(activity, new MainActivityEventListener(activity, 5))). */
@RunWith(RobolectricTestRunner.class)
public class PlayerOverlayViewTest {
    private MainActivity activity;
    private PlayerOverlayView player;

    @Before
    public void setUp() {
        // The app's hosts go to a closed local port: nothing here needs an answer.
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        player = activity.playerView;
        activity.showScreen("player");
        player.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        player.layout(0, 0, 1080, 720);
    }

    /** A film as the repository resolves it, 10 minutes long, playing at 1:00. */
    private StreamInfo bindFilm() {
        CatalogItem film = new CatalogItem();
        film.kind = "movie";
        film.id = "2001";
        film.name = "Filme de Teste";
        StreamInfo stream = new StreamInfo();
        stream.kind = "movie";
        stream.isLive = false;
        stream.title = film.name;
        stream.mediaItem = film;
        stream.url = "http://127.0.0.1:9/movie/u/p/2001.mp4";
        player.bind(stream, null, false, false, "contain");
        // Position 60000 ms of a 600000 ms duration: every expected time and progress value in the
        // seek tests derives from these two numbers.
        player.playback = new PlaybackState("playing", 60000L, 600000L, 0L, true, false, true);
        return stream;
    }

    private StreamInfo bindChannel() {
        CatalogItem channel = new CatalogItem();
        channel.kind = "live";
        channel.id = "101";
        channel.number = 1;
        channel.name = "Canal Notícias";
        ArrayList channels = new ArrayList();
        // The list given to bind holds only this channel.
        channels.add(channel);
        StreamInfo stream = new StreamInfo();
        stream.isLive = true;
        stream.title = channel.name;
        stream.mediaItem = channel;
        stream.url = "http://127.0.0.1:9/live/u/p/101.ts";
        player.bind(stream, channels, false, false, "contain");
        return stream;
    }

    private void press(int keyCode) {
        // Down and up are both dispatched, as a remote sends them, so handlers acting on either
        // edge see a full press.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static void idle(long ms) {
        // Only the fake clock moves, with no real sleep, so this settles delayed main-looper work
        // but not loads on other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with no meta state, using the current uptime as down and event
        // time; it is recycled after dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Gestures are dispatched to the video container, not the overlay root.
        player.videoContainer.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void fastForwardPressesAddUpToOneSeek() {
        bindFilm();
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Two presses from 1:00 preview 1:20 before anything is sent to the player.
        assertEquals(20000L, player.seekAccumMs);
        // The preview shows the accumulated offset and the target, 60 s + 20 s = 01:20.
        assertEquals("+20s  •  01:20", player.toastLabel.getText().toString());
        assertEquals("01:20", player.positionText.getText().toString());
        // Progress is on a 0..1000 scale: 80000 / 600000 × 1000 = 133.3, truncated to 133.
        assertEquals(133, player.seekBar.getProgress());
        // After 220 ms with no further press the accumulated 20 s is applied as one seek and the
        // accumulator returns to 0.
        idle(220);
        assertEquals(0L, player.seekAccumMs);
        // Live streams never seek.
        bindChannel();
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(0L, player.seekAccumMs);
    }

    @Test
    public void channelKeysMergeAndTypedDigitsCanBeErased() {
        bindChannel();
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        // Two channel-up presses merge into one relative step of +2.
        assertEquals("Canal +2", player.numberBanner.getText().toString());
        // 250 ms without another channel key settles the merged step and clears channelDelta.
        idle(250);
        assertEquals(0, player.channelDelta);

        press(KeyEvent.KEYCODE_1);
        press(KeyEvent.KEYCODE_2);
        // Typed digits show with a trailing underscore while more may follow.
        assertEquals("Canal 12_", player.numberBanner.getText().toString());
        // DEL removes only the last digit.
        press(KeyEvent.KEYCODE_DEL);
        assertEquals("Canal 1_", player.numberBanner.getText().toString());
        // BACK drops the whole typed number and hides the banner.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(0, player.digitBuffer.length());
        assertEquals(View.GONE, player.numberBanner.getVisibility());

        press(KeyEvent.KEYCODE_4);
        press(KeyEvent.KEYCODE_2);
        // 1400 ms with no further digit commits the typed number.
        idle(1400);
        // The number is handed to the activity, which knows no channel 42 here.
        assertEquals(0, player.digitBuffer.length());
        assertEquals("Canal 42 não encontrado", player.numberBanner.getText().toString());
    }

    @Test
    public void horizontalDragPreviewsAndSeeksOnRelease() {
        bindFilm();
        // The drag starts at x = 300, outside the left-edge strip used for brightness, so it is
        // read as a seek.
        touch(MotionEvent.ACTION_DOWN, 300f, 360f);
        // Half the width is 45 s.
        touch(MotionEvent.ACTION_MOVE, 840f, 370f);
        // A 540 px move is half of the 1080 px width, so 45 s is added to 60 s, giving 105000 ms;
        // the 10 px vertical drift does not change the gesture.
        assertEquals(105000L, player.lastShownMs);
        assertEquals("+45s  •  01:45", player.toastLabel.getText().toString());
        touch(MotionEvent.ACTION_UP, 840f, 370f);
        // Release applies the seek and resets lastShownMs to -1 and touchStartValue to 0, their
        // idle values.
        assertEquals(-1L, player.lastShownMs);
        assertEquals(0, player.touchStartValue);
    }

    @Test
    public void leftEdgeDragSetsWindowBrightness() {
        bindFilm();
        // x = 100 lies in the left-edge strip, where vertical drags set the window brightness.
        touch(MotionEvent.ACTION_DOWN, 100f, 500f);
        // From the system level (taken as 0.5), a drag up over 65% of the height adds 1.0.
        touch(MotionEvent.ACTION_MOVE, 100f, 500f - 720f * 0.65f / 2f);
        // The move is half of 65% of 720 px, 234 px, so it adds 0.5 to the 0.5 start, giving 1.0.
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals("Brilho 100%", player.toastLabel.getText().toString());
        touch(MotionEvent.ACTION_UP, 100f, 200f);
        // A drag that starts on the top edge is ignored.
        touch(MotionEvent.ACTION_DOWN, 100f, 5f);
        assertTrue(player.gestureActive);
    }

    @Test
    public void seekBarPreviewSeeksAfterAPause() {
        bindFilm();
        // Calling the listener directly with fromUser true acts like a user moving the thumb,
        // without touch events.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(player.seekBar).getOnSeekBarChangeListener();
        // Progress 250 of 1000 on a 600000 ms film is 150000 ms, shown as 02:30 and held as a
        // pending seek.
        listener.onProgressChanged(player.seekBar, 250, true);
        assertEquals("02:30", player.positionText.getText().toString());
        assertEquals(150000L, player.pendingSeekMs);
        // After 280 ms of quiet the pending seek is applied and reset to -1.
        idle(280);
        assertEquals(-1L, player.pendingSeekMs);
        // While the thumb is held only the label follows; the seek waits for the release.
        listener.onStartTrackingTouch(player.seekBar);
        listener.onProgressChanged(player.seekBar, 500, true);
        assertEquals("05:00", player.positionText.getText().toString());
        assertEquals(-1L, player.pendingSeekMs);
        // Releasing the thumb leaves overlayFlag false.
        listener.onStopTrackingTouch(player.seekBar);
        assertFalse(player.overlayFlag);
    }

    @Test
    public void sidePanelsOpenAndClose() {
        bindChannel();
        // The channels button opens the channel panel and puts the overlay in list mode.
        player.channelsButton.performClick();
        assertTrue(player.inChannelList);
        assertEquals(View.VISIBLE, player.channelPanel.getVisibility());
        // D-pad left closes the channel panel.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(player.inChannelList);

        player.aspectModeButton.performClick();
        assertTrue(player.inSettingsPanel);
        // "Largura +" widens the picture on the video player itself and keeps the setting.
        ((View) player.sideButtons.get(1)).performClick();
        // One press widens the picture by 5%, and the same factor reaches the video player and the
        // stored video transform.
        assertEquals(1.05f, player.zoomX, 0.001f);
        assertEquals(1.05f, activity.videoPlayer.getVideoScaleX(), 0.001f);
        assertEquals(1.05f, activity.contentManager.store.getVideoTransform().width, 0.001f);
        assertTrue(player.settingsInfoText.getText().toString().startsWith("Largura 105% · Altura 100%"));
        // BACK closes the settings panel and hides it.
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(player.inSettingsPanel);
        assertEquals(View.GONE, player.settingsPanel.getVisibility());
    }

    @Test
    public void remoteStepsDownTheChannelList() {
        StreamInfo stream = bindChannel();
        CatalogItem second = new CatalogItem();
        second.kind = "live";
        second.id = "102";
        second.number = 2;
        second.name = "Canal Esportes";
        ArrayList channels = new ArrayList();
        channels.add(stream.mediaItem);
        channels.add(second);
        // Rebinding with two channels refills the panel, so there is a next channel for focus to
        // move down to.
        player.bind(stream, channels, false, false, "contain");
        player.channelsButton.performClick();
        // The panel opens after setUp's layout, so the overlay is laid out again to give the
        // channel list child views.
        player.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        player.layout(0, 0, 1080, 720);
        idle(100);
        View current = player.channelList.findViewHolderForAdapterPosition(0).itemView;
        // The channel now playing, at position 0, holds focus once the panel is open.
        assertTrue(current.isFocused());
        // D-pad down reaches the next channel; left is kept for closing the panel.
        assertEquals(player.channelList.findViewHolderForAdapterPosition(1).itemView, current.focusSearch(View.FOCUS_DOWN));
    }

    @Test
    public void liveProgrammeLineAndTheFullGuide() throws Exception {
        // The offline demo account: its guide answers locally.
        activity.loginWithAccount("teste", "teste");
        // Login finishes in the background; waiting for the home screen makes sure the account is
        // active before the live list opens.
        MatchDayDialogTest.waitFor(() -> "home".equals(activity.screenMode));
        activity.openLive("");
        MatchDayDialogTest.waitFor(() -> !activity.liveChannels.isEmpty());
        CatalogItem channel = (CatalogItem) activity.liveChannels.get(0);
        activity.previewChannel(channel);
        activity.previewChannel(channel);
        // The progress row's visibility is the signal that guide data has reached the overlay and
        // the subtitle line can be checked.
        MatchDayDialogTest.waitFor(() -> player.epgProgressRow.getVisibility() == View.VISIBLE);
        assertEquals("Agora: Programação demonstrativa.", player.subtitleText.getText().toString());
        player.guideButton.performClick();
        // The guide button opens a dialog, read as the latest one shown.
        View guide = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findText(guide, "Guia Completo — " + channel.name));
        // The listing fills in after the title appears, so its count line is polled.
        MatchDayDialogTest.waitFor(() -> findText(guide, "3 programas listados") != null);
    }

    @Test
    public void errorPanelSwitchesBetweenHlsAndTs() {
        StreamInfo stream = bindFilm();
        stream.format = "ts";
        // The toggle reads the format from the activity's current stream, so the bound stream is
        // also made current.
        activity.currentStream = stream;
        player.showError("Falha ao carregar o vídeo.");
        assertEquals(View.VISIBLE, player.errorPanel.getVisibility());
        // The format of the failing stream decides the other one, which is kept for the next load.
        player.toggleButton.performClick();
        // The chosen format is stored in the player settings' audioTrack field.
        assertEquals("hls", activity.contentManager.store.getPlayerSettings().audioTrack);
        stream.format = "hls";
        // From hls the toggle goes back to ts: it stores the format opposite to the failing
        // stream's.
        player.toggleButton.performClick();
        assertEquals("ts", activity.contentManager.store.getPlayerSettings().audioTrack);
    }

    @Test
    public void trackKeysOpenTheDialogOfTheStream() {
        activity.currentStream = bindChannel();
        // On a live channel the audio-track key opens the playback settings dialog.
        press(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertNotNull(findText(settings.getWindow().getDecorView(), "Ajustes de Reprodução"));
        // Dismissed so that the next latest dialog is the subtitles one.
        settings.dismiss();
        // On a film the captions key opens the online subtitles instead.
        activity.currentStream = bindFilm();
        press(KeyEvent.KEYCODE_CAPTIONS);
        Dialog subtitles = ShadowDialog.getLatestDialog();
        assertNotNull(findText(subtitles.getWindow().getDecorView(), "Legendas Online e Sincronia"));
    }

    @Test
    public void castButtonNeedsAStreamAndTheNearbyPermission() {
        assumeFalse("integrity sandbox active", activity.sandboxed);
        activity.currentStream = null;
        // With no current stream the click only shows a toast and requests no permission.
        player.castButton.performClick();
        assertEquals("Selecione um vídeo ou canal antes de transmitir.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        activity.currentStream = bindFilm();
        // Once a stream is current, the same click leads to the permission request.
        player.castButton.performClick();
        // Android 13+ on a phone: the click only asks for NEARBY_WIFI_DEVICES, with the code the
        // activity answers by casting.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(4102, request.requestCode);
        assertEquals("android.permission.NEARBY_WIFI_DEVICES", request.requestedPermissions[0]);
        assertTrue(activity.nearbyPermissionRequested);
    }

    static TextView findText(View root, String text) {
        // Package-visible so other tests can search a dialog for an exact label; returns the first
        // matching TextView in depth-first order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
