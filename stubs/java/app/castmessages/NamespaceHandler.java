package app.castmessages;

import app.castclient.NamespaceCallback;

/**
 * Stand-in for the play-services-cast internal namespace channel that receives the messages of
 * one namespace.
 */
public interface NamespaceHandler extends NamespaceCallback {
    void handleMessage(String message);
}
