package app.castrouting;

/**
 * Stand-in for the play-services-cast internal owner of a message router (only null-checked).
 */
public final class RouterOwner {
}
