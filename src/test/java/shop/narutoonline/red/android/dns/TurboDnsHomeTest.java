/*
 * Drives the v1 Turbo DNS switch on MainActivity's home view the way a user would, under
 * Robolectric: the disclosure dialog, the system VPN consent request, the consent result coming
 * back, the tunnel start carried out through TunnelRig, and finally the off button. Each user step
 * is followed by idling the main looper, so that work posted to the main thread has run before the
 * view is checked.
 */
package shop.narutoonline.red.android.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import app.episodes.HomeLayout;
import shop.narutoonline.red.android.MainActivity;

/** Turbo DNS from the home screen of MainActivity, as the user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunnelRig.ShadowVpnBuilder.class)
public class TurboDnsHomeTest extends TunnelRig {

    @Test
    public void v1AsksDisclosureAndConsentThenHomeShowsItActiveUntilOff() {
        // Nothing listens there: what the activity fetches at start fails at once, locally.
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        // setup() takes the activity through create, start, resume and visible, so homeView is
        // already built when it is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeLayout home = activity.homeView;
        // A non-null prepare result means consent is still needed: VpnService.prepare hands back
        // this intent, which the app must launch to ask the user.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));

        home.dnsV1Button.performClick();
        AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(disclosure.isShowing());
        disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 4303 is the request code the consent screen is launched with; the same code is handed
        // back below.
        assertEquals(4303, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // The user allows the VPN on the system screen.
        ShadowVpnService.setPrepareResult(null);
        // The result is delivered by hand because Robolectric only records started activities and
        // never answers them; with prepare now null, the activity can go on to start the service.
        activity.onActivityResult(4303, Activity.RESULT_OK, null);
        // The tunnel service is brought up through TunnelRig before idling, so the status the home
        // view shows comes from a running tunnel.
        run(nextDnsStart());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ACTIVE", home.accountStatus);
        assertEquals(1, home.statusMode);
        assertEquals(View.VISIBLE, home.dnsOffButton.getVisibility());

        home.dnsOffButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OFF", home.accountStatus);
        assertEquals(View.GONE, home.dnsOffButton.getVisibility());
    }
}
