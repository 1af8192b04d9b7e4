package app.dispatch;

/**
 * Stand-in for a media3 internal listener-and-handler pair of an event dispatcher: listener gets
 * the posted event.
 */
public final class ListenerEntry {
    public Listener listener;

    public interface Listener {
        void onEvent(int event);
    }
}
