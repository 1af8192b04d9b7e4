/*
 * Callback interface that receives one string message per call.
 */
package app.iptv;

public interface MessageListener {
    void onMessage(String string);
}
