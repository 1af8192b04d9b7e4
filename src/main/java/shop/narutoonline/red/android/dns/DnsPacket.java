/*
 * Parses and builds the raw IPv4, UDP and TCP packets that carry DNS traffic on port 53, and
 * inspects DNS messages inside them. parseIpPacket turns an incoming datagram addressed to one of
 * specialAddresses into a NetworkEndpoint. buildUdpPacket and buildTcpSegment build replies with
 * source and destination swapped, and both go through buildIpHeader and checksum. The DNS helpers
 * validate queries, match replies to queries, cap reply size by the query's OPT record, and build
 * header-only failure or truncated replies. All multi-byte fields are big-endian, read and written
 * through readShort and putShort.
 */
package shop.narutoonline.red.android.dns;

import java.io.IOException;
import java.util.Arrays;

public abstract class DnsPacket {

    /**
     * 512 is the classic UDP DNS limit and the floor for an advertised size. MAX_REPLY_SIZE caps
     * both the advertised size that is honored and any UDP payload built. MAX_TCP_PAYLOAD_SIZE is
     * the segment size announced in SYN segments.
     */
    private static final int
            TRUNCATE_RESPONSE_TO_UDP_SIZE = 512,
            MAX_REPLY_SIZE = 32739,
            MAX_TCP_PAYLOAD_SIZE = 1200;

    /**
     * The only IPv4 destinations parseIpPacket accepts; packets to any other address yield null.
     */
    public static final byte[][] specialAddresses = {
            {1, 1, 1, 1},
            {1, 0, 0, 1},
            {8, 8, 8, 8},
            {8, 8, 4, 4},
            {(byte) 192, 0, 2, 2}
    };

    // Ones' complement sum of 16-bit words, a trailing odd byte is padded with zero
    public static int checksum(long sum, byte[] buffer, int offset, int length) {
        // The sum argument lets callers pass a pseudo-header total they have already accumulated.
        // Example: bytes 12 34 56 sum to 0x1234 + 0x5600 = 0x6834, and the method returns 0x97CB.
        int i = offset, end = offset + length;
        for (; i + 1 < end; i += 2) {
            sum += readShort(i, buffer);
        }
        if (i < end) {
            sum += (buffer[i] & 0xFF) << 8;
        }
        // Carries are folded back into the low 16 bits until none remain, e.g. 0x1FFFE becomes
        // 0xFFFF, which inverts to 0.
        while (true) {
            long next = sum >>> 16;
            if (next == 0) {
                break;
            }
            sum = (sum & 0xFFFF) + next;
        }
        return (int) (~sum & 0xFFFF);
    }

    /**
     * Returns reply unchanged when it fits the size the query allows. Otherwise it returns the
     * header and question with TC set, which tells the client to retry over TCP.
     */
    public static byte[] limitReplySize(byte[] query, byte[] reply) {
        // 512 stays in force when the query has no OPT record or cannot be parsed.
        int limit = TRUNCATE_RESPONSE_TO_UDP_SIZE;

        try {
            int offset = skipQuestionSection(query);
            // The counts come from the query itself, because the OPT record sits in the query's
            // additional section; every section after the question is walked as plain resource
            // records.
            int records = readShort(6 /* ANCOUNT */, query) + readShort(8 /* NSCOUNT */, query) + readShort(10 /* ARCOUNT */, query);

            // Only scan a bounded number of records for an OPT entry
            if (records <= 64) {
                for (int i = 0, pos; i < records; ++i) {
                    int[] read = {offset};
                    readDomainName(query, read);
                    pos = read[0];
                    // A record that runs past the end of the buffer stops the scan and keeps the
                    // current limit.
                    if (pos + 10 /* TYPE + CLASS + TTL + RDLENGTH */ > query.length) {
                        break;
                    }
                    int length = readShort(pos + 8 /* RDLENGTH */, query);
                    if (pos + 10 + length > query.length) {
                        break;
                    }
                    // Example: OPT class 4096 gives a limit of 4096, class 100 is raised to 512,
                    // and 65535 is cut to 32739.
                    if (readShort(pos, query) == 41 /* QTYPE OPT */){
                        // The OPT class field carries the requester's UDP payload size
                        limit = Math.min(MAX_REPLY_SIZE, Math.max(512, readShort(pos + 2 /* CLASS */, query)));
                        break;
                    }
                    offset = pos + 10 + length;
                }
            }
        } catch (IOException ignored) {
        }
        return reply.length > limit ? copyHeaderWithFlags(query, true) : reply;
    }

    /**
     * Writes a 20-byte IPv4 header with no options and zero ID and fragment fields. Source is
     * endpoint.remoteAddress and destination is endpoint.localAddress, reversing the direction of
     * the parsed request.
     */
    public static byte[] buildIpHeader(NetworkEndpoint endpoint, int protocol, int dataSize) {
        byte[] buffer = new byte[dataSize+20];
        buffer[0] = 0x45; // >>4 = IPv4, &0xF = 4 x u32;
        putShort(buffer, 2 /* TOTAL */, buffer.length);
        buffer[8] = 64; // TTL
        buffer[9] = (byte) protocol;
        System.arraycopy(endpoint.remoteAddress, 0, buffer, 3 * 4 /* SRC */, 4);
        System.arraycopy(endpoint.localAddress, 0, buffer, 4 * 4 /* DST */, 4);
        // The header checksum is summed while its own field is still zero in the new array.
        putShort(buffer, 10 /* CHECKSUM */, checksum(0, buffer, 0, 20));
        return buffer;
    }

    /**
     * Only the low 16 bits of value are stored, high byte first.
     */
    public static void putShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 8);
        buffer[offset + 1] = (byte) value;
    }

    /**
     * Accepts only a standard query: length 12 to 65535, QR clear, opcode 0, exactly one question,
     * and a question section that parses.
     */
    public static boolean isValidQuery(byte[] query) {
        // QR, Opcode, QDCOUNT
        if (
                query == null || query.length < 12 /* DNS_HEADER_LENGTH_MINIMUM */ || query.length > 0xFFFF ||
                        (query[2 /* FLAGS */] & 0x80) != 0 || (query[2] & 0x78) != 0 || readShort(4 /* QDCOUNT */, query) != 1
        ) return false;
        try {
            skipQuestionSection(query);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Builds an answerless reply that echoes the ID and question.
     */
    public static byte[] copyHeaderWithFlags(byte[] query, boolean truncated) {
        // If the question cannot be parsed, only the 12-byte header is copied; Arrays.copyOf
        // zero-pads a shorter query.
        int limit = 12;
        try {
            limit = skipQuestionSection(query);
        } catch (IOException ignored) {
        }
        byte[] reply = Arrays.copyOf(query, limit);
        // RD and CD are carried over from the query and RA is set. RCODE is 2 (server failure)
        // unless the reply only signals truncation.
        reply[2 /* FLAGS */] = (byte) ((query[2] & 0x01 /* RD */) | (0x80 /* QR */ | (truncated ? 2 : 0) /* TC */));
        reply[3 /* FLAGS */] = (byte) ((query[3] & 0x10 /* CD */) | (0x80 /* RA */ | (truncated ? 0 : 2) /* RCODE */));
        // Clears ANCOUNT, NSCOUNT and ARCOUNT while keeping QDCOUNT as copied.
        for (int i = 6 /* ANCOUNT */; i < 12; ++i) {
            reply[i] = 0;
        }
        return reply;
    }

    /**
     * Returns the offset just past the single question, which is its name plus 4 bytes of QTYPE
     * and QCLASS, and throws if these are cut short.
     */
    public static int skipQuestionSection(byte[] query) throws IOException {
        int[] read = {12 /* DNS_HEADER_LENGTH_MINIMUM */};
        readDomainName(query, read);
        int offset = read[0];
        if (offset + 4 > query.length) {
            throw new IOException("Short DNS question");
        }
        return offset + 4;
    }

    /**
     * The masks stop sign extension, so bytes FF 10 give 0xFF10 rather than a negative number.
     */
    public static int readShort(int offset, byte[] buffer) {
        return buffer[offset] << 8 & 0xFF00 | buffer[offset + 1] & 0xFF;
    }

    public static long readInt(int offset, byte[] buffer) {
        // Gives an unsigned 32-bit value, e.g. FF FF FF FF yields 4294967295.
        return (long) readShort(offset, buffer) << 16 | readShort(offset + 2, buffer);
    }

    /**
     * True when outgoing is a response with the query's ID and the same question name, type and
     * class. Names are compared in their lowercased encoded form, so case differences still match.
     */
    public static boolean isResponseTo(byte[] query, byte[] outgoing) {
        // Header sizes, QR, ID, QDCOUNT
        if (
                query == null || query.length < 12 /* DNS_HEADER_LENGTH_MINIMUM */ ||
                        outgoing == null || outgoing.length < 12 /* DNS_HEADER_LENGTH_MINIMUM */ || outgoing.length > 0xFFFF ||
                        (outgoing[2 /* FLAGS */] & 0x80) == 0 /* QR */ ||
                        readShort(0 /* ID */, outgoing) != readShort(0 /* ID */, query) ||
                        readShort(4 /* QDCOUNT */, outgoing) != 1
        ) return false;
        try {
            int[] queryRead = {12 /* DNS_HEADER_LENGTH_MINIMUM */};
            int[] outgoingRead = {12 /* DNS_HEADER_LENGTH_MINIMUM */};
            if (!readDomainName(query, queryRead).equals(readDomainName(outgoing, outgoingRead))) {
                return false;
            }
            int type = queryRead[0];
            int outgoingType = outgoingRead[0];
            return type + 4 <= query.length && outgoingType + 4 <= outgoing.length
                    && readShort(type, query) == readShort(outgoingType, outgoing) /* QTYPE */
                    && readShort(type + 2, query) == readShort(outgoingType + 2, outgoing) /* QCLASS */;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns the name as a length character followed by the lowercased label bytes for each
     * label, so a label "Ab" becomes the character 2 then "ab". read[0] supplies the start offset
     * and receives the offset after the name.
     */
    public static String readDomainName(byte[] buffer, int[] read) throws IOException {
        int offset = read[0], value, length, seek = -1;
        StringBuilder data = new StringBuilder();
        // Bounded number of steps in case of pointer cycles
        for (int i = 0, total = 0; i < 128; ++i) {
            if (offset >= buffer.length) {
                throw new IOException("Short DNS name");
            }
            value = buffer[offset++] & 0xFF;
            if (value == 0) {
                // Continue after the first pointer if one was followed
                read[0] = seek < 0 ? offset : seek;
                return data.toString();
            }
            switch (value & 0xC0) {
                default:
                    length = value;
                    // Lengths 64 to 191, the 0x40 and 0x80 prefixes, also land in this branch and
                    // are rejected by value > 63. The running total, including length bytes, may
                    // not exceed 255.
                    if ((value > 63 || offset + length > buffer.length || (total += length + 1) > 255)) {
                        throw new IOException("Invalid DNS label");
                    }
                    data.append((char) length);
                    for (int j = 0; j < length; ++j) {
                        value = buffer[offset++] & 0xFF;
                        // Lowercase ASCII letters
                        data.append((char)(value >= 0x41 && value <= 0x5A ? value + 32 : value));
                    }
                    break;
                case 0xC0:
                    if (offset >= buffer.length) {
                        throw new IOException("Short DNS pointer");
                    }
                    // The low 6 bits of the first byte and all of the second form a 14-bit offset.
                    value = (value & 63) << 8 | buffer[offset++] & 255;
                    if (value < 12 /* DNS_HEADER_LENGTH_MINIMUM */ || value >= offset - 2 /* u16, before pointer */) {
                        // Pointers may only point to earlier data
                        throw new IOException("Invalid DNS pointer");
                    }
                    // Only the first pointer records where parsing resumes, because any later
                    // pointers lie inside data reached through it.
                    if (seek < 0) {
                        seek = offset;
                    }
                    offset = value;
                    break;
            }
        }
        // Reached after 128 label or pointer steps without meeting the terminating zero byte.
        throw new IOException("DNS pointer cycle");
    }

    /**
     * Builds a segment from port 53 to the client's port. Flag bits are FIN 1, SYN 2, RST 4, PSH 8
     * and ACK 16, and the 32-bit numbers are written as two 16-bit halves.
     */
    public static byte[] buildTcpSegment(NetworkEndpoint endpoint, long sequence, long acknowledgement, int flags, byte[] payload) {
        // A SYN carries a 4 byte maximum segment size option
        int options = (2 /* SYN */ & flags) != 0 ? 4 : 0;
        int headerLength = 20 /* MIN_SIZE */ + options;
        byte[] buffer = buildIpHeader(endpoint, 6 /* TCP */, headerLength + payload.length);
        // Source port
        putShort(buffer, 20, 53);
        // Destination port is the requester's port
        putShort(buffer, 22, endpoint.localPort);
        putShort(buffer, 24 /* sequence */, (int)(sequence >>> 16));
        putShort(buffer, 26, (int)sequence);
        putShort(buffer, 28 /* ack */, (int)(acknowledgement >>> 16));
        putShort(buffer, 30, (int)acknowledgement);
        // Data offset in 32-bit words in the high nibble, e.g. a 24-byte header gives 6, stored as
        // 0x60.
        buffer[32] = (byte)(headerLength / 4 << 4);
        buffer[33] = (byte)flags;
        // Window size
        putShort(buffer, 34, 0x8000);
        // Skip checksum calculation, will do before returning. Never any urgent data
        if (options != 0) {
            // Option kind 2 with length 4 is the maximum segment size option.
            buffer[20 + 20] = 2;
            buffer[20 + 20 + 1] = 4;
            // Maximum segment size
            putShort(buffer, 20 + 20 + 2, MAX_TCP_PAYLOAD_SIZE);
        }
        // The payload starts after the IP header, the TCP header and any option bytes.
        System.arraycopy(payload, 0, buffer, 20 + 20 + options, payload.length);
        // Pseudo header: protocol, TCP length and both addresses
        long checksum = 6 /* TCP */ + buffer.length - 20;
        for (int i = 12; i < 20; i += 2) {
            checksum += readShort(i, buffer);
        }
        // The TCP checksum field at 36 is still zero while the segment is summed.
        putShort(buffer, 36, checksum(checksum, buffer, 20, buffer.length - 20));
        return buffer;
    }

    /**
     * Throws when the payload exceeds 32739 bytes.
     */
    public static byte[] buildUdpPacket(NetworkEndpoint endpoint, byte[] payload) throws IOException {
        if (payload.length <= MAX_REPLY_SIZE) {
            byte[] buffer = buildIpHeader(endpoint, 17, 8 + payload.length);
            // Source and destination ports
            putShort(buffer, 20, 53);
            putShort(buffer, 22, endpoint.localPort);
            // Length
            putShort(buffer, 24, 8 + payload.length);
            System.arraycopy(payload, 0, buffer, 28, payload.length);
            // Pseudo-header part: protocol 17 plus the UDP length; the four address words are
            // added in the loop.
            int checksum = 17 + 8 + payload.length;
            for (int i = 12; i < 20; i += 2) {
                checksum += readShort(i, buffer);
            }
            checksum = checksum(checksum, buffer, 20, buffer.length - 20);
            // A computed zero is sent as 0xFFFF, because a UDP checksum of 0 means none was
            // computed.
            putShort(buffer, 26, checksum == 0 ? 0xFFFF : checksum);
            return buffer;
        }
        throw new IOException("DNS reply too large");

    }

    /**
     * offset is the count of valid bytes in first. Any packet not accepted yields null.
     */
    public static NetworkEndpoint parseIpPacket(int offset, byte[] first) {
        if (offset >= 20 + 8 /* MIN_SIZE + UDP_SIZE */ && offset <= first.length && (first[0] & 0xF0 /* >>4 = IPv4 */) == 64) {
            int headerLength = (first[0] & 0xF) * 4 /* x u32 */;
            int total = readShort(2 /* TOTAL */, first);
            // The IP total length must fit the bytes read. Mask 0x3FFF rejects fragments (MF set
            // or a nonzero offset) while ignoring DF.
            if (headerLength >= 20 /* MIN_SIZE */ && total <= offset && total >= headerLength + 8 /* UDP_SIZE */
                    && (readShort(6 /* FLAGS + FRAGMENT OFFSET */, first) & 0x3FFF /* MF + Offset */) == 0) {
                for (byte[] address : specialAddresses) {
                    if (first[4 * 4 /* DST */] == address[0] && first[4 * 4 /* DST */ + 1] == address[1] && first[4 * 4 /* DST */ + 2] == address[2] && first[4 * 4 /* DST */ + 3] == address[3]) {
                        int protocol = first[9 /* PROTOCOL */] & 0xFF;
                        // The destination port must be 53 and the source port nonzero.
                        if (readShort(headerLength + 2 /* DST PORT */, first) != 53 || readShort(headerLength /* SRC PORT */, first) == 0) {
                            return null;
                        }
                        // The sender becomes the local address and the matched special address the
                        // remote one, which the reply builders swap back.
                        byte[] localAddress = Arrays.copyOfRange(first, 3 * 4 /* SRC */, 4 * 4 /* DST */);
                        byte[] remoteAddress = Arrays.copyOfRange(first, 4 * 4 /* DST */, 5 * 4 /* PAYLOAD */);
                        if (protocol == 17 /* UDP */) {
                            int packetSize = readShort(headerLength + 4 /* SIZE */, first);
                            // 20 is the 8-byte UDP header plus the 12-byte DNS header, and the UDP
                            // length must exactly match the IP total minus the IP header.
                            if (packetSize >= 20 && packetSize == total - headerLength) {
                                // The TCP fields are zero for UDP, and the payload runs from after
                                // the UDP header up to the IP total length.
                                return new NetworkEndpoint(localAddress, remoteAddress, readShort(headerLength, first), protocol, 0, 0, 0L, 0L, Arrays.copyOfRange(first, headerLength + 8 /* UDP_SIZE */, total));
                            }
                            return null;
                        }
                        if (protocol == 6 /* TCP */ && total >= headerLength + 20 /* MIN_SIZE */) {
                            // The upper nibble of byte 12 times 4 gives the TCP header length
                            // including options.
                            int length = ((first[headerLength + 12 /* DATA OFFSET */] & 0xFF) >>> 4) * 4 /* x u32 */;
                            if (length >= 20 /* MIN_SIZE */ && total >= headerLength + length) {
                                return new NetworkEndpoint(localAddress, remoteAddress, readShort(headerLength, first), protocol, first[headerLength + 13 /* FLAGS */] & 0xFF, readShort(headerLength + 14 /* WINDOW */, first), readInt(headerLength + 4 /* SEQUENCE */, first), readInt(headerLength + 8 /* ACK */, first), Arrays.copyOfRange(first, headerLength + length, total));
                            }
                        }
                        return null;
                    }
                }
                return null;
            }
        }
        return null;
    }
}
