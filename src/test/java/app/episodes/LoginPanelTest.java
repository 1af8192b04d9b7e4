/*
 * Robolectric tests for the login panel that MainActivity builds, driving its tabs, buttons and
 * state setters and checking which fields and labels are visible. Submissions run in the
 * background: tests read busy right after a click and use MatchDayDialogTest.waitFor to poll until
 * busy clears or the screen mode changes. Saved accesses are written through the content manager's
 * store before the login screen is shown, and the QR test starts the stub HTTP server, points
 * dalred.stubs at it and stops it in finally.
 */
package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.iptv.SavedAccess;
import shop.narutoonline.red.android.MainActivity;
import stubs.StubServer;

/** The login screen as MainActivity builds it. */
@RunWith(RobolectricTestRunner.class)
public class LoginPanelTest {
    private MainActivity activity;
    private LoginPanel login;

    @Before
    public void setUp() {
        // Nothing listens there: the start-up checks fail at once and leave the form open.
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        login = activity.loginView;
    }

    @Test
    public void eachModeShowsItsFieldsAndThePanelModeSubmits() throws Exception {
        // Each tab switches the visible inputs at once, so the assertions follow each click
        // without waiting.
        login.codeTab.performClick();
        assertEquals(View.VISIBLE, login.codeInput.getVisibility());
        assertEquals("Usuário (se exigido pelo código)", login.userInput.getHint().toString());
        // The m3uXcRow shows only after othersButton; the m3u tab inside it hides the user field.
        login.othersButton.performClick();
        assertEquals(View.VISIBLE, login.m3uXcRow.getVisibility());
        login.m3uTab.performClick();
        assertEquals(View.VISIBLE, login.m3uUrlInput.getVisibility());
        assertEquals(View.GONE, login.userInput.getVisibility());
        // "Usuário e Senha" sends the account to the panels nimbus offers; here none answers.
        login.panelTab.performClick();
        assertEquals(View.GONE, login.codeInput.getVisibility());
        login.userInput.setText("ana");
        login.passwordInput.setText("ana123");
        login.loginButton.performClick();
        // busy is already true when the click returns, before any answer.
        assertTrue(login.busy);
        MatchDayDialogTest.waitFor(() -> !login.busy);
        // With no panel answering, the attempt ends with the error label shown.
        assertEquals(View.VISIBLE, login.errorLabel.getVisibility());
    }

    @Test
    public void savedAccessIsUsedFromMyAccesses() throws Exception {
        // As ContentRepository.persistProviderAccess keeps an Xtream access; another one is active.
        SavedAccess access = new SavedAccess();
        access.id = "acesso-ana";
        access.mode = "xc";
        access.host = "http://127.0.0.1:9";
        access.username = "ana";
        access.password = "ana123";
        access.displayName = "Lista da Ana";
        ArrayList saved = new ArrayList();
        saved.add(access);
        activity.contentManager.store.saveSavedAccesses("outro-acesso", saved);
        activity.showScreen("login");
        // With one saved access stored, the button that lists them is shown.
        assertEquals(View.VISIBLE, login.savedAccessesButton.getVisibility());
        login.savedAccessesButton.performClick();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Each entry reads the display name followed by the host in parentheses; the click goes to
        // the parent of the Usar label.
        assertTrue(EpisodePanelCallbackTest.find(root, "Lista da Ana (http://127.0.0.1:9)") != null);
        ((View) EpisodePanelCallbackTest.find(root, "Usar").getParent()).performClick();
        // The access is sent as an Xtream login with its own server.
        assertTrue(login.busy);
        // Using an access closes the dialog at once.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void demoButtonEntersTheOfflineDemo() throws Exception {
        assertEquals(View.VISIBLE, login.demoButton.getVisibility());
        login.demoButton.performClick();
        // The test account finds no panel, so the offline demo account takes over.
        MatchDayDialogTest.waitFor(() -> "home".equals(activity.screenMode));
        // The demo account sets demoMode, and the subtitle names the offline demo provider with
        // the demo suffix.
        assertTrue(activity.contentManager.demoMode);
        assertEquals("Conectado em Demonstração NIMBUS (Offline) · Demonstração",
                activity.homeView.subtitleText.getText().toString());
    }

    @Test
    public void refreshLoadsTheDeviceQrAndStatus() throws Exception {
        HttpServer server = StubServer.start(0);
        try {
            // Set after the activity started, so only requests from here on, such as the refresh,
            // reach this server.
            System.setProperty("dalred.stubs", "http://127.0.0.1:" + server.getAddress().getPort());
            login.refreshButton.performClick();
            // Once the refresh answer arrives the QR image shows and its hint hides.
            MatchDayDialogTest.waitFor(() -> login.qrImage.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, login.qrHintLabel.getVisibility());
            // The licence stand-in refuses every device: the status line says so and the form locks.
            MatchDayDialogTest.waitFor(() -> login.deviceInfoLabel.getVisibility() == View.VISIBLE);
            assertEquals("Dispositivo bloqueado — contate o suporte em app.example", login.deviceInfoLabel.getText().toString());
            // A refused device also hides the login button.
            assertEquals(View.GONE, login.loginButton.getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void xtreamModeShowsServerUserAndPasswordAndSubmits() {
        login.xcTab.performClick();
        // The tab sets loginMode to "xc", the same mode loginAna in ChannelGuideViewTest submits.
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
    public void eyeButtonShowsAndHidesThePassword() {
        // A null transformation shows the text; a second click restores
        // PasswordTransformationMethod, so the button toggles.
        login.showPasswordButton.performClick();
        assertNull(login.passwordInput.getTransformationMethod());
        login.showPasswordButton.performClick();
        assertTrue(login.passwordInput.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void expiredAccessLocksTheForm() {
        // With these arguments the form locks: login and demo buttons hide and the error starts
        // with the expiry text.
        login.setAccessState("", true, true);
        assertEquals(View.GONE, login.loginButton.getVisibility());
        assertEquals(View.GONE, login.demoButton.getVisibility());
        assertTrue(login.errorLabel.getText().toString().startsWith("Teste vencido."));
        // While locked, even two saved accesses leave their button hidden.
        login.setSavedAccessCount(2);
        assertEquals(View.GONE, login.savedAccessesButton.getVisibility());
        // A connection that ends while locked, then a lifted lock: the remote reaches Entrar again.
        login.setBusy(true);
        // The busy cycle runs while locked; the lock is then lifted with two false flags, after
        // which the button is visible and focusable again for remote navigation.
        login.setBusy(false);
        login.setAccessState("", false, false);
        assertEquals(View.VISIBLE, login.loginButton.getVisibility());
        assertTrue(login.loginButton.isFocusable());
    }

    @Test
    public void deviceIdentityIsShown() {
        login.setDeviceInfo("02:1A:2B:3C:4D:5E", "K7Q2M9X4", "");
        // MAC and key share one label, joined by a bullet, while the device info label stays
        // hidden.
        assertEquals("MAC: 02:1A:2B:3C:4D:5E  •  Key: K7Q2M9X4", login.macLabel.getText().toString());
        assertEquals(View.GONE, login.deviceInfoLabel.getVisibility());
    }
}
