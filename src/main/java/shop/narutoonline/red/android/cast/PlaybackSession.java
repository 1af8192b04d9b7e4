/*
 * Finds DLNA media renderers on the local network and drives one of them over UPnP.
 * discoverRenderers multicasts an SSDP search and turns each LOCATION answer into a receiver
 * through readDescription; an instance sends AVTransport actions through soap, which wraps the
 * arguments in an envelope and hands them to exchange. exchange records the live connection on the
 * session so close can break it from another thread, and every reply is size-capped and parsed by
 * parseXml. deadlineNanos, closed and activeConnection are the state shared between the calling
 * thread and close.
 */
package shop.narutoonline.red.android.cast;

import app.iptv.ApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DLNA renderer client: SSDP discovery, the device description, and the UPnP AVTransport actions
 * of one receiver. Every request is cut off by DeadlineTimer; UPnP faults become DlnaException.
 */
public final class PlaybackSession implements Closeable {
    /**
     * The SSDP group and port; the search's HOST header always names these, whatever target the
     * datagram is sent to.
     */
    static final String SSDP_HOST = "239.255.255.250";
    static final int SSDP_PORT = 1900;
    static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final long SEARCH_WINDOW_MS = 3_000L;
    /**
     * Reply collection stops at 16 distinct locations or when the window ends, whichever comes
     * first.
     */
    static final int MAX_RENDERERS = 16;
    /**
     * 524288 bytes; readLimited throws once a reply body would pass it.
     */
    static final int MAX_REPLY_BYTES = 512 * 1024;

    public final DlnaReceiver receiver;
    /**
     * System.nanoTime after which requests are cut off. Long.MAX_VALUE leaves only the per-request
     * limit of DlnaController.
     */
    public volatile long deadlineNanos = Long.MAX_VALUE;
    public volatile boolean closed;
    /**
     * Set by exchange while a request runs and cleared after, so close can reach it from another
     * thread.
     */
    public volatile HttpURLConnection activeConnection;

    public PlaybackSession(DlnaReceiver receiver) throws IOException {
        // Without a control URL no action can be sent, so the constructor refuses the receiver.
        if (receiver.controlUrl == null) {
            throw new IOException("Receiver has no AVTransport control");
        }
        this.receiver = receiver;
    }

    /**
     * Sends one M-SEARCH for media renderers, collects the LOCATION of each answer for
     * SEARCH_WINDOW_MS, then reads each description. A renderer whose description fails is left
     * out.
     */
    public static List<DlnaReceiver> discoverRenderers() throws Exception {
        // The stubs setting (dalred.stubs) points the multicast group at the stand-in renderer.
        URI group = URI.create(ApiClient.stubbed("http://" + SSDP_HOST + ":" + SSDP_PORT + "/"));
        InetSocketAddress target = new InetSocketAddress(group.getHost(), group.getPort());
        LinkedHashSet<String> locations = new LinkedHashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // MX 2 asks devices to answer within 2 seconds, inside the 3 s window; ST limits
            // answers to media renderers.
            byte[] search = ("M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + SSDP_HOST + ":" + SSDP_PORT + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 2\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                    + "\r\n").getBytes("US-ASCII");
            socket.send(new DatagramPacket(search, search.length, target));
            // The window runs on nanoTime, so wall-clock changes neither shorten nor extend it.
            long end = System.nanoTime() + SEARCH_WINDOW_MS * 1_000_000L;
            byte[] buffer = new byte[4096];
            while (locations.size() < MAX_RENDERERS && !Thread.currentThread().isInterrupted()) {
                // Each receive waits only the time left; for example 1200 ms left sets a 1200 ms
                // timeout. A computed 0 ends the loop, since setSoTimeout(0) would wait forever.
                long left = (end - System.nanoTime()) / 1_000_000L;
                if (left <= 0L) break;
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    // A timeout means the window ran out with no further reply.
                    break;
                }
                String reply = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
                // Only 200 responses carry a usable LOCATION; every other packet is skipped.
                if (!reply.startsWith("HTTP/1.1 200")) continue;
                for (String line : reply.split("\r?\n")) {
                    int colon = line.indexOf(':');
                    // Header names match case-insensitively; the LinkedHashSet drops a device
                    // answering twice and keeps first-answer order.
                    if (colon > 0 && "location".equals(line.substring(0, colon).trim().toLowerCase(Locale.US))) {
                        locations.add(line.substring(colon + 1).trim());
                    }
                }
            }
        }
        ArrayList<DlnaReceiver> renderers = new ArrayList<>();
        for (String location : locations) {
            // Descriptions are fetched one at a time, so an interrupt stops before the next fetch
            // and returns the renderers found so far.
            if (Thread.currentThread().isInterrupted()) break;
            try {
                // Each fetch may take up to MAX_REQUEST_MS; one that fails or lacks AVTransport is
                // skipped.
                renderers.add(readDescription(location));
            } catch (Exception ignored) {
            }
        }
        return renderers;
    }

    /**
     * Reads the device that offers AVTransport. Relative URLs are resolved against URLBase, or
     * against the description address, so every URL kept is absolute.
     */
    static DlnaReceiver readDescription(String location) throws Exception {
        URL address = new URL(location);
        // Only plain http descriptions are fetched; anything else fails here before any
        // connection.
        if (!"http".equalsIgnoreCase(address.getProtocol())) {
            throw new IOException("Unsupported description address");
        }
        // A null owner means no session tracks this connection, so close cannot cut it; the
        // request limit still applies.
        Document document = parseXml(exchange(null, location, null, null, DlnaController.MAX_REQUEST_MS));
        String base = firstText(document, "URLBase");
        // A missing or empty URLBase falls back to the description address, so a controlURL of
        // /AVT/ctl keeps that host and port and only replaces the path.
        URL baseUrl = base == null || base.isEmpty() ? address : new URL(base);
        NodeList services = document.getElementsByTagNameNS("*", "service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String type = childText(service, "serviceType");
            // The first service with any AVTransport version and a control URL wins; later ones
            // are ignored.
            if (type == null || !type.startsWith("urn:schemas-upnp-org:service:AVTransport:")) continue;
            String control = childText(service, "controlURL");
            if (control == null || control.isEmpty()) continue;
            String event = childText(service, "eventSubURL");
            // service < serviceList < device
            Element device = (Element) service.getParentNode().getParentNode();
            String icon = null;
            NodeList icons = device.getElementsByTagNameNS("*", "icon");
            // Only the first icon's url is kept, resolved like the other URLs.
            if (icons.getLength() > 0) icon = childText((Element) icons.item(0), "url");
            return new DlnaReceiver(
                    childText(device, "UDN"),
                    childText(device, "friendlyName"),
                    new URL(baseUrl, control).toString(),
                    event == null || event.isEmpty() ? null : new URL(baseUrl, event).toString(),
                    icon == null || icon.isEmpty() ? null : new URL(baseUrl, icon).toString(),
                    location);
        }
        // A device without a usable AVTransport service fails the whole description.
        throw new IOException("No AVTransport service");
    }

    /** SetAVTransportURI with DIDL-Lite metadata for the title and MIME type. */
    public void load(String url, String mime, String title, boolean live) throws IOException {
        // Title, MIME and url are escaped once inside the DIDL-Lite; the whole DIDL-Lite is then
        // escaped again as CurrentURIMetaData, so its markup travels as text in the SOAP body.
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + escape(title) + "</dc:title>"
                + "<upnp:class>object.item.videoItem" + (live ? ".videoBroadcast" : "") + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + escape(mime) + ":*\">" + escape(url) + "</res>"
                + "</item></DIDL-Lite>";
        sendAction("SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + escape(url)
                + "</CurrentURI><CurrentURIMetaData>" + escape(didl) + "</CurrentURIMetaData>");
    }

    /** Sends one AVTransport action; innerXml holds its arguments. */
    public void sendAction(String action, String innerXml) throws IOException {
        soap(action, innerXml);
    }

    /** Transport state plus the position reply. */
    public RemoteStatus getStatus() throws IOException {
        String state = getTransportState();
        RemoteStatus position = getRemoteStatus();
        // The state and the position come from two separate requests, so they may describe
        // slightly different moments.
        return new RemoteStatus(state, position.url, position.position, position.duration);
    }

    /** GetPositionInfo: TrackURI, RelTime and TrackDuration. */
    public RemoteStatus getRemoteStatus() throws IOException {
        Document reply = soap("GetPositionInfo", "<InstanceID>0</InstanceID>");
        // RelTime and TrackDuration go through parseTime, so a missing or unparsable value arrives
        // as -1.
        return new RemoteStatus(null, firstText(reply, "TrackURI"),
                parseTime(firstText(reply, "RelTime")), parseTime(firstText(reply, "TrackDuration")));
    }

    /** GetTransportInfo: CurrentTransportState, for example PLAYING or STOPPED. */
    public String getTransportState() throws IOException {
        return firstText(soap("GetTransportInfo", "<InstanceID>0</InstanceID>"), "CurrentTransportState");
    }

    /** GetMediaInfo: the CurrentURI the receiver holds. */
    public String getMediaInfo() throws IOException {
        return firstText(soap("GetMediaInfo", "<InstanceID>0</InstanceID>"), "CurrentURI");
    }

    /** Seek by REL_TIME; for example 3723000 ms is sent as 1:02:03. */
    public void seek(long ms) throws IOException {
        // Negative targets clamp to 0 and milliseconds are dropped; hours are not wrapped, so
        // 90000000 ms is sent as 25:00:00.
        long seconds = Math.max(0L, ms) / 1000L;
        sendAction("Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>"
                + String.format(Locale.US, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L)
                + "</Target>");
    }

    /** Ends any request in flight; later calls fail. The receiver itself is left as it is. */
    @Override
    public void close() {
        // closed is set first so soap refuses any new request.
        closed = true;
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            // Disconnecting may block on the socket, so it runs off the calling thread.
            Thread closer = new Thread(new ConnectionCloser(connection, 0), "dalred-dlna-close");
            // As a daemon thread, the closer does not keep the process alive if the disconnect
            // hangs.
            closer.setDaemon(true);
            closer.start();
        }
    }

    public Document soap(String action, String innerXml) throws IOException {
        // Checked before the body is built, so a closed session does no network work.
        if (closed) throw new IOException("DLNA session closed");
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + AV_TRANSPORT + "\">" + innerXml + "</u:" + action + ">"
                + "</s:Body></s:Envelope>";
        // deadlineNanos is read once; a deadline 2.5 s away gives 2500 ms, and one already passed
        // gives zero or less, handed to DeadlineTimer as it is.
        long deadline = deadlineNanos;
        long timeout = deadline == Long.MAX_VALUE
                ? DlnaController.MAX_REQUEST_MS
                : (deadline - System.nanoTime()) / 1_000_000L;
        return parseXml(exchange(this, receiver.controlUrl, action, body, timeout));
    }

    /**
     * One HTTP exchange within DeadlineTimer's limit: a GET when action is null, else a SOAP POST.
     * A reply other than 200 raises DlnaException with the UPnP errorCode of its fault, if any.
     */
    public static byte[] exchange(PlaybackSession owner, String address, String action, String body,
                                  long timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Recorded before connecting, so close can disconnect even a request stuck in connect.
        if (owner != null) owner.activeConnection = connection;
        DeadlineTimer deadline = new DeadlineTimer(connection, timeoutMs);
        try {
            // Connect and read each get their own MAX_REQUEST_MS limit, apart from DeadlineTimer's
            // limit on the whole exchange.
            connection.setConnectTimeout((int) DlnaController.MAX_REQUEST_MS);
            connection.setReadTimeout((int) DlnaController.MAX_REQUEST_MS);
            // Redirects are not followed, so a 3xx reply fails as a non-200 status instead of
            // being fetched elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            if (action != null) {
                byte[] payload = body.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Fixed-length streaming sends a Content-Length and neither buffers nor chunks the
                // body.
                connection.setFixedLengthStreamingMode(payload.length);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                // The SOAPACTION value is the quoted service type and action joined by '#', as
                // UPnP control requires.
                connection.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + action + "\"");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up carry the body on the error stream; getErrorStream may be null,
            // which gives an empty reply.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] reply = in == null ? new byte[0] : readLimited(in);
            // Any status other than 200 fails, including other 2xx codes.
            if (code != 200) {
                // For example a 500 reply whose fault has errorCode 701 raises DlnaException with
                // 500, 701, the action and its errorDescription; an unparsable or code-less body
                // keeps 0 and "HTTP error".
                int upnpCode = 0;
                String description = "HTTP error";
                try {
                    Document fault = parseXml(reply);
                    String errorCode = firstText(fault, "errorCode");
                    if (errorCode != null) upnpCode = Integer.parseInt(errorCode.trim());
                    String errorText = firstText(fault, "errorDescription");
                    if (errorText != null) description = errorText;
                } catch (IOException | NumberFormatException ignored) {
                }
                throw new DlnaException(code, upnpCode, action == null ? "description" : action, description);
            }
            return reply;
        } catch (IOException | RuntimeException e) {
            // A connection disconnected from another thread may fail with a runtime exception.
            if (deadline.timedOut) throw new SocketTimeoutException("DLNA request deadline passed");
            if (owner != null && owner.closed) throw new IOException("DLNA session closed");
            throw e;
        } finally {
            // On every path the timer stops and the connection drops; activeConnection is cleared
            // only if it still points at this connection.
            deadline.close();
            connection.disconnect();
            if (owner != null && owner.activeConnection == connection) owner.activeConnection = null;
        }
    }

    /** No DTD or external entity is fetched, and any parse error fails. */
    public static Document parseXml(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed by the getElementsByTagNameNS("*", ...) and
            // getLocalName lookups; without it local names are null.
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new NoExternalEntityResolver());
            builder.setErrorHandler(new StrictErrorHandler());
            return builder.parse(new ByteArrayInputStream(xml));
        } catch (IOException e) {
            // IOExceptions pass unchanged; parser and configuration errors become IOException so
            // callers handle one type.
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid receiver reply", e);
        }
    }

    /** Text of the first element with this local name anywhere in the document, or null. */
    public static String firstText(Document document, String name) {
        NodeList nodes = document.getElementsByTagNameNS("*", name);
        // Searches the whole tree in document order, so a same-named element anywhere can match
        // first; the text is trimmed.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /** Text of the first direct child element with this local name, or null. */
    public static String childText(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Direct children only, unlike firstText, so a device's own UDN is not taken from an
            // embedded device.
            if (child instanceof Element && name.equals(child.getLocalName())) {
                return child.getTextContent().trim();
            }
        }
        return null;
    }

    /** H:MM:SS[.fff] to ms; NOT_IMPLEMENTED, empty or malformed gives -1. */
    public static long parseTime(String value) {
        // For example 1:02:03.5 passes the pattern and becomes 3723500 ms; hours may have any
        // number of digits.
        if (value == null || !value.matches("\\d+:\\d{1,2}:\\d{1,2}(\\.\\d+)?")) return -1L;
        String[] parts = value.split("[:.]");
        long ms = (Long.parseLong(parts[0]) * 3600L + Long.parseLong(parts[1]) * 60L
                + Long.parseLong(parts[2])) * 1000L;
        // The fraction is padded or cut to three digits: .5 gives 500 ms and .12345 gives 123 ms.
        if (parts.length > 3) ms += Long.parseLong((parts[3] + "00").substring(0, 3));
        return ms;
    }

    /**
     * Escapes the five XML special characters, & first so the entities added afterwards are not
     * escaped again; null gives an empty string.
     */
    public static String escape(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static byte[] readLimited(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = in.read(buffer)) >= 0) {
                // The cap is checked before each write, so a reply of exactly MAX_REPLY_BYTES is
                // accepted and one byte more fails.
                if (out.size() + count > MAX_REPLY_BYTES) throw new IOException("Receiver reply too large");
                out.write(buffer, 0, count);
            }
        } finally {
            // The stream is closed on every path, including the size failure.
            in.close();
        }
        return out.toByteArray();
    }
}
