package app.widget;

import android.animation.ValueAnimator;

/**
 * Stand-in for androidx.recyclerview's package-private FastScroller, whose mHideRunnable is
 * DelegatingRunnable kind 1: animationState is mAnimationState (1 showing, 2 shown, 3 hiding) and
 * showHideAnimator is mShowHideAnimator.
 */
public final class FastScrollIndicator {
    public int animationState;
    public final ValueAnimator showHideAnimator = ValueAnimator.ofFloat(0f, 1f);
}
