package shop.narutoonline.red.android.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** The tunnel as the app starts it, answering DNS through the stubs server's DoH stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunnelRig.ShadowVpnBuilder.class)
public class TurboDnsTunnelTest extends TunnelRig {

    @Test
    public void udpQueryIsAnsweredOverDohThenFromTheCache() throws Exception {
        run(startIntent(1));
        byte[] query = DnsPacketTest.query("tv.example");
        send(udp(V1, query));
        byte[] answer = receiveUdp();
        assertTrue(DnsPacket.isResponseTo(query, answer));
        // Offset 6 of a DNS header holds the answer count, here one A record.
        assertEquals(1, DnsPacket.readShort(6, answer));
        // dns.zone: tv.example 60 IN A 192.0.2.10
        assertArrayEquals(new byte[] {(byte) 192, 0, 2, 10}, Arrays.copyOfRange(answer, answer.length - 4, answer.length));

        // With the stubs server out of reach, the same question under a new ID still gets the
        // address: from the cache, with the new ID.
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        // query[1] is the low byte of the header's 16-bit ID, so this changes the ID while the
        // question stays the same.
        query[1] = 0x35;
        send(udp(V1, query));
        byte[] cached = receiveUdp();
        assertTrue(DnsPacket.isResponseTo(query, cached));
        // The low four bits of header byte 3 are the RCODE; 0 means no error.
        assertEquals(0, cached[3] & 0x0F);
        assertEquals(1, DnsPacket.readShort(6, cached));
        assertArrayEquals(new byte[] {(byte) 192, 0, 2, 10}, Arrays.copyOfRange(cached, cached.length - 4, cached.length));
    }

    @Test
    public void truncatedAnswerIsRetriedOverTcp() throws Exception {
        run(startIntent(1));
        byte[] query = DnsPacketTest.query("big.example");
        send(udp(V1, query));
        byte[] truncated = receiveUdp();
        // Bit 0x02 of header byte 2 is TC, so the UDP reply was cut short, and offset 6 shows it
        // carries no answers.
        assertEquals(2, truncated[2] & 2);
        assertEquals(0, DnsPacket.readShort(6, truncated));

        // tcp takes flags, sequence, acknowledgement and payload: a SYN with initial sequence 1000
        // opens the connection.
        send(tcp(2 /* SYN */, 1000L, 0L, new byte[0]));
        byte[] synAck = receive();
        // Behind a 20-byte IPv4 header, byte 33 is the TCP flags byte, byte 24 the sequence and
        // byte 28 the acknowledgement; the SYN uses up one sequence number, so the ack is 1001.
        assertEquals(2 | 16, synAck[33] & 0xFF);
        assertEquals(1001L, DnsPacket.readInt(28, synAck));
        // The service's SYN also uses up one number, so its initial sequence plus one is what this
        // side acknowledges.
        long serverNext = DnsPacket.readInt(24, synAck) + 1;
        // DNS over TCP prefixes each message with its length in two bytes.
        byte[] framed = new byte[query.length + 2];
        DnsPacket.putShort(framed, 0, query.length);
        System.arraycopy(query, 0, framed, 2, query.length);
        send(tcp(16 /* ACK */ | 8 /* PSH */, 1001L, serverNext, framed));
        byte[] segment = receive();
        // The bare acknowledgement of the query comes first, then the framed answer.
        while (segment.length == 40) {
            segment = receive();
        }
        byte[] data = Arrays.copyOfRange(segment, 40, segment.length);
        // The two-byte prefix must equal the length of what follows it.
        assertEquals(data.length - 2, DnsPacket.readShort(0, data));
        byte[] full = Arrays.copyOfRange(data, 2, data.length);
        assertTrue(DnsPacket.isResponseTo(query, full));
        // Over TCP the answer is not truncated and carries 34 answers, where the UDP reply had
        // none.
        assertEquals(0, full[2] & 2);
        assertEquals(34, DnsPacket.readShort(6, full));
    }

    @Test
    public void dohFailureIsAnsweredWithServfail() throws Exception {
        run(startIntent(2));
        // This is set after the tunnel is up, so the failure happens when this query is forwarded,
        // not at start.
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        byte[] query = DnsPacketTest.query("tv.example");
        send(udp(V2, query));
        byte[] answer = receiveUdp();
        assertTrue(DnsPacket.isResponseTo(query, answer));
        // RCODE 2 is SERVFAIL.
        assertEquals(2, answer[3] & 0x0F);
    }

    @Test
    public void desligarInTheNotificationStopsTheTunnel() throws Exception {
        TurboDnsVpnService service = run(startIntent(1));
        assertEquals(3, TurboDnsVpnService.currentState.state);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Desligar", shown.actions[0].title.toString());

        // getSavedIntent is the Intent inside the action's PendingIntent; handing it to
        // onStartCommand with start ID 2 plays the system delivering the tap.
        Intent desligar = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(desligar, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, TurboDnsVpnService.currentState.state);
        assertNull(service.tunnel);
        // The service closed its end of the tunnel.
        assertEquals(-1, fromTunnel.read());
    }

    @Test
    public void refusedStartsStillEnterTheForegroundBeforeStopping() {
        // Turned off before the service came up: the start request is stale.
        Intent start = startIntent(1);
        // stop runs before the service handles the start intent made above, so that intent is
        // already out of date when it arrives.
        TurboDnsVpnService.stop(RuntimeEnvironment.getApplication());
        TurboDnsVpnService stale = run(start);
        assertEquals(4302, shadowOf(stale).getLastForegroundNotificationId());
        // stopSelfResult was given 1, the start's own ID; Android only stops the service if that
        // is still the latest start ID.
        assertEquals(1, shadowOf(stale).getStopSelfResultId());

        // The VPN consent was taken away meanwhile.
        start = startIntent(1);
        // A non-null prepare result means VpnService.prepare would ask for consent again, so the
        // service has no permission to build a tunnel.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));
        TurboDnsVpnService revoked = run(start);
        assertEquals(4302, shadowOf(revoked).getLastForegroundNotificationId());
        assertTrue(shadowOf(revoked).isStoppedBySelf());
        assertNull(revoked.tunnel);
    }
}
