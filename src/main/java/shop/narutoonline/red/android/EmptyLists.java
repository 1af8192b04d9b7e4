package shop.narutoonline.red.android;

/**
 * The callback of IntegrityMonitor. MainActivityEventListener is the one implementation.
 */
public interface EmptyLists {
    /**
     * True puts the activity in sandboxed mode: local playback paused and casting restricted.
     */
    void onCastStateChanged(boolean connected);
}
