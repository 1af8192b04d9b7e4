/*
 * Runs each login task against the stubs panel and checks the session it returns, what the
 * repository stores, and the LoadException each failure raises. Sessions are MediaInfo2, with the
 * provider name in provider and the login kind, user and server in extra. Several tests then build
 * a second repository over the same preferences to check what survives a restart. assertLoginFails
 * compares only the reason and the message, not the status code.
 */
package app.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The three logins, the panel login, the demo login, saved accesses and the stored session. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StubsTestBase {

    @Test
    public void codeLoginOpensThePanelOfTheCode() throws Exception {
        // The six-digit code is resolved to a panel account. The two trailing strings are left
        // empty in every code login here.
        MediaInfo2 session = (MediaInfo2) new CodeLoginTask(repository, "482913", "", "").call();
        assertEquals("Painel Local", session.provider);
        assertEquals("code", session.extra.type);
        assertEquals("ana", session.extra.username);
        assertEquals(base, session.extra.url);
        // exp_date 4102444800 s of the panel account becomes the session expiry.
        assertEquals(Long.valueOf(4102444800000L), session.timestamp);
        // A successful login also stores the session, so hasSession is true without further calls.
        assertTrue(repository.hasSession());
    }

    @Test
    public void expiredAccountAndUnknownCodeGiveTheirMessages() throws Exception {
        assertLoginFails(new CodeLoginTask(repository, "771100", "", ""), "ACCOUNT_EXPIRED", "Sua conta expirou.");
        assertLoginFails(new CodeLoginTask(repository, "000000", "", ""), "INVALID_CODE", "Código de acesso inválido.");
        // Failed logins leave no session behind.
        assertFalse(repository.hasSession());
    }

    @Test
    public void xtreamLoginChecksThePanelAccount() throws Exception {
        MediaInfo2 session = loginXtream("ana", "ana123");
        assertEquals("xc", session.extra.type);
        assertEquals("Minha Lista", session.provider);
        // The panel reports a wrong password and a disabled account as distinct reasons.
        assertLoginFails(new XtreamLoginTask(repository, base, "ana", "errada", "", 0), "INVALID_CREDENTIALS", "Usuário ou senha incorretos.");
        assertLoginFails(new XtreamLoginTask(repository, base, "carla", "carla123", "", 0), "ACCOUNT_DISABLED", "Conta desativada no provedor.");
        // Nothing listens on port 9: a dead server.
        assertLoginFails(new XtreamLoginTask(repository, "http://127.0.0.1:9", "ana", "ana123", "", 0), "NETWORK", "Falha de conexão. Verifique sua internet.");
    }

    @Test
    public void m3uLoginKeepsThePlaylistUrl() throws Exception {
        String url = base + "/lists/lista.m3u";
        // Mode 1 is the playlist login, and the URL is kept as given in extra.m3uUrl.
        MediaInfo2 session = (MediaInfo2) new LoginTask(repository, url, "Lista da Sala", 1).call();
        assertEquals("m3u", session.extra.type);
        assertEquals(url, session.extra.m3uUrl);
        assertLoginFails(new LoginTask(repository, "lista.m3u", "", 1), "INVALID_M3U_URL", "Cole o link completo da lista M3U começando com http:// ou https://.");
    }

    @Test
    public void panelLoginProbesTheSourcesAndLogsIn() throws Exception {
        // Mode 0 with a user and a password probes the sources and logs in on the one that accepts
        // them.
        MediaInfo2 session = (MediaInfo2) new LoginTask(repository, "ana", "ana123", 0).call();
        assertEquals("painel-local", session.providerId);
        assertEquals("ana", session.extra.username);
        assertLoginFails(new LoginTask(repository, "ana", "errada", 0), "INVALID_CREDENTIALS", "Usuário ou senha incorretos.");
    }

    @Test
    public void savedAccessIsKeptAfterLogin() throws Exception {
        loginXtream("ana", "ana123");
        // A saved access records the mode, the user, the server and the display name given at
        // login.
        ArrayList saved = repository.store.loadSavedAccesses(null);
        assertEquals(1, saved.size());
        SavedAccess access = (SavedAccess) saved.get(0);
        assertEquals("xc", access.mode);
        assertEquals("ana", access.username);
        assertEquals(base, access.host);
        assertEquals("Minha Lista", access.displayName);
        // A second login with the same server and user updates the same entry.
        loginXtream("ana", "ana123");
        // The entry is matched on server and user, so the count stays at one.
        assertEquals(1, repository.store.loadSavedAccesses(null).size());
    }

    @Test
    public void demoLoginIsOfflineAndComesBackAfterRestart() throws Exception {
        // The demo user and password switch the repository to demoMode, which answers locally with
        // three live channels.
        new LoginTask(repository, "teste", "teste", 0).call();
        assertTrue(repository.demoMode);
        assertEquals(3, repository.fetchCatalog("live").extras.size());
        // The stored demo session restores demo mode (the same provider id in both places).
        assertTrue(newRepository().demoMode);
        // The demo user with a wrong password fails as LOGIN_REJECTED, while showing the same
        // message as other bad credentials.
        assertLoginFails(new LoginTask(repository, "teste", "x", 0), "LOGIN_REJECTED", "Usuário ou senha incorretos.");
    }

    @Test
    public void storedSessionIsCheckedAtStartAndLogoutClearsIt() throws Exception {
        new CodeLoginTask(repository, "482913", "", "").call();
        ContentRepository restarted = newRepository();
        assertTrue(restarted.hasSession());
        // TaskCallable mode 1 is the start-up check and resolves the stored token to the session.
        // Mode 4 returns the same session too.
        MediaInfo2 resolved = (MediaInfo2) new TaskCallable(1, restarted).call();
        assertEquals("Painel Local", resolved.provider);
        assertEquals("Painel Local", ((MediaInfo2) new TaskCallable(4, restarted).call()).provider);
        restarted.logout();
        assertFalse(restarted.hasSession());
        // Logout also clears the stored token, since a new repository finds no session.
        assertNull(newRepository().session);
        // Without a token the bootstrap only says whether the demo button shows.
        assertNull(new TaskCallable(1, restarted).call());
        // The bootstrap run without a session leaves initialLoad set.
        assertTrue(restarted.initialLoad);
    }

    @Test
    public void rejectedTokenAtStartLogsOut() throws Exception {
        // An unknown token is written straight into the store, as a stale session would be.
        repository.store.saveSessionToken("desconhecido");
        try {
            new TaskCallable(1, repository).call();
            fail();
        } catch (LoadException error) {
            assertEquals(401, error.code);
        }
        // The 401 at start clears the stored token to an empty string.
        assertEquals("", repository.store.loadSessionToken());
    }

    /**
     * Takes any Callable, so the different login tasks share one check.
     */
    static void assertLoginFails(java.util.concurrent.Callable login, String reason, String message) throws Exception {
        try {
            login.call();
            fail("login passed");
        } catch (LoadException error) {
            assertEquals(reason, error.reason);
            assertEquals(message, error.getMessage());
        }
    }
}
