/*
 * Runs one of two network jobs picked by mode. Mode 0 resolves a media URL to the address reached
 * after redirects, read from the URL the HttpURLConnection reports. Mode 1 and every other mode
 * send a logout request for the token carried in url. Both swallow network errors, so call returns
 * a URL (the input one on failure) or TRUE rather than throwing.
 */
package app.iptv;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class UrlResolveTask implements Callable {
    public final int mode;
    public final ContentRepository repository;
    public final String url;

    public UrlResolveTask(ContentRepository repository, String url, int mode) {
        this.mode = mode;
        this.repository = repository;
        this.url = url;
    }

    @Override
    public final Object call() {
        switch (mode) {
        case 0: {
            ApiClient apiClient = repository.client;
            String resolved = "";
            String url = this.url;
            // Null or empty input is returned unchanged, with no request.
            if (url == null || url.isEmpty()) {
                return url;
            }
            HttpURLConnection connection = null;
            try {
                connection = apiClient.openConnection("HEAD", url, null, null, 7500, 5);
                int code = connection.getResponseCode();
                String redirected = connection.getURL() != null ? connection.getURL().toString() : "";
                boolean sameUrl = redirected == null || redirected.isEmpty() || redirected.equals(url);
                boolean retry = code == 400 || code == 403 || code == 404 || code == 405 || code == 500 || code == 501;
                // HEAD rejected without a redirect: probe again with a one-byte ranged GET
                if (retry && sameUrl) {
                    connection.disconnect();
                    connection = null;
                    if (redirected == null || redirected.isEmpty()) {
                        redirected = url;
                    }
                    connection = apiClient.openConnection("GET", redirected, Collections.singletonMap("Range", "bytes=0-0"), null, 7500, 5);
                    redirected = connection.getURL() != null ? connection.getURL().toString() : "";
                }
                if (redirected != null && !redirected.isEmpty()) {
                    url = redirected;
                }
            } catch (SocketTimeoutException e) {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                try {
                    connection = apiClient.openConnection("GET", url, Collections.singletonMap("Range", "bytes=0-0"), null, 7500, 5);
                    if (connection.getURL() != null) {
                        resolved = connection.getURL().toString();
                    }
                    if (resolved != null && !resolved.isEmpty()) {
                        url = resolved;
                    }
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
            } finally {
                // Disconnects whichever connection is still open, including the retry GET from
                // either path.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return url;
        }
        default: {
            ContentRepository service = repository;
            if (!service.demoMode) {
                String token = url;
                // Demo mode and a null or empty token skip the request. Every path returns TRUE,
                // even when the post fails.
                if (token != null && !token.isEmpty()) {
                    try {
                        service.client.postJson("https://backend.example/v1/logout", ContentRepository.buildHeaders(token), new JSONObject(), 10000);
                    } catch (Exception e) {
                    }
                }
            }
            return Boolean.TRUE;
        }
        }
    }
}
