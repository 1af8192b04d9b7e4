package app.proxy;

/**
 * Stand-in for play-services-tasks' completion-listener wrappers (obfuscated internals): the lock
 * and the listener, cleared to stop delivery.
 */
public final class TaskHolder {
    public final Object lock = new Object();
    public Object target;
}
