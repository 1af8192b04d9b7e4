package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shop.narutoonline.red.android.MainActivity;

/** The login screen as MainActivity builds it. */
@RunWith(RobolectricTestRunner.class)
public class LoginPanelTest {
    private LoginPanel login;

    @Before
    public void setUp() {
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        login = activity.loginView;
    }

    @Test
    public void xtreamModeShowsServerUserAndPasswordAndSubmits() {
        login.xcTab.performClick();
        assertEquals("xc", login.loginMode);
        assertEquals(View.VISIBLE, login.xcServerInput.getVisibility());
        assertEquals(View.GONE, login.m3uUrlInput.getVisibility());
        assertEquals(View.VISIBLE, login.userInput.getVisibility());
        login.xcServerInput.setText("http://127.0.0.1:9");
        login.userInput.setText("ana");
        login.passwordInput.setText("ana123");
        login.loginButton.performClick();
        // The login is on its way: the panel waits for the answer.
        assertTrue(login.busy);
    }

    @Test
    public void eyeButtonShowsThePassword() {
        login.showPasswordButton.performClick();
        assertNull(login.passwordInput.getTransformationMethod());
    }

    @Test
    public void expiredAccessLocksTheForm() {
        login.setAccessState("", true, true);
        assertEquals(View.GONE, login.loginButton.getVisibility());
        assertEquals(View.GONE, login.demoButton.getVisibility());
        assertTrue(login.errorLabel.getText().toString().startsWith("Teste vencido."));
        login.setSavedAccessCount(2);
        assertEquals(View.GONE, login.savedAccessesButton.getVisibility());
    }

    @Test
    public void deviceIdentityIsShown() {
        login.setDeviceInfo("02:1A:2B:3C:4D:5E", "K7Q2M9X4", "");
        assertEquals("MAC: 02:1A:2B:3C:4D:5E  •  Key: K7Q2M9X4", login.macLabel.getText().toString());
        assertEquals(View.GONE, login.deviceInfoLabel.getVisibility());
    }
}
