/*
 * Signals a failed DLNA operation as an IOException whose message joins the operation,
 * description, HTTP status and UPnP error code.
 */
package shop.narutoonline.red.android.cast;

import java.io.IOException;

public final class DlnaException extends IOException {
    /**
     * Kept as a field so callers can branch on the UPnP code without parsing the message.
     */
    public final int upnpErrorCode;

    public DlnaException(int statusCode, int upnpErrorCode, String operation, String description) {
        super("DLNA " + operation + " failed: " + description + " (HTTP "
                + statusCode + ", UPnP " + upnpErrorCode + ")");
        this.upnpErrorCode = upnpErrorCode;
    }
}
