/*
 * Runs ScreenshotRunner's tests through JUnitCore from a plain main method. It prints each
 * failure's stack trace and then a one-line verdict. It exits with 0 on success or 1 otherwise, so
 * a calling script can check the result.
 */
package shop.narutoonline.red.android;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: boots Robolectric's runner from main() (Robolectric has no other way to host
 * an activity), starts MainActivity in it, prints the visible screen as a view tree and saves a
 * screenshot (ScreenshotRunner). Unless -Ddalred.stubs is given, ScreenshotRunner starts the stubs
 * server on 127.0.0.1 and the setting points the app at it. By default it stays on login, locked by the
 * device check; -Dlaunch.login=user/password begins behind the check, as a saved access does, logging in
 * to the stubs panel with MainActivity.submitLogin and showing home as well.
 */
public final class Launch {
    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(ScreenshotRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "Launch: OK" : "Launch: FAILED");
        // System.exit ends the JVM even if threads the runner started are still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
