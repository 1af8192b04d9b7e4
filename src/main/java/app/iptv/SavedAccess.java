/*
 * Mutable record. mode is the only string with a non-empty default, "panel". expiresAt is a boxed
 * Long, so it can hold null.
 */
package app.iptv;

/**
 * Um acesso salvo (código, lista M3U ou servidor Xtream). code is the partner code, m3uUrl the
 * playlist URL, host the Xtream server. expiresAt may be null (never expires).
 */
public final class SavedAccess {
    public String id = "";
    public String username = "";
    public String password = "";
    public String providerId = "";
    public String displayName = "";
    public String mode = "panel";
    public String host = "";
    public String code = "";
    public String m3uUrl = "";
    public Long expiresAt;
}
