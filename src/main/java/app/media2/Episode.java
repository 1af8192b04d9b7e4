/*
 * Streams media over HTTPS as a Media3 data source, fetching the requested byte range with
 * HttpsURLConnection. open checks the request, the URL and every header, then follows up to ten
 * redirects by hand and strips authorization headers when the origin changes. A plain-http
 * redirect is passed back to the caller as an exception only when the current host is in a fixed
 * list, and refused otherwise. open sets bytesRemaining, the stream and the connection, which read
 * then draws down and close releases. open must come before read, and close resets state whether
 * open succeeded or failed.
 */
package app.media2;

import android.net.Uri;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class Episode extends BaseDataSource {

    /**
     * Applied to every connection that open creates, including each redirect hop.
     */
    public final SSLSocketFactory sslSocketFactory;
    /**
     * Copied into each request before the DataSpec headers, so a DataSpec header with exactly the
     * same key replaces the default one.
     */
    public final Map defaultHeaders;

    public Uri uri;
    public HttpsURLConnection connection;
    public InputStream inputStream;
    /**
     * Bytes still owed to read, or -1 when neither the DataSpec nor a Content-Length gave a
     * length; a value of 0 makes read report end of input.
     */
    public long bytesRemaining;
    /**
     * Set only after transferStarted has run, so close calls transferEnded exactly when a matching
     * start happened.
     */
    public boolean opened;

    /**
     * The true passed to the base class marks this source as a network source for transfer
     * listeners.
     */
    public Episode(SSLSocketFactory sslSocketFactory, Map defaultHeaders) {
        super(true);
        this.sslSocketFactory = sslSocketFactory;
        this.defaultHeaders = defaultHeaders;
    }

    /**
     * Matches case-insensitively against five fixed host names, and null yields false. open uses
     * it to decide whether an https-to-http redirect is passed to the caller or refused.
     */
    public static boolean isTrustedHost(String host) {
        if (host == null) return false;
        return "video-host.example".equalsIgnoreCase(host)
            || "web.video-host.example".equalsIgnoreCase(host)
            || "admin.video-host.example".equalsIgnoreCase(host)
            || "mirror.stream-site.example".equalsIgnoreCase(host)
            || "admin-mirror.stream-site.example".equalsIgnoreCase(host);
    }

    /**
     * Copies the map in iteration order, dropping null keys and any key equal to authorization
     * ignoring case; a null map gives an empty result. Keys and values are cast to String, so
     * other types throw ClassCastException.
     */
    public static LinkedHashMap filterHeaders(Map headers) {
        LinkedHashMap out = new LinkedHashMap();
        if (headers == null) return out;
        for (Object item : headers.entrySet()) {
            final Map.Entry entry = (Map.Entry) item;
            if (entry.getKey() != null && !"authorization".equalsIgnoreCase((String) entry.getKey()))
                out.put((String) entry.getKey(), (String) entry.getValue());
        }
        return out;
    }

    /**
     * Returns the number of bytes the caller can read, -1 if that is unknown, or 0 when a 416
     * shows the position is exactly the end of the resource.
     */
    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        final int httpMethod = dataSpec.httpMethod;
        final Uri requested = dataSpec.uri;
        // Only GETs without a body are served. Open is also refused while a process-wide
        // CookieHandler is installed, because HttpURLConnection would add its stored cookies to
        // these requests.
        if (httpMethod != DataSpec.HTTP_METHOD_GET || dataSpec.httpBody != null || CookieHandler.getDefault() != null)
            throw new IOException("MEDIA_REQUEST_DENIED");
        // Reported before any network work. A failure below still reaches close, which ends the
        // transfer only if transferStarted was reached.
        transferInitializing(dataSpec);
        try {
            // Throws IllegalArgumentException for a bad address; the RuntimeException handler at
            // the end turns that into a closed source and an IOException.
            HeroSlide.validateUrl(requested.toString());
            URL url = new URL(requested.toString());
            // validateUrl also accepts http, so this line limits the first request to https.
            if (!"https".equals(url.getProtocol())) throw new IOException("MEDIA_PROTOCOL_DENIED");
            final LinkedHashMap headers = new LinkedHashMap();
            headers.putAll(defaultHeaders);
            headers.putAll(dataSpec.httpRequestHeaders);
            for (Object item : headers.entrySet()) {
                final Map.Entry entry = (Map.Entry) item;
                final String name = (String) entry.getKey(), value = (String) entry.getValue();
                // Names must be 1 to 64 letters, digits or hyphens, and values at most 4096
                // characters with no CR, LF or NUL. Cookie, Host and Proxy-Authorization are
                // refused, so any one such header fails the whole open.
                if (name == null || !name.matches("[A-Za-z0-9-]{1,64}") || value == null || value.length() > 4096 || value.indexOf(13) >= 0 || value.indexOf(10) >= 0 || value.indexOf(0) >= 0 || "cookie".equalsIgnoreCase(name) || "host".equalsIgnoreCase(name) || "proxy-authorization".equalsIgnoreCase(name))
                    throw new IOException("MEDIA_HEADER_DENIED");
            }
            int redirects = 0, responseCode = 0;
            while (true) {
                final long requestedPosition = dataSpec.position, requestedLength = dataSpec.length;
                // Each hop gets a fresh connection with automatic redirects and caching off, so
                // the code below checks every Location itself.
                connection = (HttpsURLConnection) url.openConnection();
                connection.setSSLSocketFactory(sslSocketFactory);
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("GET");
                for (Object item : headers.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
                // Identity encoding keeps byte offsets in the response equal to offsets in the
                // resource, which the Range and skip arithmetic depends on.
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Rejects a range whose end would overflow long, for example position
                // Long.MAX_VALUE - 5 with length 10.
                if (requestedLength != -1 && requestedPosition > Long.MAX_VALUE - requestedLength) throw new IOException("MEDIA_RANGE_DENIED");
                // Position 100 with length 50 gives bytes=100-149, and position 100 with unknown
                // length gives bytes=100-. Position 0 with unknown length sends no Range at all.
                if (requestedPosition > 0 || requestedLength != -1)
                    connection.setRequestProperty("Range", "bytes=" + requestedPosition + "-" + (requestedLength == -1 ? "" : Long.toString(requestedPosition + requestedLength - 1)));
                responseCode = connection.getResponseCode();
                // Any status other than 301, 302, 303, 307 or 308 ends the loop and is judged
                // below.
                if (responseCode != HttpURLConnection.HTTP_MOVED_PERM && responseCode != HttpURLConnection.HTTP_MOVED_TEMP && responseCode != HttpURLConnection.HTTP_SEE_OTHER && responseCode != 307 && responseCode != 308) break;
                final String redirectUrl = connection.getHeaderField("Location");
                // The eleventh redirect fails, and so does any redirect without a Location.
                if (++redirects > 10 || redirectUrl == null) throw new IOException("MEDIA_REDIRECT_LIMIT");
                // Location is resolved against the current URL, so relative targets work; the
                // result must also pass validateUrl.
                URL target = new URL(url, redirectUrl);
                HeroSlide.validateUrl(target.toString());
                // Ports are compared as URL.getPort returns them, so an explicit :443 against an
                // absent port counts as a different origin.
                final boolean crossOrigin = !url.getHost().equalsIgnoreCase(target.getHost()) || url.getPort() != target.getPort();
                if ("https".equals(target.getProtocol())) {
                    // Credenciais não seguem para outra origem.
                    if (crossOrigin) {
                        // Matches case-insensitively and removes every authorization entry before
                        // the next hop; all other headers carry over.
                        final Iterator iterator = headers.keySet().iterator();
                        while (iterator.hasNext()) if ("authorization".equals(((String) iterator.next()).toLowerCase(Locale.US))) iterator.remove();
                    }
                    connection.disconnect();
                    connection = null;
                    url = target;
                    continue;
                }
                // An https-to-http hop is never followed here. If the current host passes
                // isTrustedHost, the target leaves in the exception; otherwise the redirect is
                // refused.
                if ("http".equals(target.getProtocol()) && isTrustedHost(url.getHost())) {
                    connection.disconnect();
                    connection = null;
                    throw new MediaHttpRedirectException(target.toString());
                }
                throw new IOException("MEDIA_REDIRECT_DENIED");
            }
            // Records the final URL after redirects, which getUri then returns.
            uri = Uri.parse(url.toString());
            if (responseCode < 200 || responseCode > 299) {
                if (responseCode == 416) {
                    final String contentRange = connection.getHeaderField("Content-Range");
                    if (contentRange != null && contentRange.equals("bytes */" + dataSpec.position)) {
                        bytesRemaining = 0;
                        opened = true;
                        transferStarted(dataSpec);
                        return 0;
                    }
                }
                // Any other non-2xx code fails with the response headers and an empty body.
                throw new InvalidResponseCodeException(responseCode, null, null, connection.getHeaderFields(), dataSpec, new byte[0]);
            }
            final String contentEncoding = connection.getHeaderField("Content-Encoding");
            // Any encoding except identity is refused, to match the Accept-Encoding that was sent.
            if (contentEncoding != null && !"identity".equalsIgnoreCase(contentEncoding)) throw new IOException("MEDIA_ENCODING_DENIED");
            long contentLength = -1;
            try {
                final String headerValue = connection.getHeaderField("Content-Length");
                if (headerValue != null) contentLength = Long.parseLong(headerValue);
            } catch (NumberFormatException ignored) {
                contentLength = -1;
            }
            // A missing, unparsable or negative Content-Length all become -1.
            if (contentLength < 0) contentLength = -1;
            // A 200 means the server sent the whole resource from byte 0, so the bytes before the
            // requested position must be discarded; a 206 already starts at that position.
            long skip = responseCode == HttpURLConnection.HTTP_OK ? dataSpec.position : 0;
            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                final String contentRange = connection.getHeaderField("Content-Range");
                // A 206 must start at the requested position, checked by prefix, for example bytes
                // 300- when the position is 300.
                if (contentRange == null || !contentRange.startsWith("bytes " + dataSpec.position + "-"))
                    throw new IOException("MEDIA_RANGE_DENIED");
            }
            // An explicit DataSpec length wins. Otherwise a 200 with Content-Length 1000 and
            // position 300 leaves 700, and an unknown Content-Length leaves -1.
            bytesRemaining = requestedLength(dataSpec) == -1 ? contentLength == -1 ? -1 : Math.max(0, contentLength - skip) : requestedLength(dataSpec);
            inputStream = connection.getInputStream();
            opened = true;
            transferStarted(dataSpec);
            byte[] buffer = new byte[4096];
            // Um 200 ignora o Range: descarta os bytes até a posição pedida.
            while (skip > 0) {
                // Checks for interruption between chunks so a long discard can be cancelled.
                if (Thread.currentThread().isInterrupted()) throw new IOException("MEDIA_CANCELLED");
                final int read = inputStream.read(buffer, 0, (int) Math.min(skip, buffer.length));
                // A body shorter than the requested position ends the open with EOFException.
                if (read < 0) throw new EOFException();
                skip -= read;
                // Discarded bytes are still reported to transfer listeners as transferred.
                bytesTransferred(read);
            }
            return bytesRemaining;
        } catch (MediaHttpRedirectException exception) {
            try { close(); } catch (IOException ignored) {}
            throw exception;
        } catch (IOException exception) {
            try { close(); } catch (IOException ignored) {}
            throw exception;
        } catch (RuntimeException exception) {
            // Runtime failures, such as an invalid URL or a header that is not a String, are
            // rethrown as a generic IOException.
            try { close(); } catch (IOException ignored) {}
            throw new IOException("MEDIA_REQUEST_DENIED");
        }
    }

    /**
     * Returns the DataSpec length unchanged, where -1 means unbounded.
     */
    private static long requestedLength(DataSpec dataSpec) {
        return dataSpec.length;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns 0 even at end of data. A fully consumed known length
        // returns -1 without touching the stream.
        if (length == 0) return 0;
        if (bytesRemaining == 0) return -1;
        if (Thread.currentThread().isInterrupted()) throw new IOException("MEDIA_CANCELLED");
        // Caps the read at bytesRemaining when it is known, so no more than the promised count is
        // returned.
        final int read = inputStream.read(buffer, offset, bytesRemaining == -1 ? length : (int) Math.min(bytesRemaining, length));
        if (read < 0) {
            // The stream ending early is an error only while a known length is still unread; with
            // an unknown length it is the normal end.
            if (bytesRemaining == -1 || bytesRemaining <= 0) return -1;
            throw new EOFException();
        }
        if (bytesRemaining != -1) bytesRemaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public final Uri getUri() {
        return uri;
    }

    @Override
    public final Map getResponseHeaders() {
        // Before open and after close this is an empty map.
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override
    public final void close() throws IOException {
        // The finally block resets the fields and ends the transfer even if closing the stream
        // throws. A second call finds everything null or false and does nothing.
        try { if (inputStream != null) inputStream.close(); }
        finally {
            inputStream = null;
            uri = null;
            if (connection != null) { connection.disconnect(); connection = null; }
            if (opened) { opened = false; transferEnded(); }
        }
    }
}
