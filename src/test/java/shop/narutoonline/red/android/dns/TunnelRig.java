/*
 * Sets up what the Turbo DNS tests need around TurboDnsVpnService. A class-wide stubs server
 * answers DNS-over-HTTPS, and a fake physical network opens connections through the JVM. A
 * loopback socket pair stands in for the tunnel: the accepted end goes into
 * TurboDnsVpnService.tunnelStandIn, and the other end, apps, plays the apps sending DNS.
 * Subclasses build a start intent with startIntent, hand it to run, and then exchange raw IPv4
 * packets with send, receive and receiveUdp. unrig stops the service and clears its static state
 * between tests.
 */
package shop.narutoonline.red.android.dns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import stubs.StubServer;

/**
 * What the Turbo DNS tests put around the service in place of the device: the stubs server (its
 * DNS-over-HTTPS stand-in) with dalred.stubs pointing at it; a physical network whose connections
 * are the JVM's own; and a socket pair standing in for the tunnel device
 * (TurboDnsVpnService.tunnelStandIn), whose other end plays the apps sending DNS.
 */
abstract class TunnelRig {
    /**
     * Source address of every test packet, and the destination of replies.
     */
    static final byte[] CLIENT = {(byte) 192, 0, 2, 1};
    static final byte[] V1 = {1, 1, 1, 1};
    /**
     * The two resolver addresses the tests send queries to.
     */
    static final byte[] V2 = {8, 8, 8, 8};

    static HttpServer server;
    static String base;

    Socket apps;
    DataInputStream fromTunnel;

    /**
     * Robolectric runs on a JDK without InetAddress.parseNumericAddress, which VpnService.Builder
     * uses for literal addresses; the addresses only matter to a real kernel.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            // Does nothing and returns the builder so chained calls keep working.
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return real;
        }
    }

    @BeforeClass
    public static void startStubs() throws Exception {
        server = StubServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopStubs() {
        server.stop(0);
        System.clearProperty("dalred.stubs");
    }

    @Before
    public void rig() throws IOException {
        // Set before each test, so it always points at this class's server whatever was set
        // earlier.
        System.setProperty("dalred.stubs", base);
        // The VPN consent is given (Robolectric's default is "consent still needed").
        ShadowVpnService.setPrepareResult(null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Opens connections with the JVM's own URL machinery instead of Android's.
        Network physical = new Network(0) {
            @Override
            public URLConnection openConnection(URL url) throws IOException {
                return url.openConnection();
            }
        };
        shadowOf(cm).addNetwork(physical, cm.getActiveNetworkInfo());
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // INTERNET plus NOT_VPN marks this network as an internet network outside the VPN.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(cm).setNetworkCapabilities(physical, capabilities);
        // Backlog 1 is enough for the one connection; closing the listener afterwards leaves the
        // accepted socket open.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            apps = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            TurboDnsVpnService.tunnelStandIn = listener.accept();
        }
        // No-delay sends each small packet at once, and the 15 s timeout turns a missing reply
        // into a SocketTimeoutException instead of a hang.
        apps.setTcpNoDelay(true);
        apps.setSoTimeout(15000);
        fromTunnel = new DataInputStream(apps.getInputStream());
    }

    @After
    public void unrig() throws IOException {
        TurboDnsVpnService.stop(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        TurboDnsVpnService.tunnelStandIn = null;
        TurboDnsVpnService.listeners.clear();
        apps.close();
    }

    /**
     * The start intent as the app sends it: a V1/V2 press on the bridge of a live activity, with
     * the disclosure already accepted and the VPN consent given.
     */
    static Intent startIntent(int mode) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getApplicationContext().getSharedPreferences("dalred_dns", Context.MODE_PRIVATE)
                .edit().putBoolean("vpn_disclosure_accepted_v1", true).apply();
        // Pressing the mode on the bridge is what starts the service; the intent is then taken
        // from the started-service queue, or is null if none was sent.
        new NativeDnsBridgeImpl(activity, null).selectMode(mode);
        return nextDnsStart();
    }

    /** The next DNS_START the app sent, passing over other services the app started. */
    static Intent nextDnsStart() {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !"shop.narutoonline.red.android.DNS_START".equals(started.getAction()));
        return started;
    }

    /** What the system does with the start intent. */
    static TurboDnsVpnService run(Intent start) {
        return Robolectric.buildService(TurboDnsVpnService.class, start).create().startCommand(0, 1).get();
    }

    /** An IPv4/UDP packet from the client's port 40000 to port 53 of the resolver. */
    static byte[] udp(byte[] resolver, byte[] dns) {
        // 20-byte IPv4 header, then the 8-byte UDP header; a 29-byte query gives a 57-byte packet
        // with UDP length 37.
        byte[] packet = new byte[28 + dns.length];
        // Version 4 with a five-word header; total length at offset 2, TTL 64, protocol 17 (UDP),
        // then source and destination addresses.
        packet[0] = 0x45;
        DnsPacket.putShort(packet, 2, packet.length);
        packet[8] = 64;
        packet[9] = 17;
        System.arraycopy(CLIENT, 0, packet, 12, 4);
        System.arraycopy(resolver, 0, packet, 16, 4);
        DnsPacket.putShort(packet, 20, 40000);
        DnsPacket.putShort(packet, 22, 53);
        DnsPacket.putShort(packet, 24, 8 + dns.length);
        System.arraycopy(dns, 0, packet, 28, dns.length);
        return packet;
    }

    /** A TCP segment from the client's port 40001 to port 53 of 1.1.1.1. */
    static byte[] tcp(int flags, long sequence, long acknowledgement, byte[] payload) {
        byte[] segment = DnsPacket.buildTcpSegment(new NetworkEndpoint(V1, CLIENT, 53, 6, 0, 0, 0L, 0L, null),
                sequence, acknowledgement, flags, payload);
        // Offset 20 is where the 20-byte IPv4 header ends, so this overwrites the TCP source port
        // after the segment is built.
        DnsPacket.putShort(segment, 20, 40001);
        return segment;
    }

    void send(byte[] packet) throws IOException {
        OutputStream toTunnel = apps.getOutputStream();
        // The stream has no framing, so the service, like receive, must find each packet's end
        // from its IPv4 total length.
        toTunnel.write(packet);
        toTunnel.flush();
    }

    /** The next whole IPv4 packet the service wrote to the tunnel. */
    byte[] receive() throws IOException {
        byte[] head = new byte[4];
        fromTunnel.readFully(head);
        // Reads the IPv4 total length from offset 2 of the first four bytes, then reads exactly
        // the rest of the packet.
        byte[] packet = Arrays.copyOf(head, DnsPacket.readShort(2, head));
        fromTunnel.readFully(packet, 4, packet.length - 4);
        return packet;
    }

    /** The DNS message of the next UDP packet, after checking its IP and UDP checksums. */
    byte[] receiveUdp() throws IOException {
        byte[] packet = receive();
        // Over a valid header, the ones'-complement sum including its checksum folds to 0.
        org.junit.Assert.assertEquals(0, DnsPacket.checksum(0, packet, 0, 20));
        // UDP pseudo-header: protocol 17 plus the UDP length, then the source and destination
        // addresses as four 16-bit words from offset 12.
        long pseudo = 17 + packet.length - 20;
        for (int i = 12; i < 20; i += 2) {
            pseudo += DnsPacket.readShort(i, packet);
        }
        org.junit.Assert.assertEquals(0, DnsPacket.checksum(pseudo, packet, 20, packet.length - 20));
        // A reply runs from port 53 back to the client's port 40000, the reverse of what udp()
        // sends.
        org.junit.Assert.assertEquals(53, DnsPacket.readShort(20, packet));
        org.junit.Assert.assertEquals(40000, DnsPacket.readShort(22, packet));
        return Arrays.copyOfRange(packet, 28, packet.length);
    }
}
