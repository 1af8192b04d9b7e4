/*
 * Sends a raw DNS query as an HTTPS POST and returns the raw answer, trying a fixed list of three
 * endpoints per mode, in order, until one succeeds. Each attempt runs over the session's current
 * physical network, and the session is rebound first when that network has changed. Every
 * in-flight connection is tracked so close() can reach it. A scheduled task per connection, plus
 * connect, read and total-time limits, bound each attempt, and answers are capped at 65535 bytes
 * and must match the query.
 */
package shop.narutoonline.red.android.dns;

import app.iptv.ApiClient;
import app.media.DelegatingRunnable;

import android.net.Network;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import shop.narutoonline.red.android.MatchAlarmHelper;
import shop.narutoonline.red.android.cast.ThreadNameFactory;

public final class DnsOverHttps implements AutoCloseable {
    /**
     * Owning DNS channel, which supplies the physical network, the bound-network record, the
     * resolver cache and an optional TLS socket factory.
     */
    public final DnsChannel session;
    public final ScheduledThreadPoolExecutor scheduler;
    /**
     * Connections currently in flight, kept as a concurrent set so close() can reach them from
     * another thread.
     */
    public final ConcurrentHashMap<HttpURLConnection, Boolean> connections =
            new ConcurrentHashMap<HttpURLConnection, Boolean>();
    /**
     * Volatile, so a close() on one thread is seen by the query and read loops running on others.
     */
    public volatile boolean closed;

    public DnsOverHttps(DnsChannel session, ScheduledThreadPoolExecutor scheduler) {
        this.session = session;
        this.scheduler = scheduler;
    }

    /**
     * Returns the first successful endpoint answer; if all three fail, the last endpoint's
     * IOException is rethrown. Mode must be 1 or 2, otherwise IllegalArgumentException; an invalid
     * query or a closed session fails before any network use.
     */
    public byte[] query(int mode, byte[] query) throws IOException {
        if (!DnsPacket.isValidQuery(query) || closed) throw new IOException("Invalid DNS request");
        URL[] endpoints;
        if (mode == 1) {
            endpoints = new URL[] {
                    new URL("https://1.1.1.1/dns-query"),
                    new URL("https://1.0.0.1/dns-query"),
                    new URL("https://cloudflare-dns.com/dns-query")
            };
        } else if (mode == 2) {
            endpoints = new URL[] {
                    new URL("https://8.8.8.8/dns-query"),
                    new URL("https://8.8.4.4/dns-query"),
                    new URL("https://dns.google/dns-query")
            };
        } else throw new IllegalArgumentException("Unknown DNS mode");
        // Example: if the first two endpoints time out and the third returns 200 with a matching
        // answer, that answer is returned and the earlier errors are dropped.
        IOException failure = null;
        for (URL endpoint : endpoints) {
            if (closed) throw new IOException("DNS session closed");
            try { return queryEndpoint(endpoint, query); } catch (IOException error) { failure = error; }
        }
        throw failure == null ? new IOException("DNS DoH unavailable") : failure;
    }

    public byte[] queryEndpoint(URL endpoint, byte[] query) throws IOException {
        DnsChannel session = this.session;
        Network network = session.service.findUnderlyingNetwork();
        if (network == null || session.closed) throw new IOException("No physical network");
        if (!network.equals(session.boundNetwork)) {
            // Rebind the session to the new physical network before using it.
            DnsChannel lock = session;
            // Locking on the session serialises rebinds. Inside the lock the session must still be
            // the service's active tunnel and still open; otherwise the request fails instead of
            // rebinding a replaced session.
            synchronized (lock) {
                DnsChannel current = session.service.tunnel;
                DnsChannel bound = session;
                if (current != bound || bound.closed) throw new IOException("DNS session replaced");
                if (Build.VERSION.SDK_INT >= 22) {
                    // On API 22 and later the service is also told which network now underlies it.
                    TurboDnsVpnService.UnderlyingNetworkApi22.applyUnderlyingNetworkToService(session.service, network);
                }
                session.boundNetwork = network;
                DnsChannel rebound = session;
                // Bumping the generation and clearing the resolver cache keeps answers learned on
                // the previous network from being reused, and the failure counters restart for the
                // new network.
                rebound.networkGeneration += 1L;
                rebound.resolver.clearCache();
                session.failureCount.set(0);
                session.failureSince = 0L;
            }
        }
        // Opening through the Network sends this connection's sockets over that network.
        // With the dalred.stubs setting the request goes to the local stubs server instead, which
        // is the one endpoint allowed over plain HTTP.
        String target = ApiClient.stubbed(endpoint.toString());
        HttpURLConnection connection = (HttpURLConnection) network.openConnection(new URL(target));
        // Plain HTTP is rejected unless stubbed() changed the target, so only the redirected
        // request may skip TLS.
        if (!(connection instanceof HttpsURLConnection) && target.equals(endpoint.toString())) throw new IOException("DNS endpoint must use HTTPS");
        if (connection instanceof HttpsURLConnection) try {
            DnsChannel owner = session;
            SSLSocketFactory configured = owner.socketFactory;
            // Uses the session's configured factory when one is set, otherwise one obtained from
            // the service; any failure disconnects and becomes an IOException, so query() moves on
            // to the next endpoint.
            SSLSocketFactory sameNetworkFactory = configured == null
                    ? MatchAlarmHelper.getSslSocketFactory(owner.service)
                    : configured;
            ((HttpsURLConnection) connection).setSSLSocketFactory(sameNetworkFactory);
        } catch (Exception error) {
            connection.disconnect();
            throw new IOException("DNS TLS unavailable");
        }
        // Registered before the closed check: a concurrent close() either finds the connection in
        // the map or has already set closed, which this check then sees.
        connections.put(connection, Boolean.TRUE);
        ScheduledFuture<?> guard = null;
        try {
            if (closed) throw new IOException("DNS session closed");
            // Schedules a task that receives this connection to run after 8 seconds, unless the
            // finally block cancels it first.
            guard = scheduler.schedule(
                    new DelegatingRunnable(23, connection),
                    8L,
                    TimeUnit.SECONDS);
            // Connecting gets 3.5 s and each read 4 s; redirects and caches are off, so the answer
            // comes only from this endpoint.
            connection.setConnectTimeout(3_500);
            connection.setReadTimeout(4_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length streaming sends exactly query.length bytes with a Content-Length header
            // instead of buffering or chunking the body.
            connection.setFixedLengthStreamingMode(query.length);
            connection.setRequestProperty("Content-Type", "application/dns-message");
            connection.setRequestProperty("Accept", "application/dns-message");
            // Asking for identity encoding keeps the body uncompressed, so the byte limits apply
            // to the DNS message itself.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Overall deadline of 8000 ms on the monotonic clock, set just before the upload and
            // checked on every read chunk.
            long userDeadline = System.nanoTime() / 1_000_000L + 8_000L;
            try (OutputStream output = connection.getOutputStream()) { output.write(query); }
            if (connection.getResponseCode() != 200) throw new IOException("DNS HTTPS status");
            String contentType = connection.getContentType();
            // Only the media type before any ';' parameters is compared, ignoring case; e.g.
            // "application/dns-message; charset=x" passes.
            if (contentType == null || !"application/dns-message".equalsIgnoreCase(contentType.split(";", 2)[0].trim())) {
                throw new IOException("Invalid DNS content type");
            }
            // getContentLength returns -1 when the length is unknown, and the buffer then starts
            // at 512 bytes; a declared size over 65535 fails before any reading.
            int declaredLength = connection.getContentLength();
            if (declaredLength > 65535) throw new IOException("DNS answer too large");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(declaredLength > 0 ? declaredLength : 512);
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[2_048];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Example: with 65000 bytes buffered, a 2048-byte read gives 67048 > 65535 and
                    // aborts; a close or a passed deadline aborts the same way.
                    if (closed || System.nanoTime() / 1_000_000L > userDeadline
                            || buffer.size() + read > 65535) {
                        throw new IOException("DNS response limit");
                    }
                    buffer.write(chunk, 0, read);
                }
            }
            byte[] answer = buffer.toByteArray();
            // The answer must pass DnsPacket.isResponseTo against the sent query, and a close
            // during the read also discards it.
            if (closed || !DnsPacket.isResponseTo(query, answer)) throw new IOException("Mismatched DNS answer");
            return answer;
        } finally {
            // cancel(false) keeps the scheduled task from running if it has not started yet,
            // without interrupting one that is already running.
            if (guard != null) guard.cancel(false);
            connections.remove(connection);
            // Runs on success and on failure, so the connection is always unregistered and
            // disconnected.
            connection.disconnect();
        }
    }

    /**
     * Marks the session closed so the loops stop, then hands each tracked connection, wrapped in a
     * task, to DNS_EXECUTOR so that work runs off the caller's thread; the map is emptied
     * afterwards.
     */
    @Override public void close() {
        closed = true;
        for (HttpURLConnection connection : connections.keySet()) {
            DNS_EXECUTOR.execute(new DelegatingRunnable(24, connection));
        }
        connections.clear();
    }

    /**
     * At most two threads, which are dropped after 10 s idle; once 64 tasks are queued, any
     * further ones are silently discarded by DiscardPolicy.
     */
    public static final ThreadPoolExecutor DNS_EXECUTOR =
            new ThreadPoolExecutor(
                    0,
                    2,
                    10L,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(64),
                    new ThreadNameFactory(2),
                    new ThreadPoolExecutor.DiscardPolicy());
}
