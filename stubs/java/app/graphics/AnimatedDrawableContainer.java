package app.graphics;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for appcompat's restricted DrawableContainerCompat, whose animation runnable is
 * DelegatingRunnable kind 12: animate(true) steps the enter/exit fade, then the drawable redraws.
 */
public abstract class AnimatedDrawableContainer extends Drawable {
    public abstract void animate(boolean schedule);
}
