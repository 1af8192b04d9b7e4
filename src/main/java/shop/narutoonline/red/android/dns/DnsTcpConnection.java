/*
 * Serves DNS over TCP for one client connection, acting as the server end of a minimal TCP stack
 * over raw IPv4 packets. The constructor answers the client's SYN with SYN+ACK. handleIncoming
 * processes each later segment: it reassembles the byte stream into buffer, splits it into
 * length-prefixed queries passed to resolver.resolve, and calls sendPendingData, which drains
 * sendQueue one segment at a time. sendPendingData sends only while pendingPacket is null, and
 * checkRetransmit resends that segment or aborts on timeout. handleIncoming and checkRetransmit
 * lock the connection, and every write to the tunnel holds the tunnel's lock.
 */
package shop.narutoonline.red.android.dns;

import app.dispatch.MultiTaskHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

public final class DnsTcpConnection {
    private static final long
            TIMEOUT_SYN = 1500,
            TIMEOUT_ESTABLISHED = 30000;
    private static final int MAX_QUEUED_MESSAGES = 4;
    /**
     * Holds byte arrays, which sendPendingData removes and casts one at a time.
     */
    public final ArrayDeque sendQueue = new ArrayDeque();
    public final NetworkEndpoint peer;
    public boolean open = true;
    /**
     * Sequence and acknowledgement numbers are kept modulo 2^32.
     */
    public long sequenceNumber, ackNumber, lastSendTime, lastActivity;
    /**
     * pendingMessages counts accepted queries whose replies have not yet been fully sent;
     * pendingOffset is how far pendingData has been sent.
     */
    public int window, retransmitCount, pendingMessages, pendingOffset;
    public boolean finSent, peerFinished, established;
    /**
     * pendingPacket is the last segment sent by sendSegment and stays set until it is
     * acknowledged.
     */
    public byte[] pendingPacket, pendingData;
    public final DnsChannel tunnel, resolver;
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public DnsTcpConnection(NetworkEndpoint endpoint, long sequence, long time, DnsChannel session, DnsChannel resolver) throws IOException {
        peer = endpoint;
        tunnel = session;
        this.resolver = resolver;
        sequenceNumber = sequence;
        lastActivity = time;
        // The client's SYN consumes one sequence number, so the acknowledgement is its initial
        // number plus 1.
        ackNumber = (endpoint.sequenceNumber + 1) & 0xFFFFFFFFL;
        window = endpoint.window;
        sendSegment(2 /* SYN */ | 16 /* ACK */, new byte[0], time);
    }

    public void sendSegment(int flags, byte[] payload, long time) throws IOException {
        byte[] packet = pendingPacket = DnsPacket.buildTcpSegment(peer, sequenceNumber, ackNumber, flags, payload);
        // SYN and FIN each take up one sequence number
        sequenceNumber = (sequenceNumber + payload.length + ((flags & (2 /* SYN */ | 1 /* FIN */)) != 0 ? 1 : 0)) & 0xFFFFFFFFL;
        lastSendTime = time;
        retransmitCount = 0;
        synchronized (tunnel) {
            if (!tunnel.closed) {
                tunnel.output.write(packet);
            }
        }
    }

    public void sendPendingData(long time) throws IOException {
        // A segment is sent only after the handshake, with a nonzero window and nothing
        // unacknowledged.
        if (open && pendingPacket == null && established && window != 0) {
            if (pendingData == null && !sendQueue.isEmpty()) {
                pendingData = (byte[]) sendQueue.remove();
                pendingOffset = 0;
            }
            if (pendingData != null) {
                // Chunk size is the smallest of 1200, the window and the bytes left, so a
                // 3000-byte reply with a large window goes out as 1200, 1200 and 600, each after
                // the previous one is acknowledged.
                byte[] buffer = Arrays.copyOfRange(pendingData, pendingOffset, pendingOffset + Math.min(Math.min(1200, window), pendingData.length - pendingOffset));
                if ((pendingOffset += buffer.length) == pendingData.length) {
                    pendingData = null;
                    --pendingMessages;
                }
                sendSegment(16 /* ACK */ | 8 /* PSH */, buffer, time);
            } else if (peerFinished && pendingMessages == 0) {
                finSent = true;
                sendSegment(16 /* ACK */ | 1 /* FIN */, new byte[0], time);
            }
        }
    }

    /**
     * Messages use the DNS-over-TCP framing of a 2-byte length before each message. Any length
     * under 12, more than 4 outstanding queries, or an invalid query aborts the connection.
     */
    public void parseBufferedMessages() throws IOException {
        byte[] read = buffer.toByteArray();
        int offset = 0, length;
        while (offset + 2 /* SIZE */ <= read.length) {
            length = DnsPacket.readShort(offset, read);
            if (length < 12 /* DNS_HEADER_LENGTH_MINIMUM */) {
                abort();
                return;
            }
            if (offset + 2 /* SIZE */ + length <= read.length) {
                if (pendingMessages >= MAX_QUEUED_MESSAGES) {
                    abort();
                    return;
                }
                byte[] dns = Arrays.copyOfRange(read, offset + 2, offset + 2 + length);
                if (!DnsPacket.isValidQuery(dns)) {
                    // Disconnect if we receive malformed requests
                    abort();
                    return;
                }
                offset = offset + 2 /* SIZE */ + length;
                ++pendingMessages;
                resolver.resolve(dns, new MultiTaskHandler(this, dns, 4));
            } else {
                break;
            }
        }
        // Unconsumed bytes stay for the next call. Example: 32 bytes holding a full 30-byte
        // message plus 1 byte of the next leave 1 byte buffered.
        if (offset > 0) {
            buffer.reset();
            buffer.write(read, offset, read.length - offset);
        }
    }

    public synchronized void handleIncoming(NetworkEndpoint endpoint, long time) throws IOException {
        if (!open) {
            return;
        }
        lastActivity = time;
        // RST closes the connection without sending anything back.
        if ((endpoint.tcpFlags & 4 /* RST */) != 0) {
            reset();
            return;
        }
        // A repeated SYN before the handshake completes gets the SYN+ACK again.
        if ((endpoint.tcpFlags & 2 /* SYN */) != 0) {
            if (!established && pendingPacket != null) {
                tunnel.sendPacket(pendingPacket);
            }
            return;
        }
        if ((endpoint.tcpFlags & 16 /* ACK */) == 0) {
            return;
        }
        window = endpoint.window;
        // Only an acknowledgement of everything sent clears the pending segment; the first one
        // completes the handshake, and one that covers our FIN closes the connection.
        if (pendingPacket != null && endpoint.acknowledgment == sequenceNumber) {
            pendingPacket = null;
            retransmitCount = 0;
            if (!established) {
                established = true;
            }
            if (finSent) {
                reset();
                return;
            }
        }
        if (!established) {
            return;
        }
        if (endpoint.payload.length > 0 || (endpoint.tcpFlags & 1) != 0) {
            // Data is accepted only in order; anything else just repeats the current
            // acknowledgement.
            if (endpoint.sequenceNumber != ackNumber) {
                // Out of order segment, repeat the current acknowledgement
                sendAck();
                return;
            }
            // 65537 is one maximal 65535-byte message plus its 2-byte length.
            if (endpoint.payload.length + buffer.size() > 65537) {
                abort();
                return;
            }
            // Payload if present
            buffer.write(endpoint.payload, 0, endpoint.payload.length);
            ackNumber = (ackNumber + endpoint.payload.length) & 0xFFFFFFFFL;
            // FIN consumes one sequence number.
            if ((endpoint.tcpFlags & 1) != 0) {
                ackNumber = (ackNumber + 1) & 0xFFFFFFFFL;
                peerFinished = true;
            }
            sendAck();
            parseBufferedMessages();
        }
        sendPendingData(time);
    }

    public void sendAck() throws IOException {
        byte[] buffer = DnsPacket.buildTcpSegment(peer, sequenceNumber, ackNumber, 16 /* ACK */, new byte[0]);
        synchronized (tunnel) {
            if (!tunnel.closed) {
                tunnel.output.write(buffer);
            }
        }
    }

    /**
     * 30 seconds without client activity aborts the connection. The pending segment is resent
     * every 1.5 s, and the fifth timeout aborts after four resends.
     */
    public synchronized void checkRetransmit(long time) throws IOException {
        if (open) {
            if (time - lastActivity > TIMEOUT_ESTABLISHED) {
                abort();
            } else if (pendingPacket != null && time - lastSendTime >= TIMEOUT_SYN) {
                if (++retransmitCount > 4) {
                    abort();
                } else {
                    tunnel.sendPacket(pendingPacket);
                    lastSendTime = time;
                }
            }
        }
    }

    /**
     * Sends RST+ACK, and the finally block clears state even if the write throws.
     */
    public void abort() throws IOException {
        try {
            byte[] packet = DnsPacket.buildTcpSegment(peer, sequenceNumber, ackNumber, 4 /* RST */ | 16 /* ACK */, new byte[0]);
            synchronized (tunnel) {
                if (!tunnel.closed) {
                    tunnel.output.write(packet);
                }
            }
        } finally {
            reset();
        }
    }

    /**
     * With open false, handleIncoming, sendPendingData and checkRetransmit do nothing from then
     * on.
     */
    public synchronized void reset() {
        open = false;
        buffer.reset();
        sendQueue.clear();
        pendingPacket = pendingData = null;
    }
}
