package app.api;

/**
 * Stand-in for a library type that only a constructor of app.dispatch.MultiTaskHandler names (its
 * role in the copied library code is unknown; nothing reads it).
 */
public final class Options {
}
