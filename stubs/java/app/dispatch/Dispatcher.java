package app.dispatch;

/**
 * Stand-in for a media3 internal event dispatcher (only null-checked by the posted event).
 */
public final class Dispatcher {
}
