/*
 * Media3 DataSource that picks an upstream from the URI scheme and follows redirects that the
 * upstream signals by throwing. For each attempt open builds a new upstream: Episode for https,
 * DefaultHttpDataSource for http, or the injected factory's source otherwise. It then attaches
 * every registered TransferListener and opens the upstream. On HttpsRedirectException or
 * MediaHttpRedirectException it closes that upstream, rewrites the DataSpec to the redirect URL
 * and tries again. read, getUri, getResponseHeaders and close all act on the upstream that open
 * created most recently.
 */
package app.media2;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/** Fonte de dados que escolhe a implementação pelo esquema da URI e segue redirecionamentos. */
public final class RedirectingDataSource implements DataSource {
    /**
     * Default request properties for the first attempt; open works on a local copy that a redirect
     * may replace with filtered headers.
     */
    public final LinkedHashMap headers;
    public final SSLSocketFactory sslSocketFactory;
    public final DefaultHttpDataSource.Factory dataSourceFactory;
    /**
     * Keeps every listener ever added so each new upstream that open creates gets all of them, not
     * only the upstream live when the listener arrived.
     */
    public final ArrayList pendingListeners;

    public DataSource upstream;

    public RedirectingDataSource(LinkedHashMap headers,
                                 SSLSocketFactory sslSocketFactory,
                                 DefaultHttpDataSource.Factory dataSourceFactory) {
        this.headers = headers;
        this.sslSocketFactory = sslSocketFactory;
        this.dataSourceFactory = dataSourceFactory;
        this.pendingListeners = new ArrayList();
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        // Also attached right away when an upstream exists, so a listener added after open still
        // sees the current transfer.
        pendingListeners.add(listener);
        DataSource upstream = this.upstream;
        if (upstream != null) {
            upstream.addTransferListener(listener);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        LinkedHashMap headers = this.headers;
        ArrayList<TransferListener> listeners;
        String scheme;
        // Allows at most 11 attempts, the first open plus 10 redirects. A redirect thrown by the
        // eleventh attempt leaves the loop and ends in MEDIA_TOO_MANY_REDIRECTS.
        for (int redirects = 0; redirects <= 10; redirects++) {
            Uri uri = dataSpec.uri;
            Map requestHeaders = dataSpec.httpRequestHeaders;
            scheme = null;
            if (uri != null) {
                scheme = uri.getScheme();
            }
            DataSource upstream;
            // The scheme match is case-sensitive, and a null URI gives a null scheme, so "HTTPS"
            // or a missing scheme goes to dataSourceFactory.
            if ("https".equals(scheme)) {
                upstream = new Episode(sslSocketFactory, headers);
            } else if ("http".equals(scheme)) {
                // Each http attempt gets a fresh DefaultHttpDataSource carrying the current
                // headers instead of using the injected factory.
                upstream = new DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers).createDataSource();
            } else {
                upstream = dataSourceFactory.createDataSource();
            }
            // Stored before opening so that read, getUri, getResponseHeaders and close act on this
            // attempt's upstream.
            this.upstream = upstream;
            // Listeners are attached again on every attempt because each attempt uses a new
            // upstream object.
            listeners = pendingListeners;
            for (TransferListener listener : listeners) {
                upstream.addTransferListener(listener);
            }
            try {
                // Any other IOException propagates with this.upstream still set, so a later
                // close() can release it.
                return upstream.open(dataSpec);
            } catch (HttpsRedirectException e) {
                try {
                    upstream.close();
                } catch (IOException ignored) {
                }
                // An HTTPS redirect replaces the default headers with a filtered copy of the
                // exception's headers. The DataSpec's own headers, read at the start of this
                // attempt, are filtered too, and buildUpon keeps every other DataSpec field.
                headers = Episode.filterHeaders(e.headers);
                DataSpec.Builder specBuilder = dataSpec.buildUpon();
                specBuilder.setUri(Uri.parse(e.redirectUrl));
                specBuilder.setHttpRequestHeaders(Episode.filterHeaders(requestHeaders));
                dataSpec = specBuilder.build();
            } catch (MediaHttpRedirectException e) {
                try {
                    upstream.close();
                } catch (IOException ignored) {
                }
                // A plain redirect keeps the current default headers but passes them through the
                // same filter.
                headers = Episode.filterHeaders(headers);
                DataSpec.Builder specBuilder = dataSpec.buildUpon();
                specBuilder.setUri(Uri.parse(e.redirectUrl));
                specBuilder.setHttpRequestHeaders(Episode.filterHeaders(requestHeaders));
                dataSpec = specBuilder.build();
            }
        }
        throw new IOException("MEDIA_TOO_MANY_REDIRECTS");
    }

    @Override
    public int read(byte[] bArr, int i, int i2) throws IOException {
        // Needs an upstream from open(). Without one, this throws NullPointerException.
        return upstream.read(bArr, i, i2);
    }

    @Override
    public Uri getUri() {
        DataSource upstream = this.upstream;
        // Returns null before the first open and after close.
        return upstream == null ? null : upstream.getUri();
    }

    @Override
    public Map getResponseHeaders() {
        DataSource upstream = this.upstream;
        // Returns an empty map before the first open and after close.
        return upstream == null ? Collections.emptyMap() : upstream.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        DataSource upstream = this.upstream;
        if (upstream == null) {
            return;
        }
        try {
            upstream.close();
        } finally {
            // The finally clears the field even when close throws, so a second close returns at
            // once.
            this.upstream = null;
        }
    }
}
