/*
 * Load failure with a numeric code and a reason tag. A null or empty message falls back to a fixed
 * Portuguese text, and a null reason becomes "ERROR".
 */
package app.iptv;

public final class LoadException extends Exception {
    public final int code;
    public final String reason;

    public LoadException(String reason, String message, int code) {
        super(message == null || message.isEmpty() ? "Não foi possível carregar." : message);
        this.code = code;
        this.reason = reason == null ? "ERROR" : reason;
    }
}
