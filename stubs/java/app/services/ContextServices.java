package app.services;

import android.os.StrictMode;

import java.util.concurrent.Callable;

/**
 * Stand-in for two library internals that UiUtils reaches under this one name: the Play services
 * helper that runs a Callable with StrictMode disk reads allowed (used for the "google_sdk_flags"
 * preferences), and Guava's MathPreconditions.checkRoundingUnnecessary.
 */
public final class ContextServices {

    public static Object call(Callable callable) throws Exception {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            return callable.call();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public static void checkRoundingUnnecessary(boolean condition) {
        if (!condition) {
            throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
        }
    }
}
