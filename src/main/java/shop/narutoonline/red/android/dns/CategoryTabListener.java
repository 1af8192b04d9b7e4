/*
 * Runs one piece of a DnsChannel's background work, chosen by kind. Kind 0 sweeps the channel's
 * TCP connections under the connections lock, checking retransmits and dropping closed ones. Kind
 * 1 pumps packets from the tunnel input into handlePacket until the channel closes, then stops the
 * channel. Kind 2 sends one query upstream, caches the answer unless the network generation moved
 * meanwhile, and always hands the client a reply through the callback. The failure counter and
 * failureSince live on the channel and are shared by every query task.
 */
package shop.narutoonline.red.android.dns;

import app.dispatch.MultiTaskHandler;

import java.io.IOException;
import java.util.Iterator;

/**
 * The channel's background work, selected by kind: 0 is the 1 s tick (TCP retransmits and
 * timeouts), 1 is the blocking read loop of the tunnel, 2 answers one query over DoH.
 */
public final class CategoryTabListener implements Runnable {
    public final DnsChannel channel;
    public final int kind;
    public final byte[] query;
    public final MultiTaskHandler callback;

    /**
     * Tick or read-loop task; query and callback stay null, and kinds 0 and 1 never touch them.
     */
    public CategoryTabListener(DnsChannel channel, int kind) {
        this.channel = channel;
        this.kind = kind;
        this.query = null;
        this.callback = null;
    }

    /**
     * Query task: kind is forced to 2, and callback must be non-null because run writes to it on
     * every path.
     */
    public CategoryTabListener(DnsChannel channel, byte[] query, MultiTaskHandler callback) {
        this.channel = channel;
        this.kind = 2;
        this.query = query;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                long now = TurboDnsVpnService.monotonicMillis();
                // Held for the whole sweep so handlePacket cannot look up or add a connection
                // while the iterator walks the map; removal goes through the iterator, the only
                // way to drop entries during the walk.
                synchronized (channel.connections) {
                    Iterator<DnsTcpConnection> it = channel.connections.values().iterator();
                    while (it.hasNext()) {
                        DnsTcpConnection connection = it.next();
                        try {
                            connection.checkRetransmit(now);
                        } catch (IOException failure) {
                            // A failed retransmit resets that connection instead of ending the
                            // sweep, so one bad connection does not keep the others from being
                            // checked.
                            connection.reset();
                        }
                        // Closed connections are forgotten, so the same client port can open a
                        // new one.
                        if (!connection.open) {
                            it.remove();
                        }
                    }
                }
                return;
            }
            case 1: {
                // One read gives one packet; the buffer fits the tunnel's MTU.
                byte[] packet = new byte[32767];
                try {
                    // closed is volatile, so a stop from another thread ends the loop at its next
                    // check; a read already blocked ends when stop closes the device.
                    while (!channel.closed) {
                        int length = channel.input.read(packet);
                        // End of stream is treated like a closed device.
                        if (length < 0) {
                            break;
                        }
                        channel.handlePacket(packet, length);
                    }
                } catch (IOException ended) {
                    // stop() closed the device, or the device failed.
                }
                // Reached on every exit, so a dead tunnel always tears the channel down; if stop
                // already ran, this call returns at once.
                channel.stop();
                return;
            }
            default: {
                byte[] answer;
                // Read before the query so a rebind during the network round trip can be detected
                // afterwards.
                long generation = channel.networkGeneration;
                try {
                    answer = channel.upstream.query(channel.mode, query);
                    // Any success clears the failure streak.
                    channel.failureCount.set(0);
                    channel.failureSince = 0L;
                    // An answer that came over a network replaced meanwhile stays out of the
                    // cache, which the rebind has emptied.
                    if (generation == channel.networkGeneration) {
                        channel.resolver.cacheResponse(channel.mode, query, answer, TurboDnsVpnService.monotonicMillis());
                    }
                } catch (IOException | RuntimeException failure) {
                    // getAndIncrement returns the old count, so only the first failure of a streak
                    // stamps failureSince; three failures in a row keep the time of the first.
                    if (channel.failureCount.getAndIncrement() == 0) {
                        channel.failureSince = TurboDnsVpnService.monotonicMillis();
                    }
                    // SERVFAIL, so the client does not wait for a timeout.
                    answer = DnsPacket.copyHeaderWithFlags(query, false);
                }
                // Exactly one reply per query reaches the client here: the upstream answer or the
                // SERVFAIL header.
                callback.writeBytes(answer);
                return;
            }
        }
    }
}
