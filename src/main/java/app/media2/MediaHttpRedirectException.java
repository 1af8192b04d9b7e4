/*
 * IOException that carries only a redirect URL, and RedirectingDataSource retries with its current
 * headers after filtering them.
 */
package app.media2;

import java.io.IOException;

public final class MediaHttpRedirectException extends IOException {
    public final String redirectUrl;

    public MediaHttpRedirectException(String redirectUrl) {
        super("MEDIA_HTTP_REDIRECT");
        this.redirectUrl = redirectUrl;
    }
}
