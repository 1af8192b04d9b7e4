/*
 * Gives each test a fresh repository on a created MainActivity, plus helpers to log in, look up a
 * catalog item by id, and wait on the main looper. base is inherited from StubsRig as the stubs
 * server's address. Every repository built here shares the activity's stored preferences, which is
 * how tests check what survives a restart.
 */
package app.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;

import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;
import stubs.StubsRig;

/**
 * Starts the stubs server on 127.0.0.1 and points the app's hosts at it (dalred.stubs), then
 * builds the data layer as MainActivity does: new ContentRepository(new ApiClient(..), new
 * AppPrefs(activity), new MainActivityEventListener(activity, 17)).
 */
abstract class StubsTestBase extends StubsRig {
    MainActivity activity;
    ContentRepository repository;

    @Before
    public void buildRepository() {
        // The activity is only constructed, not set up, since it serves as the Context for the
        // client and the preferences.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        repository = newRepository();
    }

    /** A repository over the same stored preferences, as after a restart of the app. */
    ContentRepository newRepository() {
        // Each call makes a new client, a new preferences object and a new listener, so only
        // stored data carries over.
        return new ContentRepository(new ApiClient(activity, false), new AppPrefs(activity), new MainActivityEventListener(activity, 17));
    }

    MediaInfo2 loginXtream(String user, String password) throws Exception {
        // Mode 0, with "Minha Lista" as the display name that the tests then expect as provider.
        return (MediaInfo2) new XtreamLoginTask(repository, base, user, password, "Minha Lista", 0).call();
    }

    static CatalogItem find(CategoryIndex index, String id) {
        // Searches the extras, not the groups, and throws so that a missing id fails the test.
        for (Object item : index.extras) if (((CatalogItem) item).id.equals(id)) return (CatalogItem) item;
        throw new AssertionError("no item " + id);
    }

    /** Lets background tasks post to the main looper, in small steps of the fake clock. */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. Advancing the fake clock runs posted
        // work, and the real sleep gives background threads time. On timeout it returns quietly,
        // so the caller's next assertion reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
