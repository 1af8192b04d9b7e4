package androidx.recyclerview.widget;

/**
 * Stand-in for StaggeredGridLayoutManager's package-private checkForGaps(), which its
 * mCheckForGapsRunnable (DelegatingRunnable kind 2) calls.
 */
public final class StaggeredGridAccess {
    public static boolean checkForGaps(StaggeredGridLayoutManager layoutManager) {
        return layoutManager.checkForGaps();
    }
}
