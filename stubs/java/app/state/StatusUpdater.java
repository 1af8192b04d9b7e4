package app.state;

/**
 * Stand-in for an R8-merged library callback that DelegatingRunnable kind 15 runs with false (the
 * library is not identified; nothing in the tree constructs that kind).
 */
public interface StatusUpdater {
    void update(boolean value);
}
