/*
 * Runs the panel signature guard and the integrity monitor through a live MainActivity. The guard
 * runs from onCreate only when a panel session is stored. The refusal test therefore logs in
 * first, then starts a second activity that reads that session and looks its dialog up in
 * DalPanelSignatureGuard.DIALOGS by activity. The integrity test reports a trip straight to the
 * monitor's listener and then checks that preview and picture-in-picture stay blocked.
 */
package shop.narutoonline.red.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.iptv.LoadException;

/**
 * The checks that stay in force: the panel signature guard refuses the stubs panel (its server
 * stand-in always refuses), and the integrity monitor's sandboxed mode blocks playback. Both are
 * driven as the app runs them; nothing switches them off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ChecksTest extends AppRig {

    @Test
    public void unsignedPanelIsRefusedAndTheAppClosesAfter15Seconds() throws Exception {
        loginAna();
        // Started again with the stored panel session: onCreate runs the guard.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The guard's check runs in the background and posts its dialog later.
        waitFor(() -> DalPanelSignatureGuard.DIALOGS.get(restarted) != null);
        AlertDialog refusal = (AlertDialog) DalPanelSignatureGuard.DIALOGS.get(restarted);
        assertNotNull(refusal);
        assertTrue(refusal.isShowing());
        assertNotNull(withText(refusal.getWindow().getDecorView(), "Assinatura do Painel Inv\u00e1lida"));
        assertNotNull(withText(refusal.getWindow().getDecorView(), "Painel sem assinatura oficial."));
        // onInvalid (MainActivityActionRunnable 1) restricted casting.
        assertTrue(restarted.castSession.restricted);
        // Not finishing yet: the close waits on a 15-second delay on the main looper.
        assertFalse(restarted.isFinishing());
        // One jump of 15 seconds of fake time runs the delayed close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(restarted.isFinishing());
    }

    @Test
    public void noPanelSessionNoRefusal() throws Exception {
        // Waits until checkInFlight clears, so a late dialog cannot appear after the assertion.
        waitFor(() -> !DalPanelSignatureGuard.checkInFlight);
        settle();
        assertNull(DalPanelSignatureGuard.DIALOGS.get(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void integrityTripSandboxesPlayback() throws Exception {
        // The monitor is enforced in tests as well, and sandboxed starts false.
        assertTrue(activity.integrityMonitor.enforced);
        assertFalse(activity.sandboxed);
        loginAna();
        openGuide();
        // A trip is reported to the monitor's listener, as IntegrityMonitor.check does.
        activity.integrityMonitor.listener.onCastStateChanged(true);
        assertTrue(activity.sandboxed);
        assertTrue(activity.castSession.restricted);
        activity.previewChannel(channel("Jornal 24h"));
        // The channel is chosen, but nothing opens while sandboxed.
        assertNotNull(activity.currentStream);
        assertNull(activity.videoPlayer.source);
        assertFalse(activity.canEnterPip());
    }

    @Test
    public void blockedDeviceIsReadFromTheReasonOrA403() {
        // Expected rule: the DEVICE_BLOCKED reason alone is enough, or a 403 whose message
        // contains "bloqueado" in any case. The same word with 402 does not count.
        assertTrue(MainActivity.isDeviceBlocked(new LoadException("DEVICE_BLOCKED", "Aparelho bloqueado.", 423)));
        assertTrue(MainActivity.isDeviceBlocked(new LoadException("FORBIDDEN", "Dispositivo BLOQUEADO pelo painel", 403)));
        assertFalse(MainActivity.isDeviceBlocked(new LoadException("FORBIDDEN", "Acesso negado pelo servidor.", 403)));
        assertFalse(MainActivity.isDeviceBlocked(new LoadException("LICENSE_EXPIRED", "bloqueado", 402)));
    }
}
