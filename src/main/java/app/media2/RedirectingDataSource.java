package app.media2;

import I.B_2;
import I.k_2;
import I.l_2;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/** Fonte de dados que escolhe a implementação pelo esquema da URI e segue redirecionamentos. */
public final class RedirectingDataSource implements I.h_2 {
    public final LinkedHashMap headers;
    public final SSLSocketFactory sslSocketFactory;
    public final I.n_2 dataSourceFactory;
    public final ArrayList pendingListeners;

    public I.h_2 upstream;

    public RedirectingDataSource(LinkedHashMap headers,
                                 SSLSocketFactory sslSocketFactory,
                                 I.n_2 dataSourceFactory) {
        this.headers = headers;
        this.sslSocketFactory = sslSocketFactory;
        this.dataSourceFactory = dataSourceFactory;
        this.pendingListeners = new ArrayList();
    }

    /**
     * Listeners are kept so that every upstream created for a redirect gets them too. A current
     * upstream receives the listener at once.
     */
    @Override
    public void c(B_2 listener) {
        pendingListeners.add(listener);
        I.h_2 upstream = this.upstream;
        if (upstream != null) {
            upstream.c(listener);
        }
    }

    @Override
    public long d(l_2 dataSpec) throws IOException {
        LinkedHashMap headers = this.headers;
        ArrayList<B_2> listeners;
        String scheme;
        // At most 11 attempts, the first request plus 10 redirects. After that it throws
        // MEDIA_TOO_MANY_REDIRECTS.
        for (int redirects = 0; redirects <= 10; redirects++) {
            Uri uri = dataSpec.a;
            Map requestHeaders = dataSpec.d;
            scheme = null;
            if (uri != null) {
                scheme = uri.getScheme();
            }
            I.h_2 upstream;
            // The upstream is chosen per attempt by scheme: https, then http, otherwise the
            // factory. A null URI also uses the factory.
            if ("https".equals(scheme)) {
                upstream = new HttpsDataSource(sslSocketFactory, headers);
            } else if ("http".equals(scheme)) {
                upstream = new I.e_2(headers);
            } else {
                upstream = dataSourceFactory.o();
            }
            // Stored before opening so that p, g, k and close act on this attempt's upstream.
            this.upstream = upstream;
            listeners = pendingListeners;
            for (B_2 listener : listeners) {
                upstream.c(listener);
            }
            try {
                return upstream.d(dataSpec);
            } catch (HttpsRedirectException e) {
                try {
                    // A failed close is ignored so the redirect is still followed.
                    upstream.close();
                } catch (IOException ignored) {
                }
                // On an HTTPS redirect, the exception's headers replace the base headers. Both
                // these and the request headers pass through filterHeaders.
                headers = HttpsDataSource.filterHeaders(e.headers);
                k_2 specBuilder = dataSpec.a();
                specBuilder.a = Uri.parse(e.redirectUrl);
                specBuilder.d = HttpsDataSource.filterHeaders(requestHeaders);
                dataSpec = specBuilder.a();
            } catch (MediaHttpRedirectException e) {
                try {
                    upstream.close();
                } catch (IOException ignored) {
                }
                // On a media redirect, the current base headers are kept but filtered again.
                headers = HttpsDataSource.filterHeaders(headers);
                k_2 specBuilder = dataSpec.a();
                specBuilder.a = Uri.parse(e.redirectUrl);
                specBuilder.d = HttpsDataSource.filterHeaders(requestHeaders);
                dataSpec = specBuilder.a();
            }
        }
        throw new IOException("MEDIA_TOO_MANY_REDIRECTS");
    }

    @Override
    public int p(byte[] bArr, int i, int i2) throws IOException {
        // Needs an upstream from d(). Without one, this throws NullPointerException.
        return upstream.p(bArr, i, i2);
    }

    @Override
    public Uri g() {
        I.h_2 upstream = this.upstream;
        return upstream == null ? null : upstream.g();
    }

    @Override
    public Map k() {
        I.h_2 upstream = this.upstream;
        return upstream == null ? Collections.emptyMap() : upstream.k();
    }

    @Override
    public void close() throws IOException {
        I.h_2 upstream = this.upstream;
        if (upstream == null) {
            return;
        }
        try {
            upstream.close();
        } finally {
            // Cleared even when close throws, so a second close does nothing.
            this.upstream = null;
        }
    }
}
