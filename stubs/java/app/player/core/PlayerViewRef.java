package app.player.core;

/**
 * Stand-in for the R8-merged holder that DelegatingRunnable kind 6 reads: view is the player whose
 * playback resumes once ready (nothing in the tree constructs that kind).
 */
public final class PlayerViewRef {
    public Object view;
}
