package castclient;

/**
 * Stand-in for the play-services-cast internal cast client (only null-checked by its posted
 * status handlers).
 */
public final class CastClient {
}
