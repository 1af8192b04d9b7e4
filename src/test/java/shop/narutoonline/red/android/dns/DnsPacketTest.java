/*
 * Checks DnsPacket's query validation, question skipping, name reading, reply matching, oversize
 * truncation and SERVFAIL headers, using queries built byte by byte in query().
 */
package shop.narutoonline.red.android.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class DnsPacketTest {

    /** A standard A query for name with id 0x1234 and RD set. */
    static byte[] query(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: the id, flags with only RD set, QDCOUNT 1, then zero answer, authority and
        // additional counts.
        out.write(0x12); out.write(0x34); out.write(0x01); out.write(0x00);
        out.write(0); out.write(1); for (int i = 0; i < 6; i++) out.write(0);
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes());
        }
        // Root terminator, then QTYPE 1 (A) and QCLASS 1 (IN); for example.com that gives 12 + 13
        // + 4 = 29 bytes.
        out.write(0); out.write(0); out.write(1); out.write(0); out.write(1);
        return out.toByteArray();
    }

    @Test
    public void queryRules() throws Exception {
        byte[] q = query("Example.com");
        assertTrue(DnsPacket.isValidQuery(q));
        // With only a question present, the end of the question is the end of the packet.
        assertEquals(q.length, DnsPacket.skipQuestionSection(q));
        // Names read from offset 12 compare equal despite the case difference, so readDomainName
        // is expected to fold case.
        assertEquals(DnsPacket.readDomainName(query("example.com"), new int[]{12}), DnsPacket.readDomainName(q, new int[]{12}));

        byte[] reply = q.clone();
        // Setting the QR bit turns the copy into a response: it is no longer a valid query, but it
        // answers q.
        reply[2] |= (byte) 0x80;
        assertFalse(DnsPacket.isValidQuery(reply));
        assertTrue(DnsPacket.isResponseTo(q, reply));
        // Changing the id's low byte breaks the match with q.
        reply[1] = 0;
        assertFalse(DnsPacket.isResponseTo(q, reply));
    }

    @Test
    public void oversizedReplyIsTruncatedAndFailureCarriesServfail() {
        byte[] q = query("example.com");
        byte[] big = new byte[600];
        byte[] limited = DnsPacket.limitReplySize(q, big);
        // Expected: only the query's bytes come back, with TC set and rcode 0.
        assertEquals(q.length, limited.length);
        assertEquals(2, limited[2] & 2);
        assertEquals(0, limited[3] & 0x0F);

        byte[] servfail = DnsPacket.copyHeaderWithFlags(q, false);
        // rcode 2 is SERVFAIL, and the answer, authority and additional counts are zeroed.
        assertEquals(2, servfail[3] & 0x0F);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0}, java.util.Arrays.copyOfRange(servfail, 6, 12));
    }
}
