package shop.narutoonline.red.android.cast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class LocalHlsRelay implements Closeable {
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final int MAX_MANIFEST_BYTES = 2 * 1024 * 1024;
    private static final int MAX_HEADER_LINE_BYTES = 4096;
    private static final int MAX_URLS = 8192;
    private static final long URL_RETAIN_NANOS = 30L * 60L * 1_000_000_000L;
    private static final int MAX_REDIRECTS = 5;
    private static final int MAX_LISTEN_BACKLOG = 12;
    private static final int MAX_POOL_SIZE = 8;
    private static final long POOL_KEEPALIVE_SECONDS = 30L;
    public static final Pattern URI_ATTRIBUTE =
            Pattern.compile("URI=\"([^\"]+)\"");

    public final ServerSocket serverSocket;
    public final InetAddress receiverAddress;
    public final LinkedHashMap<String, String> extraHeaders;
    public final String baseUrl;
    public final ConcurrentHashMap<String, MediaEntry> entries =
            new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, String> urlToId =
            new ConcurrentHashMap<>();
    public final Set<Socket> clientSockets = Collections.newSetFromMap(
            new ConcurrentHashMap<Socket, Boolean>());
    public final Object lock = new Object();
    public final Set<HttpURLConnection> upstreamConnections =
            Collections.newSetFromMap(
                    new ConcurrentHashMap<HttpURLConnection, Boolean>());
    public final ThreadPoolExecutor executor;
    public final SSLSocketFactory socketFactory;
    public long nextId;
    public volatile boolean closed;
    public String manifestOrigin;

    public LocalHlsRelay(String sourceAddress, String receiverAddress,
                  Map<String, String> headers, SSLSocketFactory socketFactory) throws IOException {
        this.socketFactory = socketFactory;
        InetAddress configuredSource =
                InetAddress.getByName(sourceAddress);
        if (!(configuredSource instanceof Inet4Address) ||
                !(configuredSource.isSiteLocalAddress()
                        || configuredSource.isLoopbackAddress())) {
            throw new IOException("A local IPv4 network is required");
        }
        this.receiverAddress = InetAddress.getByName(receiverAddress);
        if (!(this.receiverAddress instanceof Inet4Address) ||
                !(this.receiverAddress.isSiteLocalAddress()
                        || this.receiverAddress.isLoopbackAddress())) {
            throw new IOException("A local IPv4 receiver is required");
        }
        extraHeaders = new LinkedHashMap<>();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String name = header.getKey();
                String value = header.getValue();
                if (name == null || value == null ||
                        !name.toLowerCase(Locale.US).matches(
                                "authorization|user-agent|referer|origin|accept") ||
                        value.length() > 4096 ||
                        value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 ||
                        value.indexOf('\u0000') >= 0) {
                    throw new IOException("Invalid request header");
                }
                if (!java.util.Arrays.asList("host", "connection",
                        "content-length", "transfer-encoding", "range",
                        "accept-encoding")
                        .contains(name.toLowerCase(Locale.US))) {
                    extraHeaders.put(name, value);
                }
            }
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(configuredSource, 0),
                MAX_LISTEN_BACKLOG);
        byte[] token = new byte[24];
        new SecureRandom().nextBytes(token);
        StringBuilder urlToken = new StringBuilder();
        for (byte item : token) {
            urlToken.append(String.format(Locale.US, "%02x", item & 0xFF));
        }
        baseUrl = "http://" + configuredSource.getHostAddress() + ":"
                + serverSocket.getLocalPort() + "/" + urlToken + "/";
        executor = new ThreadPoolExecutor(
                0, MAX_POOL_SIZE, POOL_KEEPALIVE_SECONDS, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new ThreadNameFactory(0));
        Thread listeningThread = new Thread(new ServerAcceptTask(this, 2),
                "DALRED-relay-listen");
        listeningThread.setDaemon(true);
        listeningThread.start();
    }
    public static void sendPlainError(Socket socket, int statusCode) {
        OutputStream out = null;
        try {
            out = socket.getOutputStream();
            writeResponseHeaders(out, statusCode, "text/plain", 0,
                    null, null);
            out.flush();
        } catch (IOException ignored) {
        }
    }
    public static String fileExtension(String url) {
        String path = URI.create(url).getPath();
        int dot = path.lastIndexOf('.');
        String extension = dot < 0 ? "" :
                path.substring(dot).toLowerCase(Locale.US);
        return extension.matches("\\.[a-z0-9]{1,5}") ? extension : ".bin";
    }

    public static boolean isHlsPlaylist(String url, String contentType) {
        return (contentType != null
                && contentType.toLowerCase(Locale.US).contains("mpegurl"))
                || fileExtension(url).equals(".m3u8");
    }

    public static String originOf(String url) throws IOException {
        checkMediaUrl(url);
        URI value = URI.create(url);
        int port = value.getPort() < 0
                ? ("https".equalsIgnoreCase(value.getScheme()) ? 443 : 80)
                : value.getPort();
        return value.getScheme().toLowerCase(Locale.US) + "://"
                + value.getHost().toLowerCase(Locale.US) + ":" + port;
    }
    public static byte[] readLimited(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int count = in.read(buffer);
            if (count < 0) break;
            if (out.size() + count > MAX_MANIFEST_BYTES) {
                throw new IOException("Manifest exceeds limit");
            }
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public static String readAsciiLine(
            BufferedInputStream in) throws IOException {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        int value;
        while ((value = in.read()) != -1 && value != '\n') {
            if (line.size() >= MAX_HEADER_LINE_BYTES) {
                throw new IOException("Line exceeds limit");
            }
            if (value != '\r') line.write(value);
        }
        if (value < 0) throw new EOFException();
        return line.toString("US-ASCII");
    }

    public static void checkMediaUrl(String url) throws IOException {
        try {
            URI value = new URI(url);
            if (url.length() > 8192 || url.indexOf('\\') >= 0 ||
                    (!"http".equalsIgnoreCase(value.getScheme()) &&
                            !"https".equalsIgnoreCase(value.getScheme())) ||
                    value.getHost() == null || value.getUserInfo() != null ||
                    value.getFragment() != null || value.getPort() == 0 ||
                    value.getPort() > 65535) {
                throw new IOException("Unsupported media address");
            }
        } catch (URISyntaxException exception) {
            throw new IOException("Invalid media address");
        }
    }

    public static void writeResponseHeaders(OutputStream output, int code,
            String contentType, long contentLength,
            String contentRange, String acceptRanges) throws IOException {
        StringBuilder headers = new StringBuilder("HTTP/1.1 ").append(code)
                .append(" ").append(code == 200 ? "OK" :
                        code == 206 ? "Partial Content" :
                        code == 204 ? "No Content" : "Error").append("\r\n");
        headers.append("Connection: close\r\n")
                .append("Access-Control-Allow-Origin: *\r\n")
                .append("Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n")
                .append("Access-Control-Allow-Headers: Range, Content-Type\r\n")
                .append("Access-Control-Expose-Headers: Content-Length, " +
                        "Content-Range, Accept-Ranges\r\n")
                .append("Cache-Control: no-store\r\n")
                .append("Content-Type: ").append(contentType).append("\r\n");
        if (contentLength >= 0) {
            headers.append("Content-Length: ").append(contentLength).append("\r\n");
        }
        if (contentRange != null &&
                contentRange.matches("bytes [0-9*-]+/[0-9*]+")) {
            headers.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        if ("bytes".equalsIgnoreCase(acceptRanges)) {
            headers.append("Accept-Ranges: bytes\r\n");
        }
        output.write(headers.append("\r\n").toString().getBytes("US-ASCII"));
    }

    public String registerUrl(String url, String contentType) throws IOException {
        checkMediaUrl(url);
        if (closed) throw new IOException("Relay is closed");
        String urlKey = url + "\n"
                + (contentType == null ? "" : contentType);
        String existing = urlToId.get(urlKey);
        synchronized (urlToId) {
            if (closed) throw new IOException("Relay is closed");
            existing = urlToId.get(urlKey);
            if (existing != null) {
                MediaEntry entry = entries.get(existing);
                if (entry != null) entry.lastAccessNanos = System.nanoTime();
            }
            if (existing == null) {
                // When full, drop stale entries first, then the least recently used ones.
                if (entries.size() >= MAX_URLS) {
                    long threshold = System.nanoTime() - URL_RETAIN_NANOS;
                    for (Map.Entry<String, MediaEntry> item : entries.entrySet()) {
                        MediaEntry entry = item.getValue();
                        if (!entry.primary && entry.lastAccessNanos < threshold &&
                                entries.remove(item.getKey(), entry)) {
                            urlToId.remove(entry.urlKey, item.getKey());
                        }
                    }
                    if (entries.size() >= MAX_URLS) {
                        java.util.ArrayList<Map.Entry<String, MediaEntry>> eligible =
                                new java.util.ArrayList<>();
                        for (Map.Entry<String, MediaEntry> item : entries.entrySet()) {
                            if (!item.getValue().primary) eligible.add(item);
                        }
                        java.util.Collections.sort(eligible,
                                new EntryComparator());
                        for (Map.Entry<String, MediaEntry> item : eligible) {
                            if (entries.size() < MAX_URLS - 512) break;
                            if (entries.remove(item.getKey(), item.getValue())) {
                                urlToId.remove(item.getValue().urlKey, item.getKey());
                            }
                        }
                    }
                }
                if (entries.size() >= MAX_URLS) {
                    throw new IOException("Manifest exceeds relay limits");
                }
                String extension = isHlsPlaylist(url, contentType)
                        ? ".m3u8" : fileExtension(url);
                boolean isExternalManifest = nextId == 0L;
                String id = Long.toHexString(nextId++) + extension;
                if (isExternalManifest) manifestOrigin = originOf(url);
                entries.put(id, new MediaEntry(url, contentType, urlKey,
                        isExternalManifest));
                urlToId.put(urlKey, id);
                existing = id;
            }
        }
        return baseUrl + existing;
    }

    public void closeSocket(Socket socket) {
        clientSockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override public void close() {
        ArrayList<HttpURLConnection> openConnections;
        synchronized (lock) {
            if (closed) return;
            closed = true;
            openConnections = new ArrayList<>(upstreamConnections);
            upstreamConnections.clear();
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : clientSockets) closeSocket(socket);
        executor.shutdownNow();
        synchronized (urlToId) {
            entries.clear();
            urlToId.clear();
        }
        for (HttpURLConnection connection : openConnections) {
            Thread closer = new Thread(
                    ConnectionCloser.forConnection(connection),
                    "DALRED-relay-close");
            closer.setDaemon(true);
            closer.start();
        }
    }

    public HttpURLConnection openUpstream(String url, String requestMethod,
            String requestRange, String conditionalRange) throws IOException {
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            if (closed) throw new IOException("Relay is closed");
            checkMediaUrl(url);
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                SSLSocketFactory factory = socketFactory;
                if (factory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
                }
            }
            synchronized (lock) {
                if (closed) {
                    connection.disconnect();
                    throw new IOException("Relay is closed");
                }
                upstreamConnections.add(connection);
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(requestMethod);
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                if (!"authorization".equalsIgnoreCase(header.getKey()) ||
                        originOf(url).equals(manifestOrigin)) {
                    connection.setRequestProperty(header.getKey(),
                            header.getValue());
                }
            }
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (requestRange != null) {
                connection.setRequestProperty("Range", requestRange);
            }
            if (conditionalRange != null && conditionalRange.length() < 256) {
                connection.setRequestProperty("If-Range", conditionalRange);
            }
            try {
                if (closed) throw new IOException("Relay is closed");
                int code = connection.getResponseCode();
                if (closed) throw new IOException("Relay is closed");
                String encoding = connection.getHeaderField("Content-Encoding");
                if (encoding != null) {
                    encoding = encoding.trim().toLowerCase(Locale.US);
                    if (!encoding.isEmpty() && !"identity".equals(encoding) &&
                            !"gzip".equals(encoding) && !"x-gzip".equals(encoding) &&
                            !"deflate".equals(encoding)) {
                        throw new IOException("Unsupported source encoding");
                    }
                }
                if (code != 301 && code != 302 && code != 303 &&
                        code != 307 && code != 308) {
                    return connection;
                }
                String location = connection.getHeaderField("Location");
                if (location == null) {
                    throw new IOException("Redirect without a location");
                }
                url = new URL(new URL(url), location).toString();
                upstreamConnections.remove(connection);
                connection.disconnect();
            } catch (IOException exception) {
                upstreamConnections.remove(connection);
                connection.disconnect();
                throw exception;
            }
        }
        throw new IOException("Redirect limit reached");
    }

    public String rewriteManifest(String manifestUrl,
                                   byte[] payload)
            throws IOException {
        String manifest = new String(payload, "UTF-8");
        if (!manifest.trim().startsWith("#EXTM3U")) {
            throw new IOException("Invalid HLS manifest");
        }
        StringBuilder output = new StringBuilder();
        for (String line : manifest.split("\\r?\\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                output.append('\n');
                continue;
            }
            if (trimmed.startsWith("#")) {
                java.util.regex.Matcher matcher = URI_ATTRIBUTE.matcher(line);
                StringBuffer rewritten = new StringBuffer();
                while (matcher.find()) {
                    String value = matcher.group(1);
                    if (!value.startsWith("data:") && !value.startsWith("skd:")) {
                        value = registerUrl(new URL(
                                new URL(manifestUrl), value).toString(), null);
                    }
                    matcher.appendReplacement(rewritten, java.util.regex.Matcher
                            .quoteReplacement("URI=\"" + value + "\""));
                }
                matcher.appendTail(rewritten);
                line = rewritten.toString();
            } else {
                line = registerUrl(new URL(
                        new URL(manifestUrl), trimmed).toString(), null);
            }
            output.append(line).append('\n');
        }
        return output.toString();
    }
    private static final class ConnectionCloser implements Runnable {
        private final HttpURLConnection connection;

        private ConnectionCloser(HttpURLConnection upstream) {
            connection = upstream;
        }

        static ConnectionCloser forConnection(HttpURLConnection upstream) {
            return new ConnectionCloser(upstream);
        }

        @Override
        public void run() {
            try {
                connection.disconnect();
            } catch (RuntimeException ignored) {
            }
        }
    }
    private static final class EntryComparator
            implements Comparator<Map.Entry<String, MediaEntry>> {
        private EntryComparator() {
        }

        @Override public int compare(Map.Entry<String, MediaEntry> left,
                                     Map.Entry<String, MediaEntry> right) {
            return Long.compare(left.getValue().lastAccessNanos,
                    right.getValue().lastAccessNanos);
        }
    }
}
