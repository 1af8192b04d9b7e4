/*
 * Stateless static helper: configure sets one system-bars behaviour on the controller it is given
 * and then returns.
 */
package app.insets;

import android.view.WindowInsetsController;

/**
 * API 30: hidden system bars come back only transiently, on a swipe from the edge.
 */
public abstract class InsetsCompat {
    public static void configure(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
