/*
 * Starts MainActivity under Robolectric with native graphics, prints the visible view tree and
 * saves a PNG of the login screen. When launch.login is given, it then logs in against the stubs
 * server and does the same for the home screen. startStubs starts a stubs server only when
 * dalred.stubs is unset, and stopStubs undoes only what this class set up. settle moves the fake
 * main-looper clock and also sleeps for real, so background work can post its results before show
 * draws the decor view into a bitmap.
 */
package shop.narutoonline.red.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/**
 * Run by Launch (not a *Test, so Maven's test run skips it): MainActivity as Robolectric starts it,
 * the login screen, then home after a login against the stubs panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ScreenshotRunner {

    /**
     * Stays null when dalred.stubs was already set, which tells stopStubs there is nothing of its
     * own to stop or clear.
     */
    private static HttpServer server;

    /** Started here unless -Ddalred.stubs already points somewhere (Launch leaves it to this class). */
    @BeforeClass
    public static void startStubs() throws Exception {
        if (System.getProperty("dalred.stubs") == null) {
            // launch.port defaults to 0, so the system picks a free port; the real port is read
            // back from the bound address for the property.
            server = StubServer.start(Integer.getInteger("launch.port", 0));
            System.setProperty("dalred.stubs", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        System.out.println("stubs: " + System.getProperty("dalred.stubs"));
    }

    @AfterClass
    public static void stopStubs() {
        if (server != null) {
            server.stop(0);
            System.clearProperty("dalred.stubs");
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A condition that is never true runs all 30 steps, about 300 ms of fake clock, so
        // start-up work has finished before the first capture.
        settle(() -> false, 30);
        show(activity, "login");
        assertEquals("login", activity.screenMode);
        // The default "none" stops after the login screen. Any other value is split at its first
        // slash: the part before goes to submitLogin first, and the rest goes second, further
        // slashes included.
        String login = System.getProperty("launch.login", "none");
        if ("none".equals(login)) {
            return;
        }
        int slash = login.indexOf('/');
        MainActivity.submitLogin(activity, "xc", "", System.getProperty("dalred.stubs"), "",
                login.substring(0, slash), login.substring(slash + 1), "");
        // Waits up to 1000 steps, about 10 s of fake clock, for the mode to become home, then 50
        // more steps so the home screen settles before it is drawn.
        settle(() -> "home".equals(activity.screenMode), 1000);
        settle(() -> false, 50);
        show(activity, "home");
        // The message carries the login error label's text, so a failed login reports why.
        assertEquals("login: " + activity.loginView.errorLabel.getText(), "home", activity.screenMode);
    }

    /** Lets background tasks post to the main looper while the fake clock moves in small steps. */
    static void settle(java.util.function.BooleanSupplier done, int steps) throws InterruptedException {
        // Each step moves the fake clock 10 ms and also sleeps 10 ms of real time, because worker
        // threads run on real time and only their posts to the main looper wait on the fake clock.
        // The loop ends early once done holds.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static void show(MainActivity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("VIEW TREE (" + name + "):");
        print(decor, "");
        // At mdpi one dp is one pixel, so with this configuration the bitmap takes whatever pixel
        // size the decor view was laid out to.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("launch.out", "target"), "screenshot-" + name + ".png");
        // Lets launch.out name a directory that does not exist yet.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("SCREENSHOT " + out + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** Visible views only, one a line, with their bounds and text. */
    static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName())
                .append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
