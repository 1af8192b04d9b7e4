package app.player.core;

/**
 * Stand-in for an R8-merged library callback that DelegatingRunnable kind 0 runs (the library is
 * not identified; nothing in the tree constructs that kind). Not app.episodes.DeferredAction.
 */
public interface DeferredAction {
    void perform();
}
