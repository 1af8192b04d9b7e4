/*
 * Stands in for a DLNA / UPnP MediaRenderer on the local network (a smart TV or a DLNA box): the device
 * that the cast picker finds by SSDP and that plays the app's LocalHlsRelay stream through the UPnP
 * AVTransport service. It
 *  - answers SSDP M-SEARCH (unicast, and the 239.255.255.250:1900 group) with its description LOCATION;
 *  - serves its device description (no DOCTYPE; relative AVTransport control and event URLs);
 *  - takes SetAVTransportURI, Play, Pause, Stop and Seek (REL_TIME) and answers GetTransportInfo,
 *    GetMediaInfo and GetPositionInfo with its transport state, the URI exactly as given, its position and
 *    the length of what it fetched (an MP4's mvhd, a VOD playlist's #EXTINF sum, an MPEG-TS stream's PTS span);
 *  - really fetches the URI it is given, from its own address, before it reports PLAYING;
 *  - with "refuse", answers SetAVTransportURI with a UPnP fault (714 Illegal MIME-type), as a TV that
 *    cannot play the stream does.
 * GET /state answers "STATE|URI|POSITION_MS|BYTES_FETCHED|LAST_ACTION" for tests.
 *
 * The relay and the receiver must be site-local IPv4 addresses, so the renderer runs as a test host in a
 * network namespace with a veth pair (10.231.0.1 on the host side, 10.231.0.2 on the renderer side):
 *   Renderer renderer = StandInRenderer.startInNamespace(false);   // root: makes the namespace, starts it
 *   ... renderer.close();
 * Run by hand inside a namespace: ip netns exec dalred-renderer java stubs/renderer/StandInRenderer.java 10.231.0.2 [refuse]
 * The app's SSDP search is pointed at it by the "dalred.stubs" setting: the M-SEARCH goes to the stubs
 * server's host and port over UDP, where startInNamespace forwards it to the renderer's port 1900.
 */
package stubs.renderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class StandInRenderer {
    public static final String NAMESPACE = "dalred-renderer";
    public static final String HOST_ADDRESS = "10.231.0.1";
    public static final String RENDERER_ADDRESS = "10.231.0.2";
    public static final int HTTP_PORT = 49152;
    public static final String FRIENDLY_NAME = "Sala DLNA";
    static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String UDN = "uuid:5f9ec1b3-ed3a-4a1f-9c2b-dal0red0tv01";

    final String address;
    final boolean refuse;
    String state = "NO_MEDIA_PRESENT";
    String uri = "";
    long positionMs;
    long playingSince;
    long durationMs;
    long fetched;
    String lastAction = "";

    StandInRenderer(String address, boolean refuse) {
        this.address = address;
        this.refuse = refuse;
    }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : RENDERER_ADDRESS;
        StandInRenderer renderer = new StandInRenderer(address, args.length > 1 && args[1].equals("refuse"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), HTTP_PORT), 16);
        http.createContext("/", renderer::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        Thread ssdp = new Thread(() -> renderer.answerSsdp(), "ssdp");
        ssdp.setDaemon(true);
        ssdp.start();
        System.out.println("READY http://" + address + ":" + HTTP_PORT + "/desc.xml");
        System.out.flush();
        // Ends with its parent: the test closes stdin.
        while (System.in.read() >= 0) { }
        System.exit(0);
    }

    // ------------------------------------------------------------------ SSDP

    void answerSsdp() {
        // Only answers searches: it never multicasts the ssdp:alive and ssdp:byebye NOTIFY
        // announcements a UPnP device sends, so a control point that only listens never sees it.
        try (MulticastSocket socket = new MulticastSocket(1900)) {
            try {
                socket.joinGroup(new InetSocketAddress("239.255.255.250", 1900),
                        NetworkInterface.getByInetAddress(InetAddress.getByName(address)));
            } catch (IOException ignored) {
                // Unicast searches (the forwarded ones) are still answered.
            }
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!search.startsWith("M-SEARCH")) continue;
                String st = "urn:schemas-upnp-org:device:MediaRenderer:1";
                for (String line : search.split("\r\n"))
                    if (line.toUpperCase(Locale.ROOT).startsWith("ST:")) st = line.substring(3).trim();
                // A UPnP device waits a random time up to the search's MX before answering and,
                // for ssdp:all, sends one answer per device and service type; this answers at once
                // with a single reply that echoes the ST it was asked for.
                if (!st.equals("ssdp:all") && !st.equals("upnp:rootdevice") && !st.contains("MediaRenderer") && !st.contains("AVTransport"))
                    continue;
                byte[] reply = ("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: http://" + address + ":" + HTTP_PORT + "/desc.xml\r\n"
                        + "SERVER: Linux/5 UPnP/1.0 DALRED-StandIn/1.0\r\n"
                        + "ST: " + st + "\r\n"
                        + "USN: " + UDN + "::" + st + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        } catch (IOException e) {
            System.err.println("ssdp: " + e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("GET") && path.equals("/desc.xml")) {
                reply(exchange, 200, description());
            } else if (exchange.getRequestMethod().equals("GET") && path.equals("/state")) {
                synchronized (this) {
                    reply(exchange, 200, state + "|" + uri + "|" + position() + "|" + fetched + "|" + lastAction);
                }
            } else if (exchange.getRequestMethod().equals("POST") && path.equals("/upnp/control/AVTransport1")) {
                String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
                String action = soapAction.substring(soapAction.indexOf('#') + 1);
                Document body = parse(exchange.getRequestBody().readAllBytes());
                // The InstanceID argument is never read, so any instance number reaches the one
                // transport, where a UPnP renderer rejects an unknown one with fault 718; Play's
                // Speed and SetAVTransportURI's metadata are ignored too.
                control(exchange, action, body);
            } else {
                // The SCPD, event-subscription and icon URLs that description() advertises all
                // land here with 404, so service-description fetches and SUBSCRIBE requests fail,
                // unlike on a real renderer, and no LastChange event is ever sent.
                reply(exchange, 404, "");
            }
        } catch (Exception e) {
            fault(exchange, 501, "Action Failed: " + e.getMessage());
        }
    }

    void control(HttpExchange exchange, String action, Document body) throws IOException {
        String out;
        synchronized (this) {
            lastAction = action;
            switch (action) {
                case "SetAVTransportURI":
                    if (refuse) {
                        fault(exchange, 714, "Illegal MIME-type");
                        return;
                    }
                    uri = arg(body, "CurrentURI");
                    state = "STOPPED";
                    positionMs = 0;
                    durationMs = 0;
                    out = "";
                    break;
                case "Play":
                    if (uri.isEmpty()) {
                        fault(exchange, 701, "Transition not available");
                        return;
                    }
                    // From PAUSED_PLAYBACK this fetches the URI again and passes through
                    // TRANSITIONING instead of resuming at once; positionMs saved by Pause is
                    // kept, so the clock starts again from there once the fetch finishes.
                    if (!state.equals("PLAYING")) {
                        state = "TRANSITIONING";
                        String target = uri;
                        Thread fetch = new Thread(() -> fetchAndPlay(target), "fetch");
                        fetch.setDaemon(true);
                        fetch.start();
                    }
                    out = "";
                    break;
                case "Pause":
                    // Pause in any other state succeeds silently, where a UPnP renderer can answer
                    // fault 701, Transition not available.
                    if (state.equals("PLAYING")) {
                        positionMs = position();
                        state = "PAUSED_PLAYBACK";
                    }
                    out = "";
                    break;
                case "Stop":
                    state = uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
                    positionMs = 0;
                    out = "";
                    break;
                case "Seek":
                    if (!"REL_TIME".equals(arg(body, "Unit"))) {
                        fault(exchange, 710, "Seek mode not supported");
                        return;
                    }
                    // The target is not checked against durationMs, so a seek past the end is
                    // accepted and the position counts on from there; only hours, minutes and
                    // seconds are read, so 0:01:30.500 gives 90000 and the fraction is dropped.
                    positionMs = parseTime(arg(body, "Target"));
                    if (state.equals("PLAYING")) playingSince = System.currentTimeMillis();
                    out = "";
                    break;
                case "GetTransportInfo":
                    out = "<CurrentTransportState>" + state + "</CurrentTransportState>"
                            + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
                    break;
                case "GetMediaInfo":
                    out = "<NrTracks>" + (uri.isEmpty() ? 0 : 1) + "</NrTracks><MediaDuration>" + time(durationMs)
                            + "</MediaDuration><CurrentURI>" + escape(uri) + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>";
                    break;
                case "GetPositionInfo":
                    out = "<Track>" + (uri.isEmpty() ? 0 : 1) + "</Track><TrackDuration>" + time(durationMs)
                            + "</TrackDuration><TrackURI>" + escape(uri) + "</TrackURI><RelTime>" + time(position())
                            + "</RelTime><AbsTime>NOT_IMPLEMENTED</AbsTime>";
                    break;
                default:
                    fault(exchange, 401, "Invalid Action");
                    return;
            }
        }
        reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + "Response xmlns:u=\"" + AV_TRANSPORT + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>");
    }

    /** Fetches the URI from this host's own address; a playlist also has its first entry fetched. */
    void fetchAndPlay(String target) {
        try {
            // Only this document, and for a playlist its first entry, is fetched; nothing is
            // decoded and no later segments are pulled, so the PLAYING that follows rests on this
            // one fetch.
            byte[] first = get(target);
            long bytes = first.length;
            long duration = mediaLength(first);
            String text = new String(first, StandardCharsets.UTF_8);
            if (text.startsWith("#EXTM3U")) {
                duration = 0;
                String entry = null;
                for (String line : text.split("\r?\n")) {
                    if (line.startsWith("#EXTINF:")) duration += (long) (Double.parseDouble(line.substring(8).replaceAll(",.*", "")) * 1000);
                    else if (!line.isEmpty() && !line.startsWith("#") && entry == null) entry = line.trim();
                }
                if (!text.contains("#EXT-X-ENDLIST")) duration = 0;
                if (entry != null) bytes += get(new URL(new URL(target), entry).toString()).length;
            }
            synchronized (this) {
                fetched += bytes;
                if (target.equals(uri) && state.equals("TRANSITIONING")) {
                    durationMs = duration;
                    playingSince = System.currentTimeMillis();
                    // Nothing ever ends playback: the state stays PLAYING and position() keeps
                    // growing past durationMs, where a renderer would move to STOPPED at the end
                    // of the media.
                    state = "PLAYING";
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                if (target.equals(uri)) state = "STOPPED";
            }
        }
    }

    /**
     * The length in ms of a fetched MP4 (moov/mvhd: duration / timescale) or MPEG-TS stream (the PTS span of its
     * PES headers, plus the last step); 0, unknown, for anything else.
     */
    static long mediaLength(byte[] data) {
        ByteBuffer box = ByteBuffer.wrap(data);
        while (box.remaining() >= 8) {
            int start = box.position();
            long size = box.getInt() & 0xFFFFFFFFL;
            int type = box.getInt();
            if (type == 0x6D6F6F76) continue; // moov: walk into it
            if (type == 0x6D766864 && box.remaining() >= (box.get(box.position()) == 1 ? 32 : 20)) { // mvhd
                boolean wide = box.get() == 1;
                box.position(box.position() + 3 + (wide ? 16 : 8));
                long scale = box.getInt() & 0xFFFFFFFFL;
                long duration = wide ? box.getLong() : box.getInt() & 0xFFFFFFFFL;
                return scale == 0 ? 0 : duration * 1000 / scale;
            }
            if (size < 8 || start + size > data.length) break;
            box.position((int) (start + size));
        }
        long first = -1, previous = -1, last = -1;
        for (int p = 0; data.length >= 188 && data[0] == 0x47 && p + 188 <= data.length; p += 188) {
            int pes = p + 4 + ((data[p + 3] & 0x20) != 0 ? 1 + (data[p + 4] & 0xFF) : 0);
            if ((data[p + 1] & 0x40) == 0 || pes + 14 > p + 188 || data[pes] != 0 || data[pes + 1] != 0 || data[pes + 2] != 1
                    || (data[pes + 7] & 0x80) == 0) continue;
            long pts = (data[pes + 9] & 0x0EL) << 29 | (data[pes + 10] & 0xFFL) << 22 | (data[pes + 11] & 0xFEL) << 14
                    | (data[pes + 12] & 0xFFL) << 7 | (data[pes + 13] & 0xFFL) >> 1;
            if (first < 0) first = pts;
            previous = last;
            last = pts;
        }
        return previous < 0 ? 0 : (2 * last - previous - first) / 90;
    }

    byte[] get(String target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }

    long position() {
        return state.equals("PLAYING") ? positionMs + System.currentTimeMillis() - playingSince : positionMs;
    }

    String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + FRIENDLY_NAME + "</friendlyName><manufacturer>DAL RED stand-in</manufacturer>"
                + "<modelName>StandInRenderer</modelName><UDN>" + UDN + "</UDN>"
                + "<iconList><icon><mimetype>image/png</mimetype><width>48</width><height>48</height><depth>24</depth><url>/icon.png</url></icon></iconList>"
                + "<serviceList><service><serviceType>" + AV_TRANSPORT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/upnp/AVTransport.xml</SCPDURL>"
                + "<controlURL>/upnp/control/AVTransport1</controlURL><eventSubURL>/upnp/event/AVTransport1</eventSubURL>"
                + "</service></serviceList></device></root>";
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static String arg(Document body, String name) {
        NodeList nodes = body.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    static long parseTime(String value) {
        String[] parts = value.split("[:.]");
        return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2])) * 1000;
    }

    static String time(long ms) {
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void fault(HttpExchange exchange, int code, String description) throws IOException {
        reply(exchange, 500, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ------------------------------------------------------------------ test host

    /** The renderer process in its namespace, plus the SSDP forwarder on the stubs address. */
    public static final class Renderer implements AutoCloseable {
        public final Process process;
        public final DatagramSocket forwarder;

        Renderer(Process process, DatagramSocket forwarder) {
            this.process = process;
            this.forwarder = forwarder;
        }

        /** The renderer's own record: STATE|URI|POSITION_MS|BYTES_FETCHED|LAST_ACTION. */
        public String[] state() throws IOException {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL("http://" + RENDERER_ADDRESS + ":" + HTTP_PORT + "/state").openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\|", -1);
            } finally {
                connection.disconnect();
            }
        }

        @Override
        public void close() {
            if (forwarder != null) forwarder.close();
            process.destroy();
            try {
                // the next renderer binds the same port: wait until this one has let it go
                process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** True when this run may make the test namespace (root with the ip tool). */
    public static boolean namespaceAvailable() {
        try {
            return run("ip", "netns", "list") == 0 && "root".equals(System.getProperty("user.name"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Makes the namespace and veth pair once (10.231.0.1 here, 10.231.0.2 inside), starts the renderer
     * inside it and forwards M-SEARCH datagrams arriving at the dalred.stubs host and port to it.
     */
    public static Renderer startInNamespace(boolean refuse) throws Exception {
        if (run("ip", "netns", "exec", NAMESPACE, "true") != 0) {
            check(run("ip", "netns", "add", NAMESPACE));
            check(run("ip", "link", "add", "dalred-h", "type", "veth", "peer", "name", "dalred-r"));
            check(run("ip", "link", "set", "dalred-r", "netns", NAMESPACE));
            check(run("ip", "addr", "add", HOST_ADDRESS + "/24", "dev", "dalred-h"));
            check(run("ip", "link", "set", "dalred-h", "up"));
            check(run("ip", "netns", "exec", NAMESPACE, "ip", "addr", "add", RENDERER_ADDRESS + "/24", "dev", "dalred-r"));
            check(run("ip", "netns", "exec", NAMESPACE, "ip", "link", "set", "dalred-r", "up"));
            check(run("ip", "netns", "exec", NAMESPACE, "ip", "link", "set", "lo", "up"));
        }
        String classes = System.getProperty("java.class.path");
        List<String> command = new ArrayList<>(List.of("ip", "netns", "exec", NAMESPACE,
                System.getProperty("java.home") + "/bin/java", "-cp", classes, StandInRenderer.class.getName(), RENDERER_ADDRESS));
        if (refuse) command.add("refuse");
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String ready = out.readLine();
        if (ready == null || !ready.startsWith("READY")) {
            process.destroy();
            throw new IOException("renderer did not start: " + ready);
        }
        DatagramSocket forwarder = null;
        String stubs = System.getProperty("dalred.stubs");
        if (stubs != null) {
            URL base = new URL(stubs);
            forwarder = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(base.getHost()), base.getPort()));
            DatagramSocket listen = forwarder;
            Thread thread = new Thread(() -> forward(listen), "ssdp-forward");
            thread.setDaemon(true);
            thread.start();
        }
        return new Renderer(process, forwarder);
    }

    /** Sends each search on to the renderer's port 1900 and hands its answers back to the searcher. */
    static void forward(DatagramSocket listen) {
        byte[] buffer = new byte[2048];
        while (!listen.isClosed()) {
            try {
                DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                listen.receive(search);
                try (DatagramSocket out = new DatagramSocket()) {
                    // Takes the place of multicast delivery but relays only the first answer per
                    // search, and drops the search if none comes within 2 s, whereas on a real
                    // network every renderer answers the searcher directly.
                    out.setSoTimeout(2000);
                    out.send(new DatagramPacket(search.getData(), search.getLength(),
                            new InetSocketAddress(RENDERER_ADDRESS, 1900)));
                    byte[] answer = new byte[2048];
                    DatagramPacket reply = new DatagramPacket(answer, answer.length);
                    out.receive(reply);
                    listen.send(new DatagramPacket(reply.getData(), reply.getLength(), search.getSocketAddress()));
                } catch (SocketTimeoutException ignored) {
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    static int run(String... command) throws IOException, InterruptedException {
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    static void check(int status) throws IOException {
        if (status != 0) throw new IOException("ip command failed: " + status);
    }
}
