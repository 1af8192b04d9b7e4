/*
 * Stands in for every outside server the app talks to, on 127.0.0.1 only:
 *  - the app's own backend (service.example, app.example, nimbus.example, backend.example, updates.example):
 *    login (code, xc, m3u), bootstrap, resolve, config confirm, metadata, panel sources and panel login,
 *    logout, device QR image, sports teams/matches/team page, subtitle search and files, app-update check,
 *    and the two licence checks, which always refuse: device licence/trial status (mac/status) and panel signature;
 *  - an Xtream Codes style IPTV panel at the root: /player_api.php, /get.php, /live, /movie, /series,
 *    /timeshift (HLS playlists and MPEG-TS clips made here), channel logos under /images, plain M3U lists
 *    under /lists;
 *  - TMDB (api.themoviedb.org trending, image.tmdb.org images), a.espncdn.com team logos (placeholder PNGs);
 *  - the DNS-over-HTTPS resolvers (1.1.1.1, 1.0.0.1, cloudflare-dns.com, 8.8.8.8, 8.8.4.4, dns.google).
 * Outside hosts are served under their name as first path segment (see app.iptv.ApiClient.stubbed and the
 * "dalred.stubs" setting). Everything is answered from the files in stubs/data (system property stubs.data).
 *
 * Start: java stubs/server/StubServer.java [port]   (from /work/main; default port 18080)
 * In-process: HttpServer s = stubs.StubServer.start(0); int port = s.getAddress().getPort(); ... s.stop(0);
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

@SuppressWarnings("unchecked")
public final class StubServer {

    static final Path DATA = Paths.get(System.getProperty("stubs.data", "stubs/data"));
    /** Sessions handed out by the backend logins: token -> session JSON. Lives as long as the process. */
    static final Map<String, Map<String, Object>> SESSIONS = new ConcurrentHashMap<>();
    static final List<String> DOH_HOSTS = Arrays.asList("1.1.1.1", "1.0.0.1", "cloudflare-dns.com", "8.8.8.8", "8.8.4.4", "dns.google");
    static final ZoneId SPORTS_ZONE = ZoneId.of("America/Sao_Paulo");
    static final DateTimeFormatter EPG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    static final long DAY = 86_400_000L;
    /** HLS segments are 96 AAC frames of 1024 samples at 48 kHz: 2.048 s. Progressive clips are 10 s. */
    static final int RATE = 48000, SEGMENT_FRAMES = 96, WINDOW = 5, CLIP_SECONDS = 10;
    static final long SEGMENT_MS = SEGMENT_FRAMES * 1024L * 1000L / RATE;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("stubs: http://127.0.0.1:" + server.getAddress().getPort() + " data " + DATA.toAbsolutePath());
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port). Stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stubs-http");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    // ---------------------------------------------------------------- request plumbing

    static final class Req {
        final HttpExchange ex;
        final String method;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> q = new LinkedHashMap<>();
        final String base;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            for (String part : ex.getRequestURI().getRawPath().split("/"))
                if (!part.isEmpty()) seg.add(URLDecoder.decode(part.replace("+", "%2B"), StandardCharsets.UTF_8));
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null && !host.isEmpty() ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            body = ex.getRequestBody().readAllBytes();
        }

        String q(String key) { String v = q.get(key); return v == null ? "" : v.trim(); }
        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        Map<String, Object> json() {
            try {
                Object value = Json.parse(new String(body, StandardCharsets.UTF_8));
                return value instanceof Map ? (Map<String, Object>) value : null;
            } catch (RuntimeException e) { return null; }
        }
        /** The session of the Bearer token, or null. */
        Map<String, Object> session() {
            String auth = header("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) return null;
            return SESSIONS.get(auth.substring(7).trim());
        }
        String path(int from) { return String.join("/", seg.subList(Math.min(from, seg.size()), seg.size())); }
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(new Req(ex));
        } catch (Exception e) {
            reply = error(500, "SERVER_ERROR", String.valueOf(e));
        }
        try {
            send(ex, reply);
        } catch (IOException ignored) {
            // The client went away.
        } finally {
            ex.close();
        }
    }

    /** Writes the reply; HEAD gets the headers only, a byte Range of a media or image reply gets 206. */
    static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        int code = reply.code;
        ex.getResponseHeaders().set("Content-Type", reply.type);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (code == 200 && range != null && !reply.type.contains("json") && range.matches("bytes=(\\d+-\\d*|-\\d+)")) {
            String[] bounds = range.substring(6).split("-", -1);
            long first = bounds[0].isEmpty() ? Math.max(0, body.length - Long.parseLong(bounds[1])) : Long.parseLong(bounds[0]);
            long last = bounds[0].isEmpty() || bounds[1].isEmpty() ? body.length - 1 : Math.min(body.length - 1, Long.parseLong(bounds[1]));
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (first >= body.length || first > last) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                code = 416;
                body = new byte[0];
            } else {
                ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
                code = 206;
                body = Arrays.copyOfRange(body, (int) first, (int) last + 1);
            }
        }
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static Reply json(int code, Object value, String base) {
        return new Reply(code, "application/json; charset=utf-8", Json.write(value, base).getBytes(StandardCharsets.UTF_8));
    }
    static Reply ok(Req r, Object value) { return json(200, value, r.base); }
    static Reply error(int code, String error, String message) {
        return json(code, map("error", error, "message", message), "");
    }
    static Reply text(int code, String type, String body) { return new Reply(code, type, body.getBytes(StandardCharsets.UTF_8)); }

    // ---------------------------------------------------------------- routing

    static Reply route(Req r) throws Exception {
        if (r.seg.isEmpty()) return error(404, "NOT_FOUND", "Nada aqui.");
        String first = r.seg.get(0);
        switch (first) {
            case "player_api.php": return playerApi(r);
            case "get.php": return getPhp(r);
            case "live": case "movie": case "series": return panelStream(r);
            case "timeshift": return timeshift(r);
            case "images": return r.seg.size() == 2 ? png(placeholder(r.seg.get(1))) : notFound();
            case "lists": return m3uList(r);
            default: break;
        }
        String path = "/" + r.path(1);
        boolean get = "GET".equals(r.method) || "HEAD".equals(r.method), post = "POST".equals(r.method);
        switch (first + path) {
            case "service.example/v1/login": return post ? login(r) : notAllowed();
            case "service.example/v1/config/confirm": return post ? confirm(r) : notAllowed();
            case "service.example/v1/metadata": return post ? metadata(r) : notAllowed();
            case "service.example/api/qr/device.png": return get ? deviceQr(r) : notAllowed();
            case "service.example/v1/panel-signature": return get ? panelSignature(r) : notAllowed();
            case "app.example/v1/bootstrap": return post ? bootstrap(r) : notAllowed();
            case "app.example/v1/resolve": return get ? resolve(r) : notAllowed();
            case "app.example/api/mac/status": return get ? licenceStatus(r) : notAllowed();
            case "nimbus.example/v1/sources": return post ? sources(r) : notAllowed();
            case "nimbus.example/v1/login": return post ? panelLogin(r) : notAllowed();
            case "nimbus.example/api/nimbus/sports": return get ? teamPage(r) : notAllowed();
            case "nimbus.example/v1/nimbus/subtitles": return get ? subtitleSearch(r) : notAllowed();
            case "backend.example/api/media/sports": return get ? teams(r) : notAllowed();
            case "backend.example/v1/tv/sports": return get ? matches(r) : notAllowed();
            case "backend.example/v1/media/subtitle-file": return get ? subtitleFile(r) : notAllowed();
            case "backend.example/v1/logout": return post ? logout(r) : notAllowed();
            case "updates.example/v1/app-update": return get ? appUpdate(r) : notAllowed();
            case "api.themoviedb.org/3/trending/all/week": case "api.themoviedb.org/3/trending/all/day":
            case "api.themoviedb.org/3/trending/movie/week": case "api.themoviedb.org/3/trending/movie/day":
            case "api.themoviedb.org/3/trending/tv/week": case "api.themoviedb.org/3/trending/tv/day":
                return get ? trending(r) : notAllowed();
            default: break;
        }
        if (first.equals("service.example") && path.startsWith("/media/")) return demoMedia(r);
        // image.tmdb.org returns the real picture, scaled to the requested width and in its own
        // file format. Here every size and extension (jpg, jpeg, png or webp) gets the same 64 by
        // 64 single-colour PNG, and the reply is always typed image/png.
        if (first.equals("image.tmdb.org") && path.matches("/t/p/(w\\d+|original)/[^/]+\\.(jpg|jpeg|png|webp)"))
            return png(placeholder(path));
        // The ESPN CDN serves the team's logo image. Here every matching logo path gets a 64 by 64
        // single-colour PNG, whose colour comes from the hash of the path.
        if (first.equals("a.espncdn.com") && path.matches("/i/teamlogos/[a-z]+/\\d+/[^/]+\\.png")) return png(placeholder(path));
        if (DOH_HOSTS.contains(first) && path.equals("/dns-query")) return doh(r);
        return notFound();
    }

    static Reply notFound() { return error(404, "NOT_FOUND", "Conteúdo ou endereço não encontrado."); }
    static Reply notAllowed() { return error(405, "METHOD_NOT_ALLOWED", "Método não permitido."); }

    // ---------------------------------------------------------------- the app's backend

    static Map<String, Object> backend() throws IOException { return (Map<String, Object>) data("backend.json"); }

    static Map<String, Object> provider(String id) throws IOException {
        for (Object p : list(backend().get("providers"))) if (id.equals(str(p, "id"))) return (Map<String, Object>) p;
        return null;
    }

    /** POST service.example/v1/login: modes code, xc and m3u. The source echoes the typed server or list URL. */
    static Reply login(Req r) throws IOException {
        Map<String, Object> b = r.json();
        if (b == null) return error(400, "INVALID_REQUEST", "Requisição inválida.");
        String mode = str(b, "mode"), user = str(b, "username"), pass = str(b, "password"), name = str(b, "playlistName");
        String providerId, providerName, url, m3uUrl = "", partner = "";
        int revision = 1, routing = 1;
        switch (mode) {
            case "code": {
                String code = str(b, "code").isEmpty() ? str(b, "partnerCode") : str(b, "code");
                Map<String, Object> entry = null;
                for (Object c : list(backend().get("codes"))) if (code.equalsIgnoreCase(str(c, "code"))) entry = (Map<String, Object>) c;
                if (entry == null) return error(404, "INVALID_CODE", "Código de acesso inválido.");
                Map<String, Object> p = provider(str(entry, "providerId"));
                if (p == null) return error(503, "PROVIDER_NOT_CONFIGURED", "Servidor indisponível.");
                // Typed credentials win over the ones the code carries.
                if (user.isEmpty()) user = str(entry, "username");
                if (pass.isEmpty()) pass = str(entry, "password");
                if (user.isEmpty() || pass.isEmpty()) return error(400, "CREDENTIALS_REQUIRED", "Informe usuário e senha deste código.");
                providerId = str(p, "id");
                providerName = str(p, "name");
                url = str(p, "url");
                revision = (int) num(p, "revision", 1);
                routing = (int) num(p, "routingRevision", 1);
                partner = str(entry, "code");
                if (name.isEmpty()) name = str(entry, "playlistName");
                break;
            }
            case "xc": {
                url = str(b, "dns").isEmpty() ? str(b, "dnsUrl") : str(b, "dns");
                if (!isHttp(url)) return error(400, "INVALID_DNS", "Informe o endereço do servidor começando com http:// ou https://.");
                if (user.isEmpty() || pass.isEmpty()) return error(400, "INVALID_LOGIN", "Preencha usuário e senha.");
                providerId = "xc-" + hex(sha256(url)).substring(0, 12);
                providerName = name.isEmpty() ? "Minha Lista" : name;
                break;
            }
            case "m3u": {
                m3uUrl = str(b, "m3uUrl").isEmpty() ? str(b, "url") : str(b, "m3uUrl");
                if (!isHttp(m3uUrl)) return error(400, "INVALID_M3U_URL", "Cole o link completo da lista M3U começando com http:// ou https://.");
                url = m3uUrl;
                user = "";
                pass = "";
                providerId = "m3u-" + hex(sha256(m3uUrl)).substring(0, 12);
                providerName = name.isEmpty() ? "Lista M3U" : name;
                break;
            }
            default:
                return error(400, "INVALID_MODE", "Modo de acesso inválido.");
        }
        if (name.isEmpty()) name = providerName;
        return ok(r, newSession(providerId, providerName, revision, routing, url, mode, m3uUrl, user, pass, partner, name));
    }

    static Map<String, Object> newSession(String providerId, String providerName, int revision, int routing, String url,
                                          String mode, String m3uUrl, String user, String pass, String partner, String playlistName) {
        String token = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> credentials = map("username", user, "password", pass, "mode", mode, "m3uUrl", m3uUrl,
                "partnerCode", partner, "playlistName", playlistName);
        Map<String, Object> source = map("id", providerId, "name", providerName, "url", url, "revision", revision, "demo", false,
                "mode", mode, "m3uUrl", m3uUrl, "credentials", credentials);
        Map<String, Object> session = map("token", token, "provider", providerName, "providerId", providerId, "revision", revision,
                "routingRevision", routing, "demo", false, "changed", false, "tmdbAvailable", true, "source", source);
        SESSIONS.put(token, session);
        return session;
    }

    /**
     * POST app.example/v1/bootstrap: the demo-button flag, or, when the Bearer token is still valid, its session
     * (whose own "demo" is the session's demo flag, false).
     */
    static Reply bootstrap(Req r) throws IOException {
        Map<String, Object> reply = map("demo", bool(backend(), "demoButton"));
        Map<String, Object> session = r.session();
        if (session != null) reply.putAll(session);
        return ok(r, reply);
    }

    /** GET app.example/v1/resolve: the session of the Bearer token. */
    static Reply resolve(Req r) {
        Map<String, Object> session = r.session();
        return session == null ? error(401, "SESSION_EXPIRED", "Sessão expirada. Faça login novamente.") : ok(r, session);
    }

    /** POST service.example/v1/config/confirm {providerId, revision, routingRevision}. */
    static Reply confirm(Req r) {
        Map<String, Object> session = r.session(), b = r.json();
        if (session == null) return error(401, "SESSION_EXPIRED", "Sessão expirada. Faça login novamente.");
        if (b == null || !str(b, "providerId").equals(str(session, "providerId")))
            return error(409, "PROVIDER_MISMATCH", "Configuração de outro servidor.");
        session.put("changed", false);
        return ok(r, map("ok", true, "revision", session.get("revision")));
    }

    /** POST backend.example/v1/logout: ends the Bearer token's session. */
    static Reply logout(Req r) {
        String auth = r.header("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        return SESSIONS.remove(token) == null ? error(401, "SESSION_EXPIRED", "Sessão expirada.") : ok(r, map("ok", true));
    }

    /** GET app.example/api/mac/status: the licence check's stand-in. It refuses every device. */
    static Reply licenceStatus(Req r) {
        return ok(r, map("license", map("status", "blocked", "plan", "trial", "isActive", false, "coveredByAccess", false,
                "showTrialExpired", false, "billingTrialEnabled", true, "trialDaysLeft", 0, "expiresDaysLeft", 0)));
    }

    /** GET service.example/v1/panel-signature?panel=HOST: the panel-signature check's stand-in. It refuses every panel. */
    static Reply panelSignature(Req r) {
        return error(403, "PANEL_NOT_SIGNED", "Painel sem assinatura oficial.");
    }

    /** POST service.example/v1/metadata {kind, name, ...} with Bearer: the entry of metadata.json of that kind and name. */
    static Reply metadata(Req r) throws IOException {
        if (r.session() == null) return error(401, "SESSION_EXPIRED", "Sessão expirada. Faça login novamente.");
        Map<String, Object> b = r.json();
        if (b == null || str(b, "name").isEmpty()) return error(400, "INVALID_REQUEST", "Informe o título.");
        String kind = str(b, "kind"), name = norm(str(b, "name"));
        for (Object m : list(((Map<String, Object>) data("metadata.json")).get("titles"))) {
            if (kind.equals(str(m, "kind")) && name.equals(norm(str(m, "name")))) {
                Map<String, Object> meta = new LinkedHashMap<>((Map<String, Object>) m);
                meta.remove("kind");
                meta.remove("name");
                return ok(r, map("metadata", meta));
            }
        }
        return error(404, "NOT_FOUND", "Sem metadados para este título.");
    }

    /** GET service.example/api/qr/device.png?mac=&key=&app=: a QR-like pattern of the device (not scannable). */
    static Reply deviceQr(Req r) {
        if (r.q("app").isEmpty()) return error(400, "INVALID_REQUEST", "Aplicativo não informado.");
        byte[] bits = sha256(r.q("mac") + "|" + r.q("key") + "|" + r.q("app"));
        int modules = 21, scale = 6;
        int[] pixels = new int[modules * scale * modules * scale];
        for (int y = 0; y < modules * scale; y++)
            for (int x = 0; x < modules * scale; x++) {
                int bit = (y / scale) * modules + x / scale;
                boolean dark = ((bits[(bit / 8) % bits.length] >> (bit % 8)) & 1) == 1;
                pixels[y * modules * scale + x] = dark ? 0x000000 : 0xFFFFFF;
            }
        return new Reply(200, "image/png", pngBytes(modules * scale, modules * scale, pixels));
    }

    /** POST nimbus.example/v1/sources: the panels this backend offers for panel login. */
    static Reply sources(Req r) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Object p : list(backend().get("providers")))
            if (bool(p, "panelLogin"))
                out.add(map("id", str(p, "id"), "name", str(p, "name"), "url", str(p, "url"), "revision", num(p, "revision", 1), "demo", false));
        return ok(r, map("sources", out));
    }

    /** POST nimbus.example/v1/login {username, password, providerId, providerRevision}: checks the panel account. */
    static Reply panelLogin(Req r) throws IOException {
        Map<String, Object> b = r.json();
        if (b == null) return error(400, "INVALID_REQUEST", "Requisição inválida.");
        Map<String, Object> p = provider(str(b, "providerId"));
        if (p == null || !bool(p, "panelLogin")) return error(404, "PROVIDER_NOT_FOUND", "Servidor não encontrado.");
        Map<String, Object> account = panelUser(str(b, "username"), str(b, "password"));
        if (account == null) return error(401, "LOGIN_REJECTED", "Usuário ou senha incorretos.");
        return ok(r, newSession(str(p, "id"), str(p, "name"), (int) num(p, "revision", 1), (int) num(p, "routingRevision", 1),
                str(p, "url"), "panel", "", str(b, "username"), str(b, "password"), "", str(p, "name")));
    }

    /** GET updates.example/v1/app-update?app=&os=: the release that update.json names for that app and OS. */
    static Reply appUpdate(Req r) throws IOException {
        Object app = ((Map<String, Object>) ((Map<String, Object>) data("update.json")).get("apps")).get(r.q("app"));
        Object release = app instanceof Map ? ((Map<String, Object>) app).get(r.q("os")) : null;
        return release == null ? error(404, "NOT_FOUND", "Aplicativo desconhecido.") : ok(r, release);
    }

    // ---------------------------------------------------------------- sports

    static Map<String, Object> sports() throws IOException { return (Map<String, Object>) data("sports.json"); }

    /** GET backend.example/api/media/sports?teams=1 */
    static Reply teams(Req r) throws IOException {
        if (!"1".equals(r.q("teams"))) return error(400, "INVALID_REQUEST", "Parâmetro teams ausente.");
        return ok(r, map("teams", sports().get("teams")));
    }

    /** GET backend.example/v1/tv/sports?offset=N: the matches of day today+N (São Paulo time). */
    static Reply matches(Req r) throws IOException {
        int offset;
        try { offset = Integer.parseInt(r.q("offset")); } catch (NumberFormatException e) { return error(400, "INVALID_OFFSET", "Dia inválido."); }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : allMatches()) if (((Number) m.get("_day")).intValue() == offset) out.add(m);
        return ok(r, map("matches", out));
    }

    /** GET nimbus.example/api/nimbus/sports?team=X: X is a team id, name, short name, abbreviation or alias. */
    static Reply teamPage(Req r) throws IOException {
        String key = norm(r.q("team"));
        Map<String, Object> team = null;
        for (Object t : list(sports().get("teams"))) {
            List<String> names = new ArrayList<>(Arrays.asList(str(t, "id"), str(t, "name"), str(t, "shortName"), str(t, "abbr")));
            for (Object alias : list(((Map<String, Object>) t).get("aliases"))) names.add(String.valueOf(alias));
            for (String n : names) if (!key.isEmpty() && key.equals(norm(n))) team = (Map<String, Object>) t;
        }
        if (team == null) return error(404, "TEAM_NOT_FOUND", "Time não encontrado.");
        List<Map<String, Object>> upcoming = new ArrayList<>(), recent = new ArrayList<>();
        Map<String, Object> current = null;
        for (Map<String, Object> m : allMatches()) {
            if (!str(team, "name").equals(str(m, "home")) && !str(team, "name").equals(str(m, "away"))) continue;
            String state = str(m, "state");
            if (state.equals("in")) current = m;
            else if (state.equals("pre")) upcoming.add(m);
            else recent.add(m);
        }
        upcoming.sort(Comparator.comparingLong(m -> num(m, "timestamp", 0)));
        recent.sort(Comparator.comparingLong(m -> -num(m, "timestamp", 0)));
        // The current match is the live one, or else the team's next match of today.
        if (current == null && !upcoming.isEmpty() && Boolean.TRUE.equals(upcoming.get(0).get("isToday"))) current = upcoming.get(0);
        return ok(r, map("team", team, "date", LocalDate.now(SPORTS_ZONE).toString(), "currentMatch", current,
                "nextMatch", upcoming.isEmpty() ? null : upcoming.get(0), "upcomingMatches", upcoming, "recentMatches", recent));
    }

    /**
     * The matches of sports.json with their time worked out: "startsInMinutes" (from now) or "offset" (days from
     * today) plus "time". State is pre before kick-off, in for 115 minutes, then post. "_day" is the day offset.
     */
    static List<Map<String, Object>> allMatches() throws IOException {
        Map<String, Object> sports = sports();
        Map<String, String> logos = new LinkedHashMap<>();
        for (Object t : list(sports.get("teams"))) logos.put(str(t, "name"), str(t, "logo"));
        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now(SPORTS_ZONE);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(sports.get("matches"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            ZonedDateTime start = m.containsKey("startsInMinutes")
                    ? Instant.ofEpochMilli(now + num(m, "startsInMinutes", 0) * 60_000L).atZone(SPORTS_ZONE).truncatedTo(ChronoUnit.MINUTES)
                    : ZonedDateTime.of(today.plusDays(num(m, "offset", 0)), LocalTime.parse(str(m, "time")), SPORTS_ZONE);
            long ts = start.toInstant().toEpochMilli();
            int day = (int) ChronoUnit.DAYS.between(today, start.toLocalDate());
            String state = now < ts ? "pre" : now < ts + 115 * 60_000L ? "in" : "post";
            String time = start.toLocalTime().toString();
            String label = day == 0 ? "Hoje" : day == 1 ? "Amanhã" : day == -1 ? "Ontem"
                    : String.format("%02d/%02d", start.getDayOfMonth(), start.getMonthValue());
            List<Object> channels = list(m.get("channels"));
            Map<String, Object> match = map("id", str(m, "id"), "cat", str(m, "cat"), "lg", str(m, "lg"), "home", str(m, "home"),
                    "away", str(m, "away"), "homeLogo", logos.getOrDefault(str(m, "home"), ""), "awayLogo", logos.getOrDefault(str(m, "away"), ""),
                    "score", state.equals("pre") ? "" : str(m, "score"), "state", state, "upcoming", state.equals("pre"),
                    "isToday", day == 0, "isLive", state.equals("in"), "date", start.toLocalDate().toString(), "dateLabel", label,
                    "statusText", state.equals("in") ? "Ao vivo" : state.equals("post") ? "Encerrado" : label + " · " + time,
                    "time", time, "timestamp", ts, "tv", String.join(", ", channels.stream().map(String::valueOf).toArray(String[]::new)),
                    "channels", channels);
            match.put("_day", day);
            out.add(match);
        }
        return out;
    }

    // ---------------------------------------------------------------- subtitles

    /** GET nimbus.example/v1/nimbus/subtitles?title=X[&s=N][&e=N] */
    static Reply subtitleSearch(Req r) throws IOException {
        String title = norm(r.q("title"));
        if (title.isEmpty()) return error(400, "INVALID_REQUEST", "Informe o título.");
        List<Object> out = new ArrayList<>();
        for (Object o : list(((Map<String, Object>) data("subtitles.json")).get("subtitles"))) {
            Map<String, Object> s = (Map<String, Object>) o;
            if (!norm(str(s, "title")).contains(title)) continue;
            if (!r.q("s").isEmpty() && !r.q("s").equals(str(s, "season"))) continue;
            if (!r.q("e").isEmpty() && !r.q("e").equals(str(s, "episode"))) continue;
            out.add(map("id", str(s, "id"), "lang", str(s, "lang"), "langLabel", str(s, "langLabel"), "label", str(s, "label"),
                    "release", str(s, "release"), "downloads", num(s, "downloads", 0),
                    "url", "https://backend.example/v1/media/subtitle-file?id=" + URLEncoder.encode(str(s, "id"), StandardCharsets.UTF_8)));
        }
        return ok(r, map("subtitles", out));
    }

    /** GET backend.example/v1/media/subtitle-file?id=X[&format=vtt]: the file as stored, or turned into WebVTT. */
    static Reply subtitleFile(Req r) throws IOException {
        for (Object s : list(((Map<String, Object>) data("subtitles.json")).get("subtitles"))) {
            if (!str(s, "id").equals(r.q("id"))) continue;
            String file = str(s, "file");
            String text = new String(Files.readAllBytes(DATA.resolve("subtitles").resolve(file)), StandardCharsets.UTF_8);
            boolean vtt = file.endsWith(".vtt");
            if ("vtt".equals(r.q("format")) && !vtt) {
                // SRT to WebVTT: header, cue numbers may stay, the decimal comma of the timings becomes a dot.
                text = "WEBVTT\n\n" + text.replace("\r\n", "\n").replaceAll("(\\d\\d:\\d\\d:\\d\\d),(\\d\\d\\d)", "$1.$2");
                vtt = true;
            } else if (!r.q("format").isEmpty() && !"vtt".equals(r.q("format")) && !"srt".equals(r.q("format"))) {
                return error(400, "INVALID_FORMAT", "Formato de legenda inválido.");
            }
            return text(200, (vtt ? "text/vtt" : "application/x-subrip") + "; charset=utf-8", text);
        }
        return error(404, "NOT_FOUND", "Legenda não encontrada.");
    }

    // ---------------------------------------------------------------- TMDB

    /** GET api.themoviedb.org/3/trending/{all|movie|tv}/{day|week}?api_key=K */
    static Reply trending(Req r) throws IOException {
        Map<String, Object> tmdb = (Map<String, Object>) data("tmdb.json");
        // TMDB also accepts a read access token in an Authorization Bearer header. This server
        // reads only the api_key query parameter, so a request that sends just the Bearer header
        // gets the status_code 7 reply.
        if (!list(tmdb.get("apiKeys")).contains(r.q("api_key")))
            return json(401, map("status_code", 7, "status_message", "Invalid API key: You must be granted a valid key.", "success", false), r.base);
        String type = r.seg.get(3);
        List<Object> results = new ArrayList<>();
        for (Object row : list(tmdb.get("trending"))) if (type.equals("all") || type.equals(str(row, "media_type"))) results.add(row);
        // The day and week windows return the same rows, because only the media type filters them.
        // Page and language parameters are ignored, and the reply always reports a single page.
        // TMDB instead gives a different list for each window and splits its results into pages.
        return ok(r, map("page", 1, "results", results, "total_pages", 1, "total_results", results.size()));
    }

    // ---------------------------------------------------------------- Xtream panel

    static Map<String, Object> panel() throws IOException { return (Map<String, Object>) data("panel.json"); }

    static Map<String, Object> panelUser(String user, String pass) throws IOException {
        for (Object u : list(panel().get("users")))
            if (str(u, "username").equals(user) && str(u, "password").equals(pass) && !user.isEmpty()) return (Map<String, Object>) u;
        return null;
    }

    /** Why an account may not load the catalog or play: null when it may. */
    static Reply refused(Map<String, Object> user) {
        long exp = num(user, "exp_date", 0);
        if (exp > 0 && exp * 1000L < System.currentTimeMillis() || "Expired".equalsIgnoreCase(str(user, "status")))
            return error(403, "ACCOUNT_EXPIRED", "Sua conta expirou.");
        if (!"Active".equalsIgnoreCase(str(user, "status"))) return error(403, "ACCOUNT_DISABLED", "Conta desativada no provedor.");
        return null;
    }

    static Map<String, Object> find(String listName, String idKey, String id) throws IOException {
        for (Object o : list(panel().get(listName))) if (str(o, idKey).equals(id)) return (Map<String, Object>) o;
        return null;
    }

    static Reply playerApi(Req r) throws IOException {
        Map<String, Object> user = panelUser(r.q("username"), r.q("password"));
        String action = r.q("action");
        if (action.isEmpty()) {
            // The account check: a wrong login gets auth 0, as Xtream panels answer.
            if (user == null) return ok(r, map("user_info", map("auth", 0)));
            Object exp = user.get("exp_date");
            Map<String, Object> info = map("username", r.q("username"), "password", r.q("password"), "message", str(panel(), "message"),
                    "auth", 1, "status", str(user, "status"), "exp_date", exp == null ? null : String.valueOf(exp),
                    "is_trial", "0", "active_cons", String.valueOf(num(user, "active_cons", 0)), "created_at", "1700000000",
                    "max_connections", String.valueOf(num(user, "max_connections", 1)), "allowed_output_formats", Arrays.asList("m3u8", "ts"));
            long now = System.currentTimeMillis();
            String host = r.base.substring(7);
            Map<String, Object> server = map("url", host.replaceAll(":\\d+$", ""), "port", host.replaceAll("^.*:", ""), "https_port", "",
                    "server_protocol", "http", "rtmp_port", "", "timezone", "UTC", "timestamp_now", now / 1000, "time_now", EPG_TIME.format(Instant.ofEpochMilli(now)));
            return ok(r, map("user_info", info, "server_info", server));
        }
        if (user == null) return json(401, map("user_info", map("auth", 0)), r.base);
        Reply refused = refused(user);
        if (refused != null) return refused;
        Map<String, Object> p = panel();
        String category = r.q("category_id");
        switch (action) {
            case "get_live_categories": return ok(r, p.get("live_categories"));
            case "get_vod_categories": return ok(r, p.get("vod_categories"));
            case "get_series_categories": return ok(r, p.get("series_categories"));
            case "get_live_streams": case "get_vod_streams": case "get_series": {
                String listName = action.equals("get_live_streams") ? "live_streams" : action.equals("get_vod_streams") ? "vod_streams" : "series";
                List<Object> out = new ArrayList<>();
                for (Object o : list(p.get(listName))) {
                    if (!category.isEmpty() && !category.equals(str(o, "category_id"))) continue;
                    Map<String, Object> row = new LinkedHashMap<>((Map<String, Object>) o);
                    row.remove("info");
                    row.remove("episodes");
                    out.add(row);
                }
                return ok(r, out);
            }
            case "get_vod_info": {
                Map<String, Object> vod = find("vod_streams", "stream_id", r.q("vod_id"));
                if (vod == null) return error(404, "NOT_FOUND", "Filme não encontrado.");
                return ok(r, map("info", vod.get("info"), "movie_data", map("stream_id", vod.get("stream_id"), "name", vod.get("name"),
                        "added", vod.get("added"), "category_id", vod.get("category_id"), "container_extension", vod.get("container_extension"))));
            }
            case "get_series_info": {
                Map<String, Object> series = find("series", "series_id", r.q("series_id"));
                if (series == null) return error(404, "NOT_FOUND", "Série não encontrada.");
                Map<String, Object> episodes = (Map<String, Object>) series.get("episodes");
                List<Object> seasons = new ArrayList<>();
                for (String season : episodes.keySet())
                    seasons.add(map("season_number", Integer.parseInt(season), "name", "Temporada " + season, "episode_count", list(episodes.get(season)).size()));
                Map<String, Object> info = new LinkedHashMap<>(series);
                info.remove("episodes");
                return ok(r, map("seasons", seasons, "info", info, "episodes", episodes));
            }
            case "get_short_epg": case "get_simple_data_table": {
                Map<String, Object> channel = find("live_streams", "stream_id", r.q("stream_id"));
                List<Map<String, Object>> listings = channel == null ? new ArrayList<>() : epg(channel, System.currentTimeMillis());
                if (action.equals("get_short_epg")) {
                    int limit = r.q("limit").matches("\\d+") ? Integer.parseInt(r.q("limit")) : 4;
                    listings.removeIf(l -> num(l, "stop_timestamp", 0) * 1000L <= System.currentTimeMillis());
                    if (listings.size() > limit) listings = listings.subList(0, limit);
                }
                return ok(r, map("epg_listings", listings));
            }
            default:
                return error(400, "UNKNOWN_ACTION", "Ação desconhecida.");
        }
    }

    /**
     * A channel's programme guide: its programmes of panel.json "epg" repeated back to back from midnight (UTC)
     * tv_archive_duration days ago (at least one) to midnight after tomorrow. Titles and descriptions are base64,
     * as Xtream panels send them; has_archive is "1" for ended programmes inside the archive window.
     */
    static List<Map<String, Object>> epg(Map<String, Object> channel, long now) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Object> programmes = list(((Map<String, Object>) panel().get("epg")).get(str(channel, "stream_id")));
        if (programmes.isEmpty()) return out;
        boolean archive = num(channel, "tv_archive", 0) == 1;
        long archiveDays = Math.max(1, num(channel, "tv_archive_duration", 1));
        long t = (now / DAY - archiveDays) * DAY, end = (now / DAY + 2) * DAY;
        Base64.Encoder b64 = Base64.getEncoder();
        for (int i = 0; t < end; i++) {
            Map<String, Object> p = (Map<String, Object>) programmes.get(i % programmes.size());
            long stop = t + Math.max(1, num(p, "minutes", 30)) * 60_000L;
            out.add(map("id", str(channel, "stream_id") + "_" + t / 1000, "epg_id", str(channel, "epg_channel_id"),
                    "title", b64.encodeToString(str(p, "title").getBytes(StandardCharsets.UTF_8)), "lang", "pt",
                    "start", EPG_TIME.format(Instant.ofEpochMilli(t)), "end", EPG_TIME.format(Instant.ofEpochMilli(stop)),
                    "description", b64.encodeToString(str(p, "description").getBytes(StandardCharsets.UTF_8)),
                    "channel_id", str(channel, "epg_channel_id"), "start_timestamp", String.valueOf(t / 1000), "stop_timestamp", String.valueOf(stop / 1000),
                    "now_playing", t <= now && now < stop ? "1" : "0",
                    "has_archive", archive && stop <= now && t >= now - archiveDays * DAY ? "1" : "0"));
            t = stop;
        }
        return out;
    }

    /** GET /get.php?username=&password=&type=m3u_plus&output=ts|m3u8: the live channels and films as M3U. */
    static Reply getPhp(Req r) throws IOException {
        Map<String, Object> user = panelUser(r.q("username"), r.q("password"));
        if (user == null) return text(401, "text/plain; charset=utf-8", "Usuário ou senha incorretos.");
        Reply refused = refused(user);
        if (refused != null) return refused;
        if (!r.q("type").isEmpty() && !r.q("type").equals("m3u_plus") && !r.q("type").equals("m3u")) return error(400, "INVALID_TYPE", "Tipo de lista inválido.");
        String liveExt = r.q("output").equals("m3u8") || r.q("output").equals("hls") ? "m3u8" : "ts";
        boolean plus = !r.q("type").equals("m3u");
        String creds = segment(r.q("username")) + "/" + segment(r.q("password")) + "/";
        Map<String, Object> p = panel();
        Map<String, String> groups = new LinkedHashMap<>();
        for (Object c : list(p.get("live_categories"))) groups.put("live" + str(c, "category_id"), str(c, "category_name"));
        for (Object c : list(p.get("vod_categories"))) groups.put("movie" + str(c, "category_id"), str(c, "category_name"));
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String kind : new String[] {"live", "movie"}) {
            for (Object o : list(p.get(kind.equals("live") ? "live_streams" : "vod_streams"))) {
                String name = str(o, "name"), id = str(o, "stream_id");
                if (plus) m3u.append("#EXTINF:-1 tvg-id=\"").append(str(o, "epg_channel_id")).append("\" tvg-name=\"").append(name)
                        .append("\" tvg-logo=\"").append(str(o, "stream_icon").replace("{base}", r.base)).append("\" group-title=\"")
                        .append(groups.getOrDefault(kind + str(o, "category_id"), "")).append("\",").append(name).append('\n');
                else m3u.append("#EXTINF:-1,").append(name).append('\n');
                m3u.append(r.base).append('/').append(kind).append('/').append(creds).append(id).append('.')
                        .append(kind.equals("live") ? liveExt : str(o, "container_extension")).append('\n');
            }
        }
        return text(200, "audio/x-mpegurl; charset=utf-8", m3u.toString());
    }

    /** GET /lists/NAME.m3u: a plain M3U list from stubs/data/lists, for the m3u login. */
    static Reply m3uList(Req r) throws IOException {
        if (r.seg.size() != 2 || !r.seg.get(1).matches("[A-Za-z0-9_-]+\\.m3u8?")) return notFound();
        Path file = DATA.resolve("lists").resolve(r.seg.get(1));
        if (!Files.isRegularFile(file)) return notFound();
        return text(200, "audio/x-mpegurl; charset=utf-8", Files.readString(file).replace("{base}", r.base));
    }

    /**
     * /live/U/P/ID.m3u8 (live HLS playlist), /live/U/P/ID/SEQ.ts (its segments), /live/U/P/ID.ts,
     * /movie/U/P/ID.EXT and /series/U/P/EPISODE.EXT (MPEG-TS clips, whatever the extension, or for container m3u8
     * an HLS VOD list, with its segments at /series/U/P/EPISODE/SEQ.ts).
     */
    static Reply panelStream(Req r) throws IOException {
        if (r.seg.size() < 4 || r.seg.size() > 5) return notFound();
        String kind = r.seg.get(0);
        Map<String, Object> user = panelUser(r.seg.get(1), r.seg.get(2));
        if (user == null) return text(401, "text/plain; charset=utf-8", "Usuário ou senha incorretos.");
        Reply refused = refused(user);
        if (refused != null) return refused;
        if (num(user, "max_connections", 1) > 0 && num(user, "active_cons", 0) >= num(user, "max_connections", 1))
            return error(403, "MAX_CONNECTIONS", "Limite de telas simultâneas atingido.");
        String file = r.seg.get(3);
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot), ext = dot < 0 ? "" : file.substring(dot + 1);
        if (kind.equals("live")) {
            if (find("live_streams", "stream_id", id) == null) return notFound();
            if (r.seg.size() == 5) return hlsSegment(r.seg.get(4));
            if (ext.equals("m3u8")) return livePlaylist(id + "/");
            // An Xtream panel sends /live/U/P/ID.ts as a continuous stream. Here it is the finite
            // 10-second clip, so a player reaches the end of the stream after ten seconds.
            return ext.equals("ts") ? clip() : notFound();
        }
        Map<String, Object> item = kind.equals("movie") ? find("vod_streams", "stream_id", id) : episode(id);
        if (item == null) return notFound();
        // An item in container m3u8 is an HLS VOD list as long as its info.duration_secs, segments under ID/.
        if (str(item, "container_extension").equals("m3u8") && ext.equals(r.seg.size() == 5 ? "" : "m3u8"))
            return r.seg.size() == 5 ? hlsSegment(r.seg.get(4)) : vodPlaylist(id + "/", num(item.get("info"), "duration_secs", 0));
        return r.seg.size() == 4 && ext.equals(str(item, "container_extension")) ? clip() : notFound();
    }

    static Map<String, Object> episode(String id) throws IOException {
        for (Object s : list(panel().get("series")))
            for (Object season : ((Map<String, Object>) ((Map<String, Object>) s).get("episodes")).values())
                for (Object e : list(season)) if (str(e, "id").equals(id)) return (Map<String, Object>) e;
        return null;
    }

    /** /timeshift/U/P/MINUTES/YYYY-MM-DD:HH-MM/ID.ts: a recorded programme of a channel with archive. */
    static Reply timeshift(Req r) throws IOException {
        if (r.seg.size() != 6) return notFound();
        Map<String, Object> user = panelUser(r.seg.get(1), r.seg.get(2));
        if (user == null) return text(401, "text/plain; charset=utf-8", "Usuário ou senha incorretos.");
        Reply refused = refused(user);
        if (refused != null) return refused;
        String file = r.seg.get(5);
        Map<String, Object> channel = file.endsWith(".ts") ? find("live_streams", "stream_id", file.substring(0, file.length() - 3)) : null;
        if (channel == null || num(channel, "tv_archive", 0) != 1 || !r.seg.get(3).matches("\\d{1,5}")) return notFound();
        int minutes = Integer.parseInt(r.seg.get(3));
        long start;
        try {
            start = ZonedDateTime.of(LocalDate.parse(r.seg.get(4).substring(0, 10)), LocalTime.parse(r.seg.get(4).substring(11).replace('-', ':')),
                    ZoneOffset.UTC).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return error(400, "INVALID_START", "Horário inválido.");
        }
        long now = System.currentTimeMillis();
        if (minutes < 1 || minutes > 10080 || start >= now || start < now - Math.max(1, num(channel, "tv_archive_duration", 1)) * DAY)
            return error(404, "CATCHUP_EXPIRED", "Este programa não está mais disponível no arquivo.");
        // An Xtream catch-up URL returns the recorded stretch of the programme, as long as the
        // minutes value asks. Here that value is only range-checked (1 to 10080), and every valid
        // request gets the same 10-second silent clip.
        return clip();
    }

    /** /service.example/media/hls/N/index.m3u8 (+ N/SEQ.ts), /media/N.ts and /media/N.mp4: the demo streams. */
    static Reply demoMedia(Req r) throws IOException {
        int slots = (int) num(backend(), "demoMediaSlots", 0);
        List<String> s = r.seg.subList(2, r.seg.size());
        if (s.size() == 3 && s.get(0).equals("hls") && s.get(1).matches("\\d+") && Integer.parseInt(s.get(1)) >= 1 && Integer.parseInt(s.get(1)) <= slots)
            return s.get(2).equals("index.m3u8") ? livePlaylist("") : hlsSegment(s.get(2));
        if (s.size() == 1 && s.get(0).matches("\\d+\\.(ts|mp4)")) {
            int slot = Integer.parseInt(s.get(0).replaceAll("\\D.*", ""));
            if (slot >= 1 && slot <= slots) return clip();
        }
        return notFound();
    }

    // ---------------------------------------------------------------- media made here

    /** A live HLS media playlist: the last WINDOW segments, numbered by wall-clock time. */
    static Reply livePlaylist(String prefix) {
        return mediaPlaylist(prefix, System.currentTimeMillis() / SEGMENT_MS - WINDOW, WINDOW, false);
    }

    /** An HLS VOD media playlist of the segments 0, 1, ... that last the given seconds, then #EXT-X-ENDLIST. */
    static Reply vodPlaylist(String prefix, long seconds) {
        return mediaPlaylist(prefix, 0, (seconds * 1000 + SEGMENT_MS - 1) / SEGMENT_MS, true);
    }

    static Reply mediaPlaylist(String prefix, long first, long count, boolean vod) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n")
                .append(vod ? "#EXT-X-PLAYLIST-TYPE:VOD\n" : "").append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (long seq = first; seq < first + count; seq++)
            m3u8.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n", SEGMENT_MS / 1000.0)).append(prefix).append(seq).append(".ts\n");
        return text(200, "application/vnd.apple.mpegurl", m3u8.append(vod ? "#EXT-X-ENDLIST\n" : "").toString());
    }

    static Reply hlsSegment(String name) {
        if (!name.matches("\\d{1,12}\\.ts")) return notFound();
        long seq = Long.parseLong(name.substring(0, name.length() - 3));
        return new Reply(200, "video/mp2t", mpegTs(seq * SEGMENT_FRAMES * 1024L * 90_000L / RATE, SEGMENT_FRAMES));
    }

    static Reply clip() { return new Reply(200, "video/mp2t", mpegTs(0, CLIP_SECONDS * RATE / 1024)); }

    /**
     * An MPEG transport stream: PAT, PMT, then one PES per ADTS frame of AAC-LC mono at 48 kHz (PID 0x100, which
     * also carries the PCR). The frame payload is a fixed 4-byte block: nothing here is meant to sound.
     */
    static byte[] mpegTs(long firstPts, int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] cc = new int[3];
        // PAT: program 1 -> PMT on PID 0x1000.
        tsPackets(out, 0, psi(new byte[] {0x00, (byte) 0xB0, 13, 0, 1, (byte) 0xC1, 0, 0, 0, 1, (byte) 0xF0, 0x00}), -1, cc, 0, true);
        // PMT: PCR on PID 0x100; one stream, type 0x0F (ADTS AAC), on PID 0x100.
        tsPackets(out, 0x1000, psi(new byte[] {0x02, (byte) 0xB0, 18, 0, 1, (byte) 0xC1, 0, 0, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00,
                0x0F, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00}), -1, cc, 1, true);
        byte[] payload = {0x01, 0x40, 0x20, 0x07};
        int length = 7 + payload.length;
        byte[] adts = {(byte) 0xFF, (byte) 0xF1, (byte) (1 << 6 | 3 << 2), (byte) (1 << 6 | length >> 11), (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC};
        for (int i = 0; i < frames; i++) {
            long pts = (firstPts + i * 1024L * 90_000L / RATE) & 0x1FFFFFFFFL;
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            int pesLength = 3 + 5 + length;
            pes.writeBytes(new byte[] {0, 0, 1, (byte) 0xC0, (byte) (pesLength >> 8), (byte) pesLength, (byte) 0x80, (byte) 0x80, 5,
                    (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) ((pts >> 14) & 0xFE | 1), (byte) (pts >> 7), (byte) (pts << 1 | 1)});
            pes.writeBytes(adts);
            pes.writeBytes(payload);
            tsPackets(out, 0x100, pes.toByteArray(), pts, cc, 2, false);
        }
        return out.toByteArray();
    }

    /** A PSI section with pointer field and CRC-32/MPEG-2. */
    static byte[] psi(byte[] section) {
        int crc = 0xFFFFFFFF;
        for (byte b : section) {
            crc ^= (b & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        byte[] out = new byte[section.length + 5];
        System.arraycopy(section, 0, out, 1, section.length);
        for (int k = 0; k < 4; k++) out[section.length + 1 + k] = (byte) (crc >>> (24 - 8 * k));
        return out;
    }

    /**
     * Splits one payload of a PID into 188-byte packets. The first gets the PCR (pcr >= 0); a PES's last packet is
     * filled up by adaptation-field stuffing, a PSI section's by 0xFF after the section.
     */
    static void tsPackets(ByteArrayOutputStream out, int pid, byte[] data, long pcr, int[] cc, int slot, boolean psi) {
        for (int pos = 0; pos == 0 || pos < data.length; ) {
            boolean withPcr = pos == 0 && pcr >= 0;
            int take = Math.min(psi ? 184 : 184 - (withPcr ? 8 : 0), data.length - pos);
            int adaptation = psi ? 0 : 184 - take; // adaptation field bytes, its length byte included
            byte[] packet = new byte[188];
            Arrays.fill(packet, (byte) 0xFF);
            packet[0] = 0x47;
            packet[1] = (byte) ((pos == 0 ? 0x40 : 0) | pid >> 8);
            packet[2] = (byte) pid;
            packet[3] = (byte) ((adaptation > 0 ? 0x30 : 0x10) | cc[slot]++ & 0x0F);
            if (adaptation > 0) packet[4] = (byte) (adaptation - 1);
            if (adaptation > 1) packet[5] = (byte) (withPcr ? 0x10 : 0x00);
            if (withPcr) {
                byte[] field = {(byte) (pcr >> 25), (byte) (pcr >> 17), (byte) (pcr >> 9), (byte) (pcr >> 1), (byte) ((pcr & 1) << 7 | 0x7E), 0};
                System.arraycopy(field, 0, packet, 6, 6);
            }
            System.arraycopy(data, pos, packet, 4 + adaptation, take);
            out.writeBytes(packet);
            pos += take;
        }
    }

    /** A solid-colour placeholder picked from the name. */
    static int placeholder(String name) {
        int h = name.hashCode();
        return 0x303030 + (((h >> 16) & 0xFF) * 0xA0 / 0xFF << 16) + (((h >> 8) & 0xFF) * 0xA0 / 0xFF << 8) + ((h & 0xFF) * 0xA0 / 0xFF);
    }

    static Reply png(int rgb) {
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, rgb);
        return new Reply(200, "image/png", pngBytes(64, 64, pixels));
    }

    static byte[] pngBytes(int w, int h, int[] rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                int c = rgb[y * w + x];
                raw[i++] = (byte) (c >> 16); raw[i++] = (byte) (c >> 8); raw[i++] = (byte) c;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        pngChunk(png, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        pngChunk(png, "IDAT", z.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int n = data.length;
        long c = crc.getValue();
        out.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    // ---------------------------------------------------------------- DNS over HTTPS

    /** RFC 8484 POST application/dns-message: A records from dns.zone, NXDOMAIN for names it does not hold. */
    static Reply doh(Req r) throws IOException {
        // RFC 8484 also defines GET, with the query base64url-encoded in a "dns" parameter, and
        // the public resolvers answer it. Here only POST is handled, and GET gets a 405 JSON
        // error.
        if (!"POST".equals(r.method)) return notAllowed();
        String type = r.header("Content-Type");
        if (type == null || !type.split(";")[0].trim().equalsIgnoreCase("application/dns-message"))
            return text(415, "text/plain", "application/dns-message expected");
        byte[] q = r.body;
        if (q.length < 12 || (q[2] & 0x80) != 0 || ((q[4] & 0xFF) << 8 | q[5] & 0xFF) != 1) return text(400, "text/plain", "bad query");
        StringBuilder name = new StringBuilder();
        int p = 12;
        while (p < q.length && q[p] != 0) {
            int len = q[p] & 0xFF;
            if (len > 63 || p + 1 + len >= q.length) return text(400, "text/plain", "bad name");
            if (name.length() > 0) name.append('.');
            name.append(new String(q, p + 1, len, StandardCharsets.US_ASCII));
            p += 1 + len;
        }
        if (p + 5 > q.length) return text(400, "text/plain", "bad question");
        int end = p + 5, qtype = (q[p + 1] & 0xFF) << 8 | q[p + 2] & 0xFF, qclass = (q[p + 3] & 0xFF) << 8 | q[p + 4] & 0xFF;
        List<long[]> records = zone().get(name.toString().toLowerCase());
        // The public resolvers look up any name and answer AAAA and other types. Here only names
        // in dns.zone resolve: any other name gets NXDOMAIN (rcode 3). A zoned name asked for a
        // type other than A or ANY gets NOERROR with no answers.
        List<long[]> answers = records != null && qclass == 1 && (qtype == 1 || qtype == 255) ? records : new ArrayList<>();
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        // The header always reports one question and zero authority and additional records. The
        // query's remaining sections are not copied, so an EDNS OPT record in the query is never
        // answered with one, as the public resolvers would do.
        a.writeBytes(new byte[] {q[0], q[1], (byte) (0x80 | q[2] & 0x79), (byte) (0x80 | (records == null ? 3 : 0)), 0, 1,
                0, (byte) answers.size(), 0, 0, 0, 0});
        a.write(q, 12, end - 12);
        for (long[] rec : answers) {
            long ttl = rec[0], ip = rec[1];
            a.writeBytes(new byte[] {(byte) 0xC0, 12, 0, 1, 0, 1, (byte) (ttl >> 24), (byte) (ttl >> 16), (byte) (ttl >> 8), (byte) ttl, 0, 4,
                    (byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip});
        }
        return new Reply(200, "application/dns-message", a.toByteArray());
    }

    /** dns.zone: "name [ttl] [IN] A a.b.c.d" lines; ';' starts a comment. name -> [ttl, address]. */
    static Map<String, List<long[]>> zone() throws IOException {
        Map<String, List<long[]>> zone = new LinkedHashMap<>();
        for (String line : Files.readAllLines(DATA.resolve("dns.zone"))) {
            String[] f = line.replaceAll(";.*", "").trim().split("\\s+");
            if (f.length < 3 || !f[f.length - 2].equalsIgnoreCase("A")) continue;
            long ttl = f.length > 3 && f[1].matches("\\d+") ? Long.parseLong(f[1]) : 300;
            long ip = 0;
            for (String octet : f[f.length - 1].split("\\.")) ip = ip << 8 | Integer.parseInt(octet);
            zone.computeIfAbsent(f[0].toLowerCase().replaceAll("\\.$", ""), k -> new ArrayList<>()).add(new long[] {ttl, ip});
        }
        return zone;
    }

    // ---------------------------------------------------------------- small helpers

    static Object data(String file) throws IOException { return Json.parse(Files.readString(DATA.resolve(file))); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static String str(Object o, String key) {
        Object v = o instanceof Map ? ((Map<String, Object>) o).get(key) : null;
        return v == null ? "" : String.valueOf(v).trim();
    }

    static long num(Object o, String key, long fallback) {
        try { return Long.parseLong(str(o, key).replaceAll("\\.0+$", "")); } catch (NumberFormatException e) { return fallback; }
    }

    static boolean bool(Object o, String key) { return "true".equals(str(o, key)); }

    static boolean isHttp(String url) { String u = url.toLowerCase(); return u.startsWith("http://") || u.startsWith("https://"); }

    /** Lower case, no accents, single spaces: how titles and team names are compared. */
    static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().replaceAll("\\s+", " ").trim();
    }

    /** A path segment as the app writes it (ApiClient.urlEncode). */
    static String segment(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    static byte[] sha256(String s) {
        try { return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A small JSON reader (to Map, List, String, Long, Double, Boolean, null) and writer. "{base}" in strings becomes the server's URL. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text.startsWith("\uFEFF") ? text.substring(1) : text);
            Object v = j.value();
            j.ws();
            if (j.i != j.s.length()) throw new IllegalArgumentException("JSON: trailing text at " + j.i);
            return v;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String key = string();
                    ws();
                    expect(':');
                    m.put(key, value());
                    ws();
                    if (s.charAt(i++) == '}') return m;
                    if (s.charAt(i - 1) != ',') throw new IllegalArgumentException("JSON: ',' expected at " + (i - 1));
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i++) == ']') return l;
                    if (s.charAt(i - 1) != ',') throw new IllegalArgumentException("JSON: ',' expected at " + (i - 1));
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"})
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: value expected at " + start);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (i - 1)); }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        static String write(Object v, String base) {
            StringBuilder sb = new StringBuilder();
            write(sb, v, base);
            return sb.toString();
        }

        static void write(StringBuilder sb, Object v, String base) {
            if (v == null) sb.append("null");
            else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    if (e.getKey().startsWith("_")) continue; // "_about" notes of the data files and "_day" stay here
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, e.getKey(), base);
                    sb.append(':');
                    write(sb, e.getValue(), base);
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<Object>) v).size(); k++) {
                    if (k > 0) sb.append(',');
                    write(sb, ((List<Object>) v).get(k), base);
                }
                sb.append(']');
            } else if (v instanceof String) {
                String text = ((String) v).replace("{base}", base);
                sb.append('"');
                for (char c : text.toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else sb.append(v);
        }
    }
}
