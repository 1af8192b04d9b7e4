/*
 * Shared base for the MainActivity tests: it builds a fresh activity per test, with helpers that
 * drive it as a user would and wait for results that background tasks post to the main looper.
 * waitFor and settle move Robolectric's clock in 10 ms steps and also sleep for real, because
 * calls to the stubs server run on real threads. Tests usually call loginAna first, then open the
 * guide or a catalog, and they find views by their visible text.
 */
package shop.narutoonline.red.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;

import app.iptv.CatalogItem;
import stubs.StubsRig;

/**
 * MainActivity as Robolectric starts it, with the stubs server on 127.0.0.1 and dalred.stubs
 * pointing the app at it. The panel accounts are those of stubs/data/panel.json.
 */
abstract class AppRig extends StubsRig {
    MainActivity activity;

    @Before
    public void startActivity() throws Exception {
        // setup() runs the whole create-start-resume cycle, then settle lets start-up tasks
        // finish.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /** Lets background tasks post to the main looper while the fake clock moves in small steps. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 600 steps, about 6 seconds of fake time. It returns quietly on timeout, so
        // callers assert afterwards.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static void settle() throws InterruptedException {
        // Always runs all 20 steps, 200 ms of fake time, for work that has no condition to poll.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    void loginAna() throws Exception {
        MainActivity.submitLogin(activity, "xc", "", base, "", "ana", "ana123", "");
        waitFor(() -> "home".equals(activity.screenMode));
        assertEquals("home", activity.screenMode);
    }

    void openGuide() throws Exception {
        activity.openLive("");
        // The guide's channels arrive from a background load.
        waitFor(() -> !activity.liveChannels.isEmpty());
    }

    CatalogItem channel(String name) {
        for (Object item : activity.liveChannels) {
            if (((CatalogItem) item).name.equals(name)) return (CatalogItem) item;
        }
        throw new AssertionError("no channel " + name);
    }

    /** The first view under root whose own text contains needle, or null. */
    static View withText(View root, String needle) {
        // Matches on contains, so a label is found inside longer text.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(needle)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), needle);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view holding that text. */
    static void click(View root, String needle) {
        View view = withText(root, needle);
        // Climbs from the text view to the first clickable ancestor, since rows and buttons wrap
        // their labels; running out of parents throws.
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) throw new AssertionError("nothing to click: " + needle);
        view.performClick();
    }

    static void layout(View root) {
        // 960×540 matches the tests' w960dp-h540dp mdpi qualifier, where 1 dp is 1 px.
        root.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 960, 540);
    }
}
