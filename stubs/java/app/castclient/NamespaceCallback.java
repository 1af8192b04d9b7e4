package app.castclient;

/**
 * Stand-in for a namespace message callback as play-services-cast stores it in its callback map
 * (Cast.MessageReceivedCallback).
 */
public interface NamespaceCallback {
}
