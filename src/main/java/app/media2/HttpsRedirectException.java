/*
 * IOException that carries a redirect target URL and the headers to send to it.
 * RedirectingDataSource catches it and retries against that URL with the filtered headers.
 */
package app.media2;

import java.io.IOException;
import java.util.LinkedHashMap;

public final class HttpsRedirectException extends IOException {
    public final String redirectUrl;
    public final LinkedHashMap headers;

    public HttpsRedirectException(String redirectUrl, LinkedHashMap headers) {
        super("MEDIA_HTTPS_REDIRECT");
        this.redirectUrl = redirectUrl;
        this.headers = headers;
    }
}
