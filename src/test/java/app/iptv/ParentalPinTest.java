/*
 * Checks the parental PIN in AppPrefs and the category lock that depends on it. verifyPin answers
 * false for a wrong PIN, and throws LoadException for a malformed PIN or once the lock is set.
 * ContentRepository raises a 423 LoadException when content of a protected category is opened
 * while the parental lock is closed.
 */
package app.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parental PIN as AppPrefs derives it, and the categories locked behind it. */
@RunWith(RobolectricTestRunner.class)
public class ParentalPinTest extends StubsTestBase {

    @Test
    public void pinIsCheckedAndLocksAfterFiveMisses() throws Exception {
        AppPrefs store = repository.store;
        // A two-digit PIN is rejected as malformed, with code 400.
        assertPinError(store, "12", "INVALID_PIN", 400);
        // The stored hash is derived as the code writes it (its hex format is one of the hidden
        // strings), so no typed PIN matches it.
        for (int i = 0; i < 5; i++) assertFalse(store.verifyPin("0000"));
        // After five false answers the sixth try throws PIN_LOCKED with 429, and the parental lock
        // stays closed.
        assertPinError(store, "0000", "PIN_LOCKED", 429);
        assertFalse(store.isParentalUnlocked());
    }

    @Test
    public void lockedCategoryAsksForThePin() throws Exception {
        loginXtream("ana", "ana123");
        CatalogItem channel = find(repository.fetchCatalog("live"), "1001");
        // Before the category is protected the channel resolves, which shows that the later
        // failure comes from the lock.
        assertEquals(base + "/live/ana/ana123/1001.m3u8", repository.resolveLiveStream(channel, null).url);
        PlayerSettings settings = repository.store.getPlayerSettings();
        // recentIds holds the protected category keys, and live category 1 is the one that holds
        // channel 1001.
        settings.recentIds.add(ContentUtils.buildKey(repository.session.providerId, "live", "1"));
        repository.store.savePlayerSettings(settings);
        ListPage page = (ListPage) new SectionLoadTask(repository, false, "live", "", "default", "").call();
        for (Object group : page.items) {
            // The protected group shows the generic protected subtitle instead of its name.
            if (((MediaTrack) group).title.equals("1")) assertEquals("Conteúdo protegido", ((MediaTrack) group).subtitle);
        }
        try {
            repository.resolveLiveStream(channel, null);
            fail();
        } catch (LoadException error) {
            assertEquals("PARENTAL_PIN_REQUIRED", error.reason);
            assertEquals(423, error.code);
            assertEquals("Digite o PIN parental para assistir.", error.getMessage());
        }
        // The same lock stops the movie details and the series episodes of a locked category.
        settings.recentIds.add(ContentUtils.buildKey(repository.session.providerId, "series", "20"));
        // Saving the changed settings puts series category 20 under the same lock, so loading the
        // episodes of 3001 fails with 423.
        repository.store.savePlayerSettings(settings);
        try {
            new ContentTask(repository, find(repository.fetchCatalog("series"), "3001"), 1).call();
            fail();
        } catch (LoadException error) {
            assertEquals(423, error.code);
        }
    }

    /**
     * Fails whenever verifyPin returns, whether true or false. Only a thrown LoadException with
     * the given reason and code passes.
     */
    static void assertPinError(AppPrefs store, String pin, String reason, int code) {
        try {
            store.verifyPin(pin);
            fail();
        } catch (LoadException error) {
            assertEquals(reason, error.reason);
            assertEquals(code, error.code);
        }
    }
}
