/*
 * Ties the tunnel's packet streams to DNS handling: a read-loop task feeds each packet to
 * handlePacket, UDP queries go to resolve, and TCP segments go to per-client DnsTcpConnection
 * objects kept in connections. resolve answers from the TeamStore cache or queues a kind-2 task on
 * the query threads, which reply through the MultiTaskHandler callback; packets reach the device
 * through sendPacket under the channel lock. stop shuts both executors, the upstream, the
 * connection map and the device, and the closed flag keeps sendPacket from writing afterwards.
 */
package shop.narutoonline.red.android.dns;

import app.dispatch.MultiTaskHandler;
import app.iptv.TeamStore;

import android.net.Network;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocketFactory;

import shop.narutoonline.red.android.cast.ThreadNameFactory;

/**
 * One open tunnel. It reads IPv4 packets from the tunnel device, answers the port-53 DNS queries
 * in them over UDP and TCP, from the cache or over DNS over HTTPS on the physical network, and
 * writes the replies back. It is also the session that DnsOverHttps rebinds when the physical
 * network changes. Writes to output are made under the channel's lock, and never once closed.
 */
public final class DnsChannel {
    public final TurboDnsVpnService service;
    public final int mode;
    public final Closeable device;
    public final InputStream input;
    public final OutputStream output;
    /**
     * Single thread, handed to DnsOverHttps by the constructor.
     */
    public final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, new ThreadNameFactory(1));
    /**
     * Four query threads with at most 64 waiting; DiscardPolicy drops any query beyond that with
     * no answer and no exception.
     */
    public final ThreadPoolExecutor queries = new ThreadPoolExecutor(4, 4, 10L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(64), new ThreadNameFactory(3), new ThreadPoolExecutor.DiscardPolicy());
    public final TeamStore resolver = new TeamStore();
    public final DnsOverHttps upstream;
    /** Open TCP connections, keyed by NetworkEndpoint.describe(). */
    public final HashMap<String, DnsTcpConnection> connections = new HashMap<String, DnsTcpConnection>();
    /**
     * Set once, under the channel lock, by stop; volatile so the read loop sees it without taking
     * the lock.
     */
    public volatile boolean closed;
    public volatile Network boundNetwork;
    /**
     * Query tasks compare it before and after a query to keep answers from a replaced network out
     * of the cache.
     */
    public volatile long networkGeneration;
    /**
     * Consecutive upstream failures, reset to zero on any success; failureSince holds when the
     * streak began, or 0 when there is none.
     */
    public final AtomicInteger failureCount = new AtomicInteger();
    public volatile long failureSince;
    /** When set, DoH uses it instead of the app's TLS socket factory. */
    public volatile SSLSocketFactory socketFactory;

    public DnsChannel(TurboDnsVpnService service, ParcelFileDescriptor descriptor, int mode, Network network) throws IOException {
        this.service = service;
        this.mode = mode;
        this.boundNetwork = network;
        // With a descriptor, one file descriptor backs both streams, and closing the descriptor
        // ends both.
        if (descriptor != null) {
            device = descriptor;
            input = new FileInputStream(descriptor.getFileDescriptor());
            output = new FileOutputStream(descriptor.getFileDescriptor());
        } else {
            // No tunnel device (the service only gets here with its stand-in set): the service's
            // end of the stand-in socket pair carries the packets instead.
            Socket standIn = TurboDnsVpnService.tunnelStandIn;
            // Precondition: the socket in TurboDnsVpnService.tunnelStandIn must already be set and
            // connected when no descriptor is given.
            device = standIn;
            input = standIn.getInputStream();
            output = standIn.getOutputStream();
        }
        // Lets idle query threads end after the 10 s keep-alive, so an idle channel holds no query
        // threads.
        queries.allowCoreThreadTimeOut(true);
        // Created last, after the scheduler exists, since DnsOverHttps is given both this channel
        // and the scheduler.
        upstream = new DnsOverHttps(this, scheduler);
    }

    /**
     * One packet read from the tunnel. Anything but DNS to a resolver is dropped: UDP queries are
     * resolved, and TCP segments go to their connection, which only a SYN opens.
     */
    public void handlePacket(byte[] packet, int length) throws IOException {
        NetworkEndpoint endpoint = DnsPacket.parseIpPacket(length, packet);
        // A null endpoint means the packet is not one this channel handles, and it is dropped
        // silently.
        if (endpoint == null) {
            return;
        }
        if (endpoint.protocol == 17 /* UDP */) {
            if (DnsPacket.isValidQuery(endpoint.payload)) {
                // Each UDP query gets its own MultiTaskHandler bound to the query's endpoint.
                resolve(endpoint.payload, new MultiTaskHandler(this, endpoint, 1));
            }
            return;
        }
        long now = TurboDnsVpnService.monotonicMillis();
        String key = endpoint.describe();
        DnsTcpConnection connection;
        // Lookup and insertion share the connections lock with the tick sweep, while
        // handleIncoming below runs outside it.
        synchronized (connections) {
            connection = connections.get(key);
            // A closed entry still in the map counts as missing, so a fresh SYN from the same
            // client port replaces it.
            if (connection == null || !connection.open) {
                // Only a bare SYN opens: the mask keeps SYN and ACK, so a SYN (2) passes while a
                // SYN-ACK (2 | 16 = 18) or a plain ACK (16) does not. The initial sequence is
                // drawn from 0 to 2^32 - 1, the range of a TCP sequence number.
                if ((endpoint.tcpFlags & (2 /* SYN */ | 16 /* ACK */)) == 2 /* SYN */) {
                    // The constructor answers with the SYN-ACK, from a random initial sequence.
                    connections.put(key, new DnsTcpConnection(endpoint, ThreadLocalRandom.current().nextLong(0x100000000L), now, this, this));
                }
                // The SYN is handled wholly by the constructor, and any other segment for an
                // unknown connection is dropped.
                return;
            }
        }
        connection.handleIncoming(endpoint, now);
    }

    /**
     * The answer comes back through callback.writeBytes: at once from the cache, otherwise from a
     * query thread once DoH answers (or SERVFAIL when it fails).
     */
    public void resolve(byte[] query, MultiTaskHandler callback) {
        // The cache is looked up by mode as well as query, against the current time.
        byte[] cached = resolver.getCachedResponse(mode, query, TurboDnsVpnService.monotonicMillis());
        if (cached != null) {
            callback.writeBytes(cached);
            return;
        }
        // After stop, or with 64 queries already waiting, the executor discards the task and this
        // query gets no reply.
        queries.execute(new CategoryTabListener(this, query, callback));
    }

    public void sendPacket(byte[] packet) throws IOException {
        // Each packet is one uninterrupted write, and stop cannot set closed in the middle of one,
        // so nothing is written once stop has run.
        synchronized (this) {
            if (!closed) {
                output.write(packet);
            }
        }
    }

    /** Idempotent; closing the device also ends the read loop. */
    public void stop() {
        // Only the first caller gets past this check; the rest of the teardown runs outside the
        // lock.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Queued queries are dropped; any reply still produced later goes to sendPacket, which
        // ignores it since closed is already set.
        scheduler.shutdownNow();
        queries.shutdownNow();
        upstream.close();
        synchronized (connections) {
            connections.clear();
        }
        try {
            // Closing the device makes the read loop's blocked read fail, which ends that loop;
            // its own call to stop then returns at once.
            device.close();
        } catch (IOException ignored) {
        }
    }
}
