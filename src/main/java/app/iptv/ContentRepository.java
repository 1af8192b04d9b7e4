/*
 * Central data layer for an IPTV client. It handles login and session refresh against a remote
 * service, and checks the account directly with the user's panel. It loads and caches catalogs per
 * mode and series, match and programme lists. It records favourites and watch positions and builds
 * playable stream and catch-up URLs. Shared mutable state lives on the instance (session,
 * demoMode, generation and the cache maps); catalog access synchronizes on the instance, and
 * fetchCategoryIndex only publishes into catalogCache when the generation and session it started
 * with are still current. Session changes go through performLogin, applySession or logout, and
 * each of these persists the session and may call invalidateCaches.
 */
package app.iptv;

import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.media.DelegatingRunnable;
import app.proxy.CallbackRunner;
import app.matches.MatchCallback;
import app.ui2.FocusLayoutListener;
import shop.narutoonline.red.android.MainActivityEventListener;

/** Repositório de conteúdo: login, sessões, cache e montagem dos streams. */
public final class ContentRepository {

    /**
     * Captures the numeric id at the end of a URL path, with an optional extension, for example
     * "/live/u/p/123.ts" yields "123" and "/movie/u/p/45" yields "45".
     */
    public static final Pattern STREAM_ID_PATTERN = Pattern.compile("/(\\d+)(?:\\.[a-z0-9]+)?$", Pattern.CASE_INSENSITIVE);
    /**
     * Reads the quoted group-title attribute of an M3U entry line; an empty value still matches
     * and gives "".
     */
    public static final Pattern GROUP_TITLE_PATTERN = Pattern.compile("group-title=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    public static final Pattern TVG_NAME_PATTERN = Pattern.compile("tvg-name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    public static final Pattern TVG_LOGO_PATTERN = Pattern.compile("tvg-logo=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a known video file extension at the end of a URL or just before its query string,
     * for example "film.MKV?token=1" matches because the pattern ignores case.
     */
    public static final Pattern VIDEO_EXTENSION_PATTERN = Pattern.compile("\\.(mp4|mkv|avi|mov|m4v)(?:\\?|$)", Pattern.CASE_INSENSITIVE);

    /**
     * Preferences store that holds the session, saved accesses, player settings, watch progress
     * and metadata cache used throughout this class.
     */
    public final AppPrefs store;

    public final TeamStore channelStore;

    /**
     * Cached pool that creates threads on demand and reuses idle ones.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Catalog indexes keyed by mode ("live", "movie", "series"); reads and writes happen while
     * holding the instance lock, and invalidateCaches clears it.
     */
    public final HashMap catalogCache = new HashMap();
    public final HashMap detailCache = new HashMap();
    /**
     * Match lists keyed by the requested number of days, each stored with its fetch time and
     * reused for three minutes by loadMatches; access synchronizes on this map itself.
     */
    public final HashMap guideCache = new HashMap();
    /**
     * Team entries keyed by trimmed team id, reused for three minutes by loadTeam; access
     * synchronizes on this map itself.
     */
    public final HashMap seriesCache = new HashMap();
    /**
     * Catalog loads in progress, keyed "generation:mode", so concurrent fetchCatalog calls for the
     * same mode and generation share one FutureTask.
     */
    public final HashMap inFlight = new HashMap();
    /**
     * List served by loadCatalog without a request while cachedProgrammesAt is under thirty
     * minutes old; an empty list counts as no cache.
     */
    public List cachedProgrammes = Collections.emptyList();
    /**
     * Bumped by invalidateCaches; a catalog load that finishes after a bump sees a different value
     * and skips writing into catalogCache.
     */
    public int generation = 1;
    /**
     * When true, catalogs, programmes and stream URLs come from fixed local demo data instead of
     * the panel.
     */
    public boolean demoMode;
    /**
     * Current session; null means logged out, and its extra field carries the panel or playlist
     * configuration.
     */
    public MediaInfo2 session;
    /**
     * Volatile so a flag reset in invalidateCaches becomes visible to other threads without taking
     * the lock.
     */
    public volatile boolean catalogLoading;
    public long cachedProgrammesAt;
    public boolean refreshPending;
    public boolean initialLoad = true;

    /**
     * Restores the persisted session on creation, and turns demo mode on only when that session's
     * provider id equals the fixed demo id checked below.
     */
    public ContentRepository(ApiClient apiClient, AppPrefs appPrefs, MainActivityEventListener platformEventSink) {
        client = apiClient;
        store = appPrefs;
        channelStore = new TeamStore(appPrefs.context);
        platform = platformEventSink;
        session = store.loadSessionInfo();
        demoMode = session != null && "dal-red-demo".equals(session.providerId);
    }
    public final ApiClient client;
    public final MainActivityEventListener platform;

    /** Extrai o ano (quatro dígitos iniciais) da data de lançamento ou do ano informado. */
    public static String extractYear(String releaseDate, String fallbackYear) {
        // A release date shorter than four characters falls back to the year field; for example
        // ("2019-05-01", "") gives "2019", ("", "2020") gives "2020", and ("TBA 2020", "2020")
        // gives "" because the release date is long enough to be used but its first four
        // characters are not digits.
        String value = releaseDate;
        if (value == null || value.length() < 4) value = fallbackYear;
        if (value == null || value.length() < 4) return "";
        String year = value.substring(0, 4);
        return year.matches("\\d{4}") ? year : "";
    }


    /** Indica se o item é restrito pela sinalização da lista ou por texto adulto no nome ou categoria. */
    public static boolean isFlaggedOrAdult(CatalogItem item) {
        // A null item, or any of the four flags set, skips the text test and returns true; only a
        // fully unflagged item is checked by name and category text.
        if (item != null && !item.adult && !item.hidden && !item.locked && !item.flagged) {
            String name = item.name;
            // The category used for the text test is categoryName, or groupTitle when categoryName
            // is null or empty.
            String category = (item.categoryName != null && !item.categoryName.isEmpty()) ? item.categoryName : item.groupTitle;
            if (!ContentUtils.matchesAdultText(name, category)) return false;
        }
        return true;
    }

    /** Indica se o item é restrito pela sinalização, por texto adulto ou pelas categorias bloqueadas nas preferências. */
    public static boolean isRestricted(CatalogItem item, PlayerSettings settings) {
        // Unlike isFlaggedOrAdult, a null item returns false here.
        if (item == null) return false;
        // A flagged item is restricted outright; an unflagged one is restricted when its name or
        // category matches adult text, or when its category key is listed in the settings.
        if (!item.hidden && !item.locked && !item.adult && !item.flagged) {
            if (ContentUtils.matchesAdultText(item.name, item.categoryName)) return true;
            // Episodes are keyed under "series" so they share the category key of their parent
            // series.
            String key = "episode".equals(item.kind) ? "series" : item.kind;
            String id = ContentUtils.buildKey(item.providerId, key, item.categoryId);
            // Membership in either recentIds or favoriteIds marks the category as restricted here.
            if (!settings.recentIds.contains(id) && !settings.favoriteIds.contains(id)) return false;
        }
        return true;
    }

    /**
     * True once the position reaches 95% of the duration or is within the last five seconds,
     * whichever comes first; for 3600 s that is 3420 s, and for 60 s it is 55 s. A zero or
     * negative duration never counts as complete.
     */
    public static boolean isNearlyComplete(double position, double duration) {
        return duration > 0 && (position >= duration * 0.95 || position >= duration - 5);
    }

    /**
     * Treats null as the empty string, so null and "" compare equal; used to detect provider
     * configuration changes.
     */
    public static boolean equalsNullable(String left, String right) {
        String a = left == null ? "" : left;
        String b = right == null ? "" : right;
        return a.equals(b);
    }

    public static String trimTrailingSlash(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    public static boolean matchesCategoryFilter(CatalogItem item, String category) {
        // No filter (null or blank) accepts every item, including adult ones; once a filter is
        // set, adult items are always rejected.
        if (category == null || category.trim().isEmpty()) return true;
        if (item.adult) return false;
        String name = ContentUtils.normalize(item.name);
        // The filter is a pipe-separated list of alternatives, for example "news|sport" accepts a
        // name containing either normalized word; empty alternatives such as in "news||" are
        // ignored.
        String[] options = category.split("\\|");
        for (String option : options) {
            String needle = ContentUtils.normalize(option);
            if (!needle.isEmpty() && name.contains(needle)) return true;
        }
        return false;
    }

    /**
     * Builds a new display item from a catalog entry and a history entry; for an episode entry the
     * id becomes the episode id and parentId the series id, otherwise parentId is empty.
     */
    public static CatalogItem withWatchState(CatalogItem item, WatchEntry entry) {
        CatalogItem display = new CatalogItem();
        display.providerId = item.providerId;
        display.kind = "episode".equals(entry.kind) ? "episode" : item.kind;
        display.id = "episode".equals(entry.kind) ? entry.id : item.id;
        display.parentId = "episode".equals(entry.kind) ? item.id : "";
        display.name = item.name;
        display.imageUrl = item.imageUrl;
        display.categoryId = item.categoryId;
        display.categoryName = item.categoryName;
        display.containerExtension = item.containerExtension;
        display.directSource = item.directSource;
        display.locked = item.locked;
        display.flagged = item.flagged;
        // The saved position and duration from history are attached so the caller can show resume
        // progress.
        display.resumePosition = entry.positionSeconds;
        display.resumeDuration = entry.durationSeconds;
        return display;
    }

    public static void sortItems(String mode, List items) {
        // A null mode or "default" keeps the server order; any other mode is handed to
        // ItemComparator.
        if (mode == null || "default".equals(mode)) return;
        Collections.sort(items, new ItemComparator(1, mode));
    }

    /**
     * Streams a JSON array from a JsonReader into a JSONArray; numbers are stored as their text,
     * and JSON nulls are kept as JSONObject.NULL so element positions stay the same.
     */
    public static JSONArray readJsonArray(JsonReader reader, int depth) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            JsonToken token = reader.peek();
            if (token == JsonToken.NULL) {
                reader.nextNull();
                array.put(JSONObject.NULL);
            } else if (token == JsonToken.BOOLEAN) {
                array.put(reader.nextBoolean());
            } else if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                array.put(reader.nextString());
            } else if (token == JsonToken.BEGIN_OBJECT && depth < 4) {
                array.put(readJsonObject(reader, depth + 1));
            } else if (token == JsonToken.BEGIN_ARRAY && depth < 4) {
                array.put(readJsonArray(reader, depth + 1));
            } else {
                reader.skipValue();
            }
        }
        reader.endArray();
        return array;
    }

    /**
     * Same walk as readJsonArray but for an object; a JSON null value leaves the key absent
     * instead of storing a placeholder.
     */
    public static JSONObject readJsonObject(JsonReader reader, int depth) throws IOException, JSONException {
        JSONObject object = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            JsonToken token = reader.peek();
            if (token == JsonToken.NULL) {
                reader.nextNull();
            } else if (token == JsonToken.BOOLEAN) {
                object.put(name, reader.nextBoolean());
            } else if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                object.put(name, reader.nextString());
            } else if (token == JsonToken.BEGIN_OBJECT && depth < 4) {
                object.put(name, readJsonObject(reader, depth + 1));
            } else if (token == JsonToken.BEGIN_ARRAY && depth < 4) {
                object.put(name, readJsonArray(reader, depth + 1));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return object;
    }

    /** Carrega categorias e streams do painel, lendo a lista de streams diretamente da resposta HTTP. */
    public static CategoryIndex fetchCategoryIndex(int expectedGeneration, MediaInfo2 expectedSession, PanelConfig panel, ContentRepository owner, String mode) {
        try {
            // The mode picks the player_api actions: "live" and "movie" map to their own category
            // and stream actions, and any other mode is treated as series.
            String categoriesAction = "live".equals(mode) ? "get_live_categories" : "movie".equals(mode) ? "get_vod_categories" : "get_series_categories";
            String streamsAction = "live".equals(mode) ? "get_live_streams" : "movie".equals(mode) ? "get_vod_streams" : "get_series";
            // Base query carries URL-encoded credentials and ends with "action=" so each request
            // only appends its action name.
            String base = panel.url + "/player_api.php?username=" + ApiClient.urlEncode(panel.username) + "&password=" + ApiClient.urlEncode(panel.password) + "&action=";
            // Categories come back as one parsed JSON value with a ninety-second timeout.
            Object categoryValue = owner.client.fetchJson(base + categoriesAction, 90000);
            JSONArray categoryArray;
            if (categoryValue instanceof JSONArray) {
                categoryArray = (JSONArray) categoryValue;
            } else if (categoryValue instanceof JSONObject) {
                JSONObject map = (JSONObject) categoryValue;
                categoryArray = new JSONArray();
                for (Iterator iterator = map.keys(); iterator.hasNext(); ) {
                    Object value = map.opt((String) iterator.next());
                    if (value instanceof JSONObject) categoryArray.put(value);
                }
            } else {
                // A non-null value that is neither array nor object is rejected as invalid JSON
                // with status 502, while null or JSON null is accepted as an empty category list.
                if (categoryValue != null && categoryValue != JSONObject.NULL) throw new LoadException("INVALID_JSON", "Lista inválida do servidor.", 502);
                categoryArray = new JSONArray();
            }
            ArrayList categories = new ArrayList(categoryArray.length());
            HashMap names = new HashMap();
            HashMap declaredCounts = new HashMap();
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject json = categoryArray.optJSONObject(i);
                // Entries without a category_id are dropped; a missing name becomes "Geral" so
                // every kept category has a label.
                if (json == null) continue;
                String id = optTrimmed("category_id", json);
                String name = cleanTitle(optTrimmed("category_name", json));
                if (id.isEmpty()) continue;
                if (name.isEmpty()) name = "Geral";
                names.put(id, name);
                // The category adult flag comes from a text test on its cleaned name, and the
                // count starts at 0 until streams are parsed.
                categories.add(new MediaTrack(id, name, false, ContentUtils.matchesAdultText(name, null), 0));
            }
            // Items take the session provider id when a session was given, otherwise the panel id.
            String provider = expectedSession != null ? expectedSession.providerId : panel.id;
            ArrayList parsedItems = new ArrayList();
            ApiClient client = owner.client;
            String streamsUrl = base + streamsAction;
            // The parser fills parsedItems and declaredCounts while reading the stream list
            // directly from the HTTP body, so the full response is never held as one string.
            FocusLayoutListener parser = new FocusLayoutListener(owner, mode, provider, names, declaredCounts, parsedItems, 4);
            boolean loaded = false;
            // At most two attempts; the second runs only after a gateway status or a retryable
            // failure on the first.
            for (int attempt = 1; attempt <= 2; attempt++) {
                HttpURLConnection connection = null;
                boolean streamOpened = false;
                try {
                    connection = client.openConnection("GET", streamsUrl, null, null, 90000, 5);
                    int responseCode = connection.getResponseCode();
                    if (responseCode >= 200 && responseCode < 300) {
                        // The body is wrapped for gzip when the connection needs it, and
                        // try-with-resources closes it before the connection is disconnected.
                        try (InputStream stream = ApiClient.wrapGzipStream(connection, connection.getInputStream())) {
                            // Marks that body reading has begun, which stops later failures from
                            // being retried because the parser may already have added items.
                            streamOpened = true;
                            parser.parseCatalog(stream);
                        }
                        connection.disconnect();
                        loaded = true;
                        break;
                    }
                    // Precedence reads this as (status is not 502, 503 or 504) or (this is the
                    // second attempt), so only a gateway status on the first attempt falls through
                    // to the retry below.
                    if (responseCode != 502 && responseCode != 503 && responseCode != 504 || attempt >= 2) {
                        throw new LoadException("HTTP_" + responseCode, "Servidor temporariamente indisponível. Tente novamente.", responseCode);
                    }
                    // Waits 350 ms before the second attempt.
                    ApiClient.sleepQuietly(350L);
                    connection.disconnect();
                } catch (LoadException error) {
                    if (connection != null) connection.disconnect();
                    throw error;
                } catch (Exception error) {
                    // Só repete falhas ocorridas antes de começar a ler o corpo da resposta.
                    if (!streamOpened && attempt < 2 && ApiClient.isRetryable(error)) {
                        ApiClient.sleepQuietly(350L);
                        if (connection != null) connection.disconnect();
                        continue;
                    }
                    if (connection != null) connection.disconnect();
                    // Parse failures from the streaming reader are reported as invalid JSON with
                    // status 502; other errors go through ApiClient.toApiError.
                    if (error instanceof JSONException || error instanceof IllegalStateException) {
                        throw new LoadException("INVALID_JSON", "Resposta inválida do servidor.", 502);
                    }
                    throw ApiClient.toApiError(error);
                } catch (Throwable error) {
                    if (connection != null) connection.disconnect();
                    throw error;
                }
            }
            if (!loaded) throw new LoadException("NETWORK", "Falha de conexão. Verifique sua internet.", 0);
            HashMap usableCounts = new HashMap();
            // Counts, per categoryId, the parsed items that are locked or flagged.
            for (int i = 0; i < parsedItems.size(); i++) { CatalogItem item = (CatalogItem) parsedItems.get(i); if (item.locked || item.flagged) { Integer count = (Integer) usableCounts.get(item.categoryId); usableCounts.put(item.categoryId, (count == null ? 0 : count.intValue()) + 1); } }
            // Each category's position receives the declared count found under its title, and
            // selected is set when that count is positive and equals the locked-or-flagged count
            // under the same key.
            for (int i = 0; i < categories.size(); i++) { MediaTrack track = (MediaTrack) categories.get(i); Integer declared = (Integer) declaredCounts.get(track.title); track.position = declared == null ? 0 : declared.intValue(); Integer usable = (Integer) usableCounts.get(track.title); if (track.position > 0 && usable != null && usable.intValue() == track.position) track.selected = true; }
            CategoryIndex index = new CategoryIndex(categories, parsedItems);
            synchronized (owner) {
                // Only stores the result if no invalidateCaches, login or logout happened during
                // the load; the index is still returned to the caller either way.
                if (expectedGeneration == owner.generation && expectedSession == owner.session) {
                    owner.catalogCache.put(mode, index);
                }
            }
            return index;
        } catch (Throwable failure) {
            // Rethrows any failure unchanged, including checked exceptions, through sneakyThrow.
            throw sneakyThrow(failure);
        }
    }

    /** Converte a resposta de sessão do servidor e revalida o acesso ao painel quando a configuração mudou ou expirou. */
    public static MediaInfo2 applySession(ContentRepository owner, JSONObject json, String fallbackToken) {
        // Builds the new session from the response, using fallbackToken when the response has no
        // token.
        MediaInfo2 fresh = parseSession(fallbackToken, json);
        // Any missing old session or panel, or any difference in address, type, playlist URL,
        // credentials, panel revision or routing revision, counts as a provider change.
        boolean providerChanged = owner.session == null || owner.session.extra == null || fresh.extra == null
                || !equalsNullable(fresh.extra.url, owner.session.extra.url)
                || !equalsNullable(fresh.extra.type, owner.session.extra.type)
                || !equalsNullable(fresh.extra.m3uUrl, owner.session.extra.m3uUrl)
                || !equalsNullable(fresh.extra.username, owner.session.extra.username)
                || !equalsNullable(fresh.extra.password, owner.session.extra.password)
                || fresh.extra.revision != owner.session.extra.revision
                || fresh.routingRevision != owner.session.routingRevision;
        // Demo mode, a session with no panel, and M3U playlists skip the direct panel check; M3U
        // sessions are stamped as verified now.
        if (fresh.extra == null || owner.demoMode || "m3u".equalsIgnoreCase(fresh.extra.type)) {
            if (fresh.extra != null && "m3u".equalsIgnoreCase(fresh.extra.type)) {
                fresh.duration = System.currentTimeMillis();
            }
        } else {
            // The direct check runs on a provider change or when the last verification is more
            // than five minutes (300000 ms) old; duration holds that verification time.
            if (providerChanged || System.currentTimeMillis() - owner.session.duration > 300000L) {
                LoadState providerState = owner.checkConnection(fresh.extra);
                // A successful check stores the account expiry in timestamp and resets the
                // verification time to now.
                if (providerState.ready) {
                    fresh.timestamp = providerState.lastUpdated;
                    fresh.duration = System.currentTimeMillis();
                } else {
                    // A failed check keeps the previous verification time, so the next refresh
                    // past five minutes checks again.
                    fresh.duration = owner.session != null ? owner.session.duration : 0L;
                }
            } else {
                fresh.timestamp = owner.session.timestamp;
                fresh.duration = owner.session.duration;
            }
            // When the server marks the configuration as changed, the new revisions are confirmed
            // back to it; a failure here is ignored and does not stop the session update.
            if (fresh.changed && !fresh.token.isEmpty()) {
                try {
                    JSONObject confirm = new JSONObject();
                    confirm.put("providerId", fresh.providerId);
                    confirm.put("revision", fresh.revision);
                    confirm.put("routingRevision", fresh.routingRevision);
                    owner.client.postJson("https://service.example/v1/config/confirm", buildHeaders(fresh.token), confirm, 15000);
                } catch (Exception ignored) {}
            }
        }
        // The session is replaced before invalidateCaches so the bumped generation pairs with the
        // new session for later loads.
        owner.session = fresh;
        // Caches are dropped only on a provider change, so a plain token refresh keeps loaded
        // catalogs.
        if (providerChanged) {
        owner.invalidateCaches();
        }
        if (!fresh.token.isEmpty()) owner.store.saveSessionToken(fresh.token);
        owner.store.saveSessionInfo(fresh);
        owner.persistProviderAccess(fresh);
        return fresh;
    }
    /** Consulta metadados no servidor para itens não restritos, usando o cache local quando disponível. */
    public static void applyMetadata(ContentRepository owner, CatalogItem item, String language) {
        // Restricted items never trigger a metadata request, and an item with no session token is
        // left unchanged.
        if (isFlaggedOrAdult(item)) return;
        MediaInfo2 current = owner.session;
        if (current == null || current.token.isEmpty()) return;
        String kind = "series".equals(item.kind) ? "series" : "movie";
        // Cache key is kind, name and language, for example "movie|Matrix|pt-BR"; a null language
        // defaults to "pt-BR".
        String cacheKey = kind + "|" + item.name + "|" + (language == null ? "pt-BR" : language);
        JSONObject metadata = owner.store.getCachedMetadata(cacheKey);
        if (metadata == null) {
            try {
                JSONObject request = new JSONObject();
                request.put("kind", kind);
                // Names longer than 256 characters are cut to their first 256 before sending.
                request.put("name", item.name.length() > 256 ? item.name.substring(0, 256) : item.name);
                request.put("language", language == null ? "pt-BR" : language);
                request.put("tmdbEnabled", true);
                request.put("adult", false);
                if (item.categoryName != null && !item.categoryName.isEmpty()) request.put("categoryName", item.categoryName);
                JSONObject response = new JSONObject(owner.client.postJson("https://service.example/v1/metadata", buildHeaders(owner.session.token), request, 12000));
                metadata = response.optJSONObject("metadata");
                // Whatever the response holds under "metadata" is cached under this key.
                owner.store.cacheMetadata(cacheKey, metadata);
            } catch (Exception ignored) {
            }
        }
        applyMetadataFields(item, metadata);
    }

    /** Preenche somente os campos ausentes do item com os metadados recebidos. */
    public static void applyMetadataFields(CatalogItem item, JSONObject metadata) {
        // Fields the item already has are never overwritten, and the image is replaced only when
        // the current one is a placeholder and the metadata has a non-empty image.
        if (metadata == null) return;
        if (ContentUtils.isPlaceholderImage(item.imageUrl) && !optTrimmed("image", metadata).isEmpty()) item.imageUrl = optTrimmed("image", metadata);
        if (item.plot.isEmpty()) item.plot = optTrimmed("plot", metadata);
        if (item.rating.isEmpty()) item.rating = optTrimmed("rating", metadata);
        if (item.year.isEmpty()) item.year = optTrimmed("year", metadata);
        if (item.genre.isEmpty()) item.genre = optTrimmed("genres", metadata);
    }

    /** Programação local de demonstração. */
    public static java.util.ArrayList demoProgrammes() {
        // Builds three consecutive thirty-minute entries around now: index 0 starts 30 minutes
        // ago, index 1 starts now and index 2 starts in 30 minutes.
        long now = System.currentTimeMillis();
        java.util.ArrayList result = new java.util.ArrayList();
        String[] titles = { "Sessão de Testes Visuais", "Bloco Técnico 16:9", "Demonstração Contínua" };
        for (int i = 0; i < titles.length; i++) {
            WatchProgress entry = new WatchProgress();
            // In WatchProgress the id field carries the programme title and title carries the
            // description, matching parsePrograms.
            entry.id = titles[i];
            entry.title = "Programação demonstrativa.";
            // positionMs holds the start time and durationMs the end time in epoch milliseconds,
            // not a duration.
            entry.positionMs = now - ((1 - i) * 30L * 60L * 1000L);
            entry.durationMs = entry.positionMs + 30L * 60L * 1000L;
            result.add(entry);
        }
        return result;
    }

    /**
     * Converts guide entries into WatchProgress rows: id holds the decoded title, title the
     * decoded description, positionMs and durationMs the shifted start and end, imageUrl the
     * archive day string and index the length in minutes.
     */
    public static List parsePrograms(ContentRepository owner, JSONArray json, boolean allowCatchup) {
        if (json == null) return Collections.emptyList();
        ArrayList result = new ArrayList();
        PlayerSettings settings = owner.store.getPlayerSettings();
        // settings.volume is read as an hour offset applied to every time, for example 2 gives
        // 7,200,000 ms and -3 shifts times three hours earlier.
        long offset = ((long) settings.volume) * 60L * 60L * 1000L;
        long now = System.currentTimeMillis();
        for (int i = 0; i < json.length(); i++) {
            JSONObject object = json.optJSONObject(i);
            if (object == null) continue;
            WatchProgress item = new WatchProgress();
            if (optTrimmed("id", object).isEmpty()) {
                optTrimmed("epg_id", object);
            }
            // Titles and descriptions may arrive Base64-encoded; SubtitleParser decodes them when
            // it can and otherwise keeps the text.
            item.id = SubtitleParser.decodeBase64IfPossible(optTrimmed("title", object));
            item.title = SubtitleParser.decodeBase64IfPossible(optTrimmed("description", object));
            // Start prefers the numeric start_timestamp and falls back to parsing the start text;
            // end tries stop_timestamp, then end_timestamp, then the end text.
            long start = SubtitleParser.parseTimestampValue(object.opt("start_timestamp"));
            if (start <= 0) start = SubtitleParser.parseDateTime(optTrimmed("start", object));
            long end = SubtitleParser.parseTimestampValue(object.opt("stop_timestamp"));
            if (end <= 0) end = SubtitleParser.parseTimestampValue(object.opt("end_timestamp"));
            if (end <= 0) end = SubtitleParser.parseDateTime(optTrimmed("end", object));
            // A missing start or end becomes 0 instead of a shifted value, so the offset never
            // turns an unknown time into a plausible one.
            item.positionMs = start > 0 ? start + offset : 0L;
            item.durationMs = end > 0 ? end + offset : 0L;
            String startText = optTrimmed("start", object);
            String day = "";
            if (startText != null && !startText.trim().isEmpty()) {
                String value = startText.trim();
                Matcher date = SubtitleParser.DATE_PATTERN.matcher(value);
                // Tries DATE_PATTERN first and, if it finds nothing, reassigns the matcher to
                // COMPACT_DATE_PATTERN; the first five groups are joined as "g1-g2-g3:g4-g5", and
                // the day is kept only when group 1 is 2000 or later.
                if ((date.find() || (date = SubtitleParser.COMPACT_DATE_PATTERN.matcher(value)).find()) && Integer.parseInt(date.group(1)) >= 2000) day = date.group(1) + "-" + date.group(2) + "-" + date.group(3) + ":" + date.group(4) + "-" + date.group(5);
            }
            // imageUrl carries the archive day string that resolveCatchup later places in the
            // timeshift URL.
            item.imageUrl = day;
            // Length in whole minutes, rounded down; 10:00 to 11:30 gives 90, and an end not after
            // the start gives 0.
            item.index = (start > 0 && end > start) ? (int) Math.floor((end - start) / 60000d) : 0;
            // favorite marks an adult title and is only set when settings.keepScreenOn is true;
            // resolveCatchup then asks for the PIN.
            item.favorite = settings.keepScreenOn && ContentUtils.matchesAdultText(item.id, null);
            // completed means the programme is playable from the archive: catch-up allowed,
            // has_archive is "1", a day string exists, the shifted end is already past, and the
            // length is between 1 and 10080 minutes (one week).
            item.completed = allowCatchup && "1".equals(optTrimmed("has_archive", object)) && !item.imageUrl.isEmpty() && start > 0 && end > start && item.durationMs <= now && item.index >= 1 && item.index <= 10080;
            // Entries whose decoded title is empty are dropped.
            if (!item.id.isEmpty()) result.add(item);
        }
        return result;
    }

    /** Lê os dados de um time (nome, abreviações, divisão, escudo e apelidos). */
    public static TeamInfo parseTeam(JSONObject object) {
        // Returns null for a null object or a missing id, so callers must skip null results.
        if (object == null) return null;
        String id = optTrimmed("id", object);
        if (id.isEmpty()) return null;
        TeamInfo team = new TeamInfo();
        team.id = id;
        team.name = optTrimmed("name", object);
        team.shortName = optTrimmed("shortName", object);
        team.abbr = optTrimmed("abbr", object);
        team.division = optTrimmed("division", object);
        optTrimmed("league", object);
        team.logo = optTrimmed("logo", object);
        JSONArray aliases = object.optJSONArray("aliases");
        // Aliases are trimmed and blank entries skipped; a missing aliases array leaves the list
        // as constructed.
        if (aliases != null) for (int i = 0; i < aliases.length(); i++) {
            String alias = aliases.optString(i, "").trim();
            if (!alias.isEmpty()) team.aliases.add(alias);
        }
        return team;
    }

    /**
     * Accepts a comma decimal separator, so "3,5" gives 3.5; null, empty or unparseable text gives
     * 0.
     */
    public static double parseDecimal(String value) {
        if (value == null || value.isEmpty()) return 0d;
        try { return Double.parseDouble(value.replace(',', '.').trim()); } catch (Exception ignored) { return 0d; }
    }

    /**
     * Fixed demo catalog: one category "1" declaring 3 items, with three items for live and movie
     * and one for series.
     */
    public static CategoryIndex demoCatalog(String mode) {
        List categories = Collections.singletonList(new MediaTrack("1", "Demonstração original", false, false, 3));
        ArrayList items = new ArrayList();
        int total = "series".equals(mode) ? 1 : 3;
        for (int i = 1; i <= total; i++) {
            CatalogItem item = new CatalogItem();
            item.providerId = "dal-red-demo";
            item.kind = mode;
            // Demo ids differ by mode so they do not overlap: live "1" to "3", movie "101" to
            // "103", series "201".
            item.id = "live".equals(mode) ? String.valueOf(i) : String.valueOf((( "movie".equals(mode)) ? 100 : 200) + i);
            item.number = i;
            item.name = ((( "live".equals(mode)) ? "Canal Demonstração " : ( "movie".equals(mode)) ? "Filme Demonstração " : "Série Demonstração ")) + i;
            item.categoryId = "1";
            item.categoryName = "Demonstração original";
            item.plot = "Conteúdo original de demonstração técnica para validação local sem lista externa.";
            item.year = "2026";
            item.rating = "9.0";
            items.add(item);
        }
        return new CategoryIndex(categories, items);

    }

    /**
     * Converts one stream entry from the panel into a CatalogItem, appends it to destination and
     * increments declaredCounts for its categoryId; entries with no usable id are skipped and not
     * counted.
     */
    public static void addStream(JSONObject json, String mode, String provider, HashMap names, HashMap declaredCounts, ArrayList destination) {
        // Series use series_id and other modes stream_id, with a plain id field as the last
        // fallback.
        String id = optTrimmed("series".equals(mode) ? "series_id" : "stream_id", json);
        if (id.isEmpty()) id = optTrimmed("id", json);
        if (id.isEmpty()) return;
        CatalogItem item = new CatalogItem();
        item.providerId = provider;
        item.kind = mode;
        item.id = id;
        // Without a num field, the item number is its 1-based position in destination.
        item.number = json.optInt("num", destination.size() + 1);
        item.name = optTrimmed("name", json);
        if (item.name.isEmpty()) item.name = optTrimmed("title", json);
        item.categoryId = optTrimmed("category_id", json);
        // The category name is looked up from the names built from the category list; an unknown
        // category gives "".
        item.categoryName = names.containsKey(item.categoryId) ? (String) names.get(item.categoryId) : "";
        item.imageUrl = optTrimmed("series".equals(mode) ? "cover" : "stream_icon", json);
        if (item.imageUrl.isEmpty()) item.imageUrl = optTrimmed("movie_image", json);
        item.containerExtension = optTrimmed("container_extension", json);
        item.directSource = optTrimmed("direct_source", json);
        item.rating = optTrimmed("rating", json);
        item.plot = optTrimmed("plot", json);
        item.genre = optTrimmed("genre", json);
        item.cast = optTrimmed("cast", json);
        item.director = optTrimmed("director", json);
        item.year = extractYear(optTrimmed("releaseDate", json), optTrimmed("year", json));
        if (!"1".equals(optTrimmed("tv_archive", json))) {
            "1".equals(optTrimmed("has_archive", json));
        }
        long added = 0L;
        // The first key in this order holding a positive timestamp sets addedAt; if none does,
        // addedAt stays 0.
        String[] addedKeys = new String[]{"added", "last_modified", "created_at", "date_added", "added_at"};
        for (int keyIndex = 0; keyIndex < addedKeys.length; keyIndex++) {
            long value = SubtitleParser.parseTimestampValue(json.opt(addedKeys[keyIndex]));
            if (value > 0L) {
                added = value;
                break;
            }
        }
        item.addedAt = added;
        // locked is set from the adult test on the category name and raw JSON, which is the flag
        // isFlaggedOrAdult and isRestricted check.
        item.locked = ContentUtils.isAdultContent(item.categoryName, json);
        // Live channels start stale, and ensureLiveEntry skips stale channels.
        item.stale = "live".equals(mode);
        destination.add(item);
        String category = item.categoryId;
        // Counts every stored item under its categoryId, including items whose category id is
        // empty.
        declaredCounts.put(category, (declaredCounts.containsKey(category) ? ((Integer) declaredCounts.get(category)).intValue() : 0) + 1);
    }

    /** Move os itens restritos para o fim da lista, mantendo a ordem relativa dos demais. */
    public static void reorderRestrictedLast(List members, PlayerSettings settings) {
        // Lists with zero or one element are left untouched.
        if (members == null || members.size() <= 1) return;
        ArrayList allowed = new ArrayList(members.size());
        ArrayList restricted = new ArrayList();
        for (Iterator iterator = members.iterator(); iterator.hasNext(); ) {
            CatalogItem item = (CatalogItem) iterator.next();
            // Null entries are never placed in either list, so they disappear only when the list
            // is rebuilt below.
            if (item == null) continue;
            String key = "episode".equals(item.kind) ? "series" : item.kind;
            String reference = ContentUtils.buildKey(item.providerId, key, item.categoryId);
            // Restricted means any flag, an adult text match, or a category key listed in
            // recentIds; favoriteIds is not checked here.
            if (item.locked || item.flagged || item.hidden || item.adult || ContentUtils.matchesAdultText(item.name, item.categoryName) || settings.recentIds.contains(reference)) restricted.add(item);
            else allowed.add(item);
        }
        // The list is rewritten only when both groups are non-empty; otherwise the original order,
        // including any null entries, stays as it was.
        if (!restricted.isEmpty() && !allowed.isEmpty()) {
            members.clear();
            members.addAll(allowed);
            members.addAll(restricted);
        }
    }

    public static void applyWatchState(ContentRepository owner, CatalogItem item) {
        // Progress entries are keyed "kind:id" inside the per-account store chosen by getCacheKey.
        LinkedHashMap progress = owner.store.snapshotPlayProgress(owner.getCacheKey());
        WatchEntry entry = (WatchEntry) progress.get(item.kind + ":" + item.id);
        if (entry != null) {
            item.resumePosition = entry.positionSeconds;
            item.resumeDuration = entry.durationSeconds;
        }
    }

    /**
     * Walks a series info tree of any shape, nested objects keyed by season or arrays, collecting
     * each episode once into result; depth above 12 stops the walk.
     */
    public static void collectEpisodes(Object node, CatalogItem series, String fallbackSeason, LinkedHashMap progressMap, LinkedHashSet seen, ArrayList result, int depth) {
        if (node == null || node == JSONObject.NULL || depth > 12) return;
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) collectEpisodes(array.opt(i), series, fallbackSeason, progressMap, seen, result, depth + 1);
            return;
        }
        if (!(node instanceof JSONObject)) return;
        JSONObject object = (JSONObject) node;
        String id = optTrimmed("id", object);
        if (id.isEmpty()) id = optTrimmed("episode_id", object);
        if (id.isEmpty()) id = optTrimmed("stream_id", object);
        // An object counts as an episode when it has an id and an episode field, a container or
        // direct source, or a title at depth 1 or more; a top-level object with only a title is
        // walked as a container.
        boolean episodeShape = !id.isEmpty() && (object.has("episode_num") || object.has("episode") || object.has("container_extension") || object.has("direct_source") || (depth >= 1 && object.has("title")));
        if (episodeShape) {
            String season = optTrimmed("season", object);
            if (season.isEmpty()) season = optTrimmed("season_number", object);
            // Season comes from the episode fields, else from the nearest numeric map key above
            // it, for example the "2" in {"2": [...]}.
            if (season.isEmpty()) season = fallbackSeason;
            // Deduplicates on season plus id, so the same id in two seasons yields two episodes
            // while a repeat in one season is skipped.
            String unique = season + ":" + id;
            if (seen.add(unique)) {
                EpisodeInfo episode = new EpisodeInfo();
                // EpisodeInfo fields are reused: title holds the series provider id, showTitle the
                // series id and slug the episode id.
                episode.title = series.providerId;
                episode.showTitle = series.id;
                episode.slug = id;
                episode.season = season;
                episode.episode = optTrimmed("episode_num", object);
                if (episode.episode.isEmpty()) episode.episode = optTrimmed("episode", object);
                episode.episodeTitle = optTrimmed("title", object);
                if (episode.episodeTitle.isEmpty()) episode.episodeTitle = optTrimmed("name", object);
                episode.container = optTrimmed("container_extension", object);
                // A missing container extension defaults to "mp4".
                if (episode.container.isEmpty()) episode.container = "mp4";
                episode.audioTrack = optTrimmed("direct_source", object);
                JSONObject info = object.optJSONObject("info");
                if (info != null) {
                    episode.imageUrl = optTrimmed("movie_image", info);
                    episode.description = optTrimmed("plot", info);
                    // From the info block, duration is stored in genre, rating in language and
                    // release date in country.
                    episode.genre = optTrimmed("duration", info);
                    episode.language = optTrimmed("rating", info);
                    episode.country = optTrimmed("releasedate", info);
                }
                // The series category id goes into thumbnailUrl and the series restriction flags
                // into hd, dubbed, subtitled and adult, so each episode inherits them.
                episode.thumbnailUrl = series.categoryId;
                episode.hd = series.locked;
                episode.dubbed = series.flagged;
                episode.subtitled = series.hidden;
                episode.adult = series.adult;
                // Saved progress, looked up as "episode:id", fills rating with the position and
                // duration with the length in seconds.
                WatchEntry progress = (WatchEntry) progressMap.get("episode:" + episode.slug);
                if (progress != null) {
                    episode.rating = progress.positionSeconds;
                    episode.duration = progress.durationSeconds;
                }
                result.add(episode);
            }
            return;
        }
        // Non-episode objects are searched key by key; a purely numeric key becomes the season for
        // everything under it.
        for (Iterator iterator = object.keys(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            String nextSeason = key.matches("\\d+") ? key : fallbackSeason;
            collectEpisodes(object.opt(key), series, nextSeason, progressMap, seen, result, depth + 1);
        }
    }

    /**
     * Maps numeric genre ids to Portuguese labels and returns at most two distinct labels; unknown
     * ids are skipped without using a slot.
     */
    public static String genreLabels(JSONArray ids) {
        if (ids == null) return "";
        ArrayList labels = new ArrayList();
        // Stops as soon as two labels exist; for [28, 10759, 18] both 28 and 10759 give "Ação",
        // the repeat is skipped, and the result is "Ação · Drama".
        for (int i = 0; i < ids.length() && labels.size() < 2; i++) {
            int id = ids.optInt(i, 0);
            String label = switch (id) {
                case 28, 10759 -> "Ação"; case 12 -> "Aventura"; case 16 -> "Animação"; case 35 -> "Comédia"; case 80 -> "Crime"; case 99 -> "Documentário"; case 18 -> "Drama"; case 10751 -> "Família"; case 14, 10765 -> "Fantasia"; case 27 -> "Terror"; case 9648 -> "Mistério"; case 10749 -> "Romance"; case 878 -> "Ficção Científica"; case 53 -> "Suspense"; default -> ""; };
            if (!label.isEmpty() && !labels.contains(label)) labels.add(label);
        }
        if (labels.isEmpty()) return "";
        if (labels.size() == 1) return (String) labels.get(0);
        return ((String) labels.get(0)) + " · " + ((String) labels.get(1));
    }

    /**
     * Fixed demo match list, each row giving id, category, league, home, away, time, state, score,
     * status text and channels.
     */
    public static java.util.ArrayList demoMatches() {
        java.util.ArrayList result = new java.util.ArrayList();
        String[][] rows = new String[][]{
            new String[]{"demo-m1", "br", "Série A · Brasileirão", "Flamengo", "Palmeiras", "19:30", "in", "1 x 1", "AO VIVO · 2ºT", "Globo, SporTV, Premiere"},
            new String[]{"demo-m2", "br", "Série A · Brasileirão", "Corinthians", "São Paulo", "21:30", "pre", "", "Hoje · 21:30", "Premiere, Prime Video"},
            new String[]{"demo-m3", "libertadores", "CONMEBOL Libertadores", "Atlético-MG", "Botafogo", "21:30", "pre", "", "Hoje · 21:30", "ESPN, Disney+"},
            new String[]{"demo-m4", "eu", "UEFA Champions League", "Real Madrid", "Manchester City", "17:00", "post", "3 x 2", "Encerrado", "TNT, Max"},
            new String[]{"demo-m5", "br_b", "Série B · Brasileirão", "Santos", "Ceará", "20:00", "pre", "", "Hoje · 20:00", "SporTV, Premiere"}
        };
        for (String[] row : rows) {
            MatchInfo match = new MatchInfo();
            match.id = row[0];
            match.category = row[1];
            match.league = row[2];
            match.home = row[3];
            match.away = row[4];
            match.time = row[5];
            match.state = row[6];
            match.score = row[7];
            match.statusText = row[8];
            match.tvChannels = row[9];
            match.today = true;
            // Only rows in state "in" are marked live, and all are marked as today.
            match.live = "in".equals(match.state);
            result.add(match);
        }
        return result;
    }

    /**
     * Builds a match from the compact server fields; a missing category becomes "other" and a
     * missing state "pre".
     */
    public static MatchInfo parseMatch(JSONObject json) {
        if (json == null) return null;
        MatchInfo match = new MatchInfo();
        match.id = optTrimmed("id", json);
        match.category = optTrimmed("cat", json);
        if (match.category.isEmpty()) match.category = "other";
        match.league = optTrimmed("lg", json);
        match.home = optTrimmed("home", json);
        match.away = optTrimmed("away", json);
        match.homeLogo = optTrimmed("homeLogo", json);
        match.awayLogo = optTrimmed("awayLogo", json);
        match.score = optTrimmed("score", json);
        match.state = optTrimmed("state", json);
        if (match.state.isEmpty()) match.state = "pre";
        match.upcoming = json.optBoolean("upcoming", false);
        match.today = json.optBoolean("isToday", false);
        // An explicit isLive field wins; without it a match is live when its state is "in",
        // ignoring case.
        match.live = json.optBoolean("isLive", "in".equalsIgnoreCase(match.state));
        match.date = optTrimmed("date", json);
        match.dateLabel = optTrimmed("dateLabel", json);
        match.statusText = optTrimmed("statusText", json);
        match.time = optTrimmed("time", json);
        match.timestamp = json.optLong("timestamp", 0L);
        match.tvChannels = optTrimmed("tv", json);
        JSONArray channels = json.optJSONArray("channels");
        if (channels != null) for (int i = 0; i < channels.length(); i++) {
            String channel = channels.optString(i, "").trim();
            if (!channel.isEmpty()) match.channels.add(channel);
        }
        // When no tv text is given, the channel list is joined with ", " to fill it.
        if (match.tvChannels.isEmpty() && !match.channels.isEmpty()) {
            StringBuilder tv = new StringBuilder();
            for (int i = 0; i < match.channels.size(); i++) {
                if (i > 0) tv.append(", ");
                tv.append((String) match.channels.get(i));
            }
            match.tvChannels = tv.toString();
        }
        return match;
    }

    /**
     * Missing keys, JSON null and the literal text "null" in any case all give "", and other
     * values are trimmed.
     */
    public static String optTrimmed(String key, JSONObject json) {
        if (json == null || json.isNull(key)) return "";
        String value = json.optString(key, "");
        return "null".equalsIgnoreCase(value) ? "" : value.trim();
    }

    /** Salva ou atualiza, na lista de acessos salvos, o acesso correspondente à sessão. */
    public final void persistProviderAccess(MediaInfo2 value) {
        // Demo sessions and sessions without a panel are never saved as accesses.
        if (value.extra == null || demoMode) return;
        // An empty or null type counts as "panel".
        String mode = value.extra.type == null || value.extra.type.isEmpty() ? "panel" : value.extra.type;
        String m3uUrl = "";
        // An explicit playlist URL wins; M3U sessions without one use the panel url as the
        // playlist address.
        if (!value.extra.m3uUrl.isEmpty()) {
            m3uUrl = value.extra.m3uUrl;
        } else if ("m3u".equalsIgnoreCase(mode)) {
            m3uUrl = value.extra.url;
        }
        // M3U needs a playlist URL and every other mode needs a username, otherwise nothing is
        // saved.
        if ("m3u".equalsIgnoreCase(mode)) {
            if (m3uUrl.isEmpty()) return;
        } else if (value.extra.username.isEmpty()) {
            return;
        }
        String host = "xc".equalsIgnoreCase(mode) ? value.extra.url : "";
        String code = "code".equalsIgnoreCase(mode) ? value.extra.partnerCode : "";
        String[] active = new String[1];
        ArrayList saved = store.loadSavedAccesses(active);
        SavedAccess child = null;
        for (Iterator iterator = saved.iterator(); iterator.hasNext(); ) {
            SavedAccess candidate = (SavedAccess) iterator.next();
            String candidateMode = candidate.mode == null || candidate.mode.isEmpty() ? "panel" : candidate.mode;
            // Identity rules per mode: M3U by playlist URL, "xc" by username and host, "code" by
            // username and partner code, anything else by username and provider id.
            boolean sameProvider = mode.equalsIgnoreCase(candidateMode)
                    && ("m3u".equalsIgnoreCase(mode)
                    ? m3uUrl.equals(candidate.m3uUrl)
                    : "xc".equalsIgnoreCase(mode)
                    ? value.extra.username.equals(candidate.username) && host.equals(candidate.host)
                    : "code".equalsIgnoreCase(mode)
                    ? value.extra.username.equals(candidate.username) && code.equals(candidate.code)
                    : value.extra.username.equals(candidate.username) && value.providerId.equals(candidate.providerId));
            if (sameProvider) {
                child = candidate;
                break;
            }
        }
        // A new access gets a random id and goes to the front of the list.
        if (child == null) {
            child = new SavedAccess();
            child.id = store.randomEncoded(12, false);
            saved.add(0, child);
        }
        // Every field of the matched or new access is overwritten from the session, so an existing
        // entry takes the latest credentials and expiry.
        child.username = value.extra.username;
        child.password = value.extra.password;
        child.providerId = value.providerId;
        child.displayName = value.provider.isEmpty() ? value.extra.playlistName : value.provider;
        child.mode = mode;
        child.host = host;
        child.code = code;
        child.m3uUrl = m3uUrl;
        child.expiresAt = value.timestamp;
        // The list is saved with this access's id, marking it as the one last used.
        store.saveSavedAccesses(child.id, saved);
    }

    /** Registra o canal ao vivo no histórico quando ele não é restrito. */
    public final void ensureLiveEntry(CatalogItem channel) {
        // Items still stale are not recorded here. Only unrestricted channels whose category is in
        // neither recentIds nor favoriteIds get a zero-position history entry.
        if (channel == null || !"live".equals(channel.kind) || channel.stale) return;
        // Looks up the settings each call so category blocks changed in preferences take effect at
        // once.
        PlayerSettings settings = store.getPlayerSettings();
        String reference = ContentUtils.buildKey(channel.providerId, "live", channel.categoryId);
        if (!channel.hidden && !channel.locked && !channel.adult && !channel.flagged && !settings.recentIds.contains(reference) && !settings.favoriteIds.contains(reference) && !ContentUtils.matchesAdultText(channel.name, channel.categoryName)) saveWatchPosition(channel, 0d, 0d);
    }

    /** Efetua o login no servidor e, quando pedido, valida o acesso direto ao painel antes de gravar a sessão. */
    public static MediaInfo2 performLogin(ContentRepository owner, JSONObject request, boolean allowConfigurationChange) throws LoadException, JSONException {
        // Login is sent without an Authorization header because no token exists yet.
        LinkedHashMap headers = buildHeaders(null);
        String response = owner.client.postJson("https://service.example/v1/login", headers, request, 25000);
        MediaInfo2 fresh = parseSession("", new JSONObject(response));
        // The direct panel check runs only when allowed and for non-M3U configurations with a
        // panel address.
        if (allowConfigurationChange && fresh.extra != null && !"m3u".equalsIgnoreCase(fresh.extra.type) && !fresh.extra.url.isEmpty()) {
            LoadState connection = owner.checkConnection(fresh.extra);
            // Success records the account expiry; a definite rejection, or any failure when the
            // request mode is "xc", aborts login with the check's code and message, falling back
            // to 401.
            if (connection.ready) {
                fresh.timestamp = connection.lastUpdated;
            } else if (connection.loaded || "xc".equalsIgnoreCase(request.optString("mode", ""))) {
                throw new LoadException(connection.title, connection.url, connection.retryCount > 0 ? connection.retryCount : 401);
            }
        }
        if (fresh.extra != null) {
            // An empty or "panel" type is replaced by the mode the client requested, when one was
            // sent.
            if (fresh.extra.type.isEmpty() || "panel".equalsIgnoreCase(fresh.extra.type)) {
                String requestedMode = request.optString("mode", "");
                if (!requestedMode.isEmpty()) fresh.extra.type = requestedMode;
            }
            // Missing partner code, playlist URL and playlist name are filled from the request,
            // with the panel url and provider name as last fallbacks.
            if ("code".equalsIgnoreCase(fresh.extra.type) && fresh.extra.partnerCode.isEmpty()) fresh.extra.partnerCode = request.optString("partnerCode", request.optString("code", ""));
            if ("m3u".equalsIgnoreCase(fresh.extra.type) && fresh.extra.m3uUrl.isEmpty()) fresh.extra.m3uUrl = request.optString("m3uUrl", fresh.extra.url);
            if (fresh.extra.playlistName.isEmpty()) fresh.extra.playlistName = request.optString("playlistName", fresh.provider);
        }
        // Stamps the verification time so applySession does not re-check the panel within the next
        // five minutes.
        fresh.duration = System.currentTimeMillis();
        owner.demoMode = false;
        owner.session = fresh;
        if (!fresh.token.isEmpty()) owner.store.saveSessionToken(fresh.token);
        owner.store.saveSessionInfo(fresh);
        // A new login clears any parental unlock from the previous session.
        owner.store.clearParentalUnlock();
        owner.persistProviderAccess(fresh);
        // Caches are always dropped on login, even for the same provider.
        owner.invalidateCaches();
        return fresh;
    }

    public static String cleanTitle(String value) {
        if (value == null) return "";
        // Non-breaking spaces become normal spaces before trimming.
        String result = value.replace((char) 0x00A0, ' ').trim();
        // Strips leading and trailing runs of separators, brackets, bullets, stars, dashes,
        // underscores and spaces; for example "| Filmes | Ação ★" becomes "Filmes | Ação".
        result = result.replaceAll("^[\\|\\[\\(\\{•●▪»«★☆\\-_\\s]+", "");
        result = result.replaceAll("[\\|\\]\\)\\}•●▪»«★☆\\-_\\s]+$", "");
        // Inner pipes become " - " and repeated spaces collapse, so the example above ends as
        // "Filmes - Ação".
        result = result.replaceAll("\\s*\\|\\s*", " - ").replaceAll("\\s{2,}", " ").trim();
        // If stripping leaves nothing, as with "★★★", the trimmed original is returned instead of
        // an empty title.
        return result.isEmpty() ? value.trim() : result;
    }


    public static MediaInfo2 parseSession(String token, JSONObject json) {
        MediaInfo2 value = new MediaInfo2();
        // The response token wins; without one the given token is kept, and null becomes "".
        value.token = json.optString("token", token == null ? "" : token);
        value.provider = json.optString("provider", "");
        value.providerId = json.optString("providerId", "");
        // Revisions default to 1 when absent.
        value.revision = json.optInt("revision", 1);
        value.routingRevision = json.optInt("routingRevision", 1);
        // timestamp is set only for a positive expiresAt, so an absent, null or zero value keeps
        // the MediaInfo2 default.
        if (!json.isNull("expiresAt") && json.optLong("expiresAt", 0L) > 0L) value.timestamp = json.optLong("expiresAt");
        value.flagged = json.optBoolean("demo", false);
        value.changed = json.optBoolean("changed", false);
        value.tmdbAvailable = json.optBoolean("tmdbAvailable", true);
        json.optBoolean("configurationConfirmed", true);
        // The source block becomes the panel configuration; without it extra stays null, which
        // callers treat as no panel.
        JSONObject source = json.optJSONObject("source");
        if (source != null) {
            PanelConfig extra = new PanelConfig();
            extra.id = source.optString("id", value.providerId);
            extra.name = source.optString("name", value.provider);
            // The panel url loses trailing slashes so paths like "/player_api.php" can be appended
            // directly.
            extra.url = trimTrailingSlash(source.optString("url", ""));
            extra.revision = source.optInt("revision", value.revision);
            extra.demo = source.optBoolean("demo", value.flagged);
            JSONObject credentials = source.optJSONObject("credentials");
            if (credentials != null) {
                extra.username = credentials.optString("username", "");
                extra.password = credentials.optString("password", "");
                extra.type = optTrimmed("mode", credentials);
                extra.m3uUrl = optTrimmed("m3uUrl", credentials);
                extra.partnerCode = optTrimmed("partnerCode", credentials);
                extra.playlistName = optTrimmed("playlistName", credentials);
            }
            // Type falls back from the credentials mode to the source mode and finally to "panel".
            if (extra.type.isEmpty()) extra.type = optTrimmed("mode", source);
            if (extra.type.isEmpty()) extra.type = "panel";
            if (extra.m3uUrl.isEmpty()) extra.m3uUrl = optTrimmed("m3uUrl", source);
            // An M3U source without its own playlist URL uses the panel url as the playlist.
            if ("m3u".equalsIgnoreCase(extra.type) && extra.m3uUrl.isEmpty()) extra.m3uUrl = extra.url;
            if (extra.playlistName.isEmpty()) extra.playlistName = extra.name;
            value.extra = extra;
        }
        return value;
    }

    public static LinkedHashMap buildHeaders(String token) {
        LinkedHashMap headers = new LinkedHashMap();
        // The Authorization header is added only for a non-empty token.
        if (token != null && !token.isEmpty()) headers.put("Authorization", "Bearer " + token);
        headers.put("X-DAL-Local-State", "1");
        return headers;
    }

    /**
     * Copies the device identity values into the request body; each value is cast to String.
     */
    public static JSONObject buildDeviceJson(ContentRepository owner, FocusLayoutListener identity) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("deviceId", (String) identity.source);
        body.put("installKey", (String) identity.filters);
        body.put("deviceKey", (String) identity.buffer);
        body.put("mac", (String) identity.cache);
        body.put("macSource", (String) identity.selected);
        body.put("platform", (String) identity.metadata);
        return body;

    }

    /** Devolve o catálogo do modo pedido, compartilhando a mesma carga entre chamadas simultâneas. */
    public final CategoryIndex fetchCatalog(String mode) {
        try {
            String taskKey;
            FutureTask task;
            boolean startedHere;
            synchronized (this) {
                // Cache and demo checks run under the instance lock, so a cached or demo index
                // returns without any network work.
                CategoryIndex cached = (CategoryIndex) catalogCache.get(mode);
                if (cached != null) return cached;
                if (demoMode) {
                    CategoryIndex demo = demoCatalog(mode);
                    catalogCache.put(mode, demo);
                    return demo;
                }
                int currentGeneration = generation;
                MediaInfo2 currentSession = session;
                PanelConfig panel = currentSession != null ? currentSession.extra : null;
                // Precedence reads this as panel == null || (url empty && m3uUrl empty). A session
                // needs either a panel address or a playlist URL to load a catalog.
                if (panel == null || panel.url.isEmpty() && panel.m3uUrl.isEmpty()) {
                    throw new LoadException("SESSION_EXPIRED", "Sessão expirada.", 401);
                }
                // Keying by generation keeps a load started before invalidateCaches from being
                // joined by calls made after it.
                taskKey = currentGeneration + ":" + mode;
                task = (FutureTask) inFlight.get(taskKey);
                // Another thread already started this load; this call only waits for its result.
                if (task != null) {
                    startedHere = false;
                } else {
                    // The generation and session captured here travel with the task so
                    // fetchCategoryIndex can decide whether its result may still be cached.
                    task = new FutureTask(new PlaylistLoadTask(currentGeneration, currentSession, panel, this, mode));
                    inFlight.put(taskKey, task);
                    startedHere = true;
                }
            }
            if (startedHere) {
                try {
                    // The creating thread runs the load itself, outside the lock, so other modes
                    // and cached reads are not blocked meanwhile.
                    task.run();
                } finally {
                    synchronized (this) {
                        // Removes the entry only if it is still this task, since invalidateCaches
                        // may have cleared the map and a newer load may be registered.
                        if (inFlight.get(taskKey) == task) inFlight.remove(taskKey);
                    }
                }
            }
            try {
                // Waiters and the creator all receive the same index or the same failure.
                return (CategoryIndex) task.get();
            } catch (ExecutionException error) {
                Throwable cause = error.getCause();
                // LoadException passes through as is; other checked causes become CATALOG_ERROR
                // with status 502 and their message if any.
                if (cause instanceof LoadException) throw (LoadException) cause;
                if (!(cause instanceof RuntimeException)) {
                    throw new LoadException("CATALOG_ERROR", cause != null && cause.getMessage() != null ? cause.getMessage() : "Falha ao carregar catálogo.", 502);
                }
                throw (RuntimeException) cause;
            } catch (InterruptedException error) {
                // Restores the interrupt flag before reporting the interruption.
                Thread.currentThread().interrupt();
                throw new LoadException("INTERRUPTED", "Operação interrompida.", 0);
            }
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * A usable session needs a non-empty token and a panel configuration.
     */
    public final boolean hasSession() { return session != null && !session.token.isEmpty() && session.extra != null; }
    public final boolean hasUsableSource() {
        // First checks the active session, skipping demo sessions; failing that, any saved access
        // that has not expired counts.
        if (session != null && !session.flagged && session.extra != null) {
            String mode = session.extra.type;
            boolean ready = session.extra.partnerCode != null && !session.extra.partnerCode.isEmpty();
            // Any non-m3u source counts. An m3u source counts only with a non-empty partner code.
            if (!"m3u".equalsIgnoreCase(mode) || ready) return true;
        }
        ArrayList saved = store.loadSavedAccesses(null);
        long now = System.currentTimeMillis();
        for (int i = 0; i < saved.size(); i++) {
            SavedAccess access = (SavedAccess) saved.get(i);
            // An access whose expiry is positive and not later than now is skipped; a null or zero
            // expiry means no expiry.
            if (access == null || (access.expiresAt != null && access.expiresAt > 0 && access.expiresAt <= now)) continue;
            // A null access mode counts as "panel".
            String mode = access.mode == null ? "panel" : access.mode;
            boolean ready = access.code != null && !access.code.isEmpty();
            if (!"m3u".equalsIgnoreCase(mode) || ready) return true;
        }
        return false;
    }
    public final synchronized boolean hasCachedCatalog(String mode) { return catalogCache.containsKey(mode); }
    /**
     * Reads the favourite flag from the stored progress under the store lock; no session means no
     * favourites.
     */
    public final boolean isFavorite(CatalogItem item) {
        if (item == null || session == null) return false;
        String cacheKey = getCacheKey();
        String key = item.kind + ":" + item.id;
        synchronized (store) {
            WatchEntry entry = (WatchEntry) store.loadPlayProgress(cacheKey).get(key);
            return entry != null && entry.favorite;
        }
    }
    /**
     * Bumping generation stops in-progress catalog loads from caching, and clearing inFlight makes
     * the next call start a fresh load. guideCache, seriesCache and cachedProgrammes are left as
     * they are.
     */
    public final synchronized void invalidateCaches() {
        generation++;
        catalogCache.clear();
        detailCache.clear();
        inFlight.clear();
        refreshPending = false;
        catalogLoading = false;
    }

    /**
     * Serves cachedProgrammes when not refreshing and the cache is non-empty and younger than
     * thirty minutes (1,800,000 ms); otherwise submits SportsTeamsTask.
     */
    public final void loadCatalog(boolean refresh, LoadCallback callback) {
        if (!refresh) {
            ArrayList cached = null;
            synchronized (this) {
                // The copy is made under the lock so the callback never sees a list that is
                // replaced while it reads.
                if (!cachedProgrammes.isEmpty() && System.currentTimeMillis() - cachedProgrammesAt < 1800000L)
                    cached = new ArrayList(cachedProgrammes);
            }
            if (cached != null) {
                // Delivers directly on the main thread, otherwise posts the callback there, so
                // callbacks always run on the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) callback.onSuccess(cached);
                else client.runOnMain(new CallbackRunner(callback, cached, 5));
                return;
            }
        }
        client.submitTask(new SportsTeamsTask(this, refresh), callback);
    }

    public final void loadTeam(String rawId, boolean refresh, LoadCallback callback) {
        String teamId = rawId == null ? "" : rawId.trim();
        // An empty id sends no request; the callback is handed to a DelegatingRunnable on the main
        // thread.
        if (teamId.isEmpty()) { client.runOnMain(new DelegatingRunnable(5, callback)); return; }
        SeriesGroup cached = null;
        if (!refresh) synchronized (seriesCache) {
            TimedValue entry = (TimedValue) seriesCache.get(teamId);
            // Cached teams are reused for 180000 ms (three minutes) unless refresh is requested.
            if (entry != null && System.currentTimeMillis() - entry.timestamp < 180000L) cached = (SeriesGroup) entry.value;
        }
        if (cached != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) callback.onSuccess(cached);
            else client.runOnMain(new CallbackRunner(callback, cached, 5));
            return;
        }
        // A cache miss or refresh submits ApiCallTask for the team.
        client.submitTask(new ApiCallTask(0, this, teamId, refresh), callback);
    }

    /** Entrega a lista de jogos do período pedido, usando o cache recente quando permitido. */
    public final void loadMatches(int days, boolean refresh, MatchCallback callback) {
        ArrayList cached = null;
        if (!refresh) synchronized (guideCache) {
            // The integer days value is boxed as the map key, so each period has its own cache
            // entry.
            CachedList entry = (CachedList) guideCache.get(days);
            if (entry != null && System.currentTimeMillis() - entry.timestampMillis < 180000L) {
                // Returns a copy so the caller can change the list without touching the cached
                // one.
                cached = new ArrayList(entry.items);
            }
        }
        if (cached != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) callback.onSuccess(cached);
            else client.runOnMain(new CallbackRunner(callback, cached, 4));
            return;
        }
        client.submitTask(new SportsMatchesTask(this, days, refresh), callback);
    }

    /** Valida usuário, senha, status, expiração e limite de telas sem carregar o catálogo inteiro. */
    public final LoadState checkConnection(PanelConfig extra) {
        // Result fields: loaded marks a definite rejection, retryCount an HTTP-style code, title a
        // reason code, url a user message, ready a successful check and lastUpdated the expiry in
        // milliseconds.
        LoadState state = new LoadState(extra);
        try {
            String url = extra.url + "/player_api.php?username=" + ApiClient.urlEncode(extra.username) + "&password=" + ApiClient.urlEncode(extra.password);
            // A player_api call without an action returns the account block; a response without
            // user_info is treated as wrong credentials.
            JSONObject user = client.fetchJsonObject(url, 15000).optJSONObject("user_info");
            if (user == null) {
                state.loaded = true;
                state.retryCount = 401;
                state.errorCode = 1;
                state.title = "INVALID_CREDENTIALS";
                state.url = "Usuário ou senha incorretos.";
                return state;
            }
            int auth = user.optInt("auth", 0);
            String status = user.optString("status", "").trim();
            long expirationSeconds = user.optLong("exp_date", 0L);
            // exp_date may arrive as text; a string that does not parse leaves it at 0, meaning no
            // expiry.
            if (expirationSeconds <= 0L) {
                try { expirationSeconds = Long.parseLong(user.optString("exp_date", "0")); }
                catch (Exception ignored) {}
            }
            // Seconds become milliseconds, for example 86400 gives 86,400,000; zero or negative
            // means no expiry and stays null.
            Long expirationMillis = expirationSeconds > 0L ? expirationSeconds * 1000L : null;
            boolean expired = (expirationMillis != null && expirationMillis < System.currentTimeMillis()) || "expired".equalsIgnoreCase(status);
            // Rejects when auth is not 1, a non-empty status is not "Active", or the account is
            // expired.
            if (auth != 1 || (!status.isEmpty() && !"Active".equalsIgnoreCase(status)) || expired) {
                state.loaded = true;
                state.retryCount = 401;
                int active = user.optInt("active_cons", 0);
                int max = user.optInt("max_connections", 0);
                // Reasons are chosen in order: expired, then all connections in use, then a
                // disabled status, and otherwise wrong credentials.
                if (expired) {
                    state.errorCode = 4;
                    state.title = "ACCOUNT_EXPIRED";
                    state.url = "Sua conta expirou.";
                } else if (max > 0 && active >= max) {
                    state.errorCode = 3;
                    state.title = "MAX_CONNECTIONS";
                    state.url = "Limite de telas simultâneas atingido.";
                } else if (!status.isEmpty() && !"Active".equalsIgnoreCase(status)) {
                    state.errorCode = 2;
                    state.title = "ACCOUNT_DISABLED";
                    state.url = "Conta desativada no provedor.";
                } else {
                    state.errorCode = 1;
                    state.title = "INVALID_CREDENTIALS";
                    state.url = "Usuário ou senha incorretos.";
                }
                return state;
            }
            state.ready = true;
            state.lastUpdated = expirationMillis;
            return state;
        } catch (LoadException error) {
            // The failing status code is kept so performLogin can report it.
            state.retryCount = error.code;
            // 401 is always a credential failure; 403 counts only when its reason is not a plain
            // "HTTP_" status code.
            if (error.code == 401 || (error.code == 403 && error.reason != null && !error.reason.startsWith("HTTP_"))) {
                state.loaded = true;
                state.errorCode = 1;
                state.title = "INVALID_CREDENTIALS";
                state.url = "Usuário ou senha incorretos.";
                return state;
            }
            // The remaining cases leave loaded false, which lets performLogin continue for modes
            // other than "xc".
            if (error.code == 404) {
                state.title = "DNS_NOT_FOUND";
                state.url = "Servidor não encontrado (404). Confira o endereço DNS.";
                return state;
            }
            if ("TIMEOUT".equals(error.reason)) {
                state.title = "DIRECT_TIMEOUT";
                state.url = "Servidor não respondeu a tempo. Verifique o endereço DNS e sua internet.";
                return state;
            }
            String raw = error.getMessage() == null ? "" : error.getMessage();
            // Messages mentioning SSL or certificates, in any case, get advice to try plain http.
            if (raw.toLowerCase(Locale.US).contains("ssl") || raw.toLowerCase(Locale.US).contains("certif")) {
                state.title = "SSL_ERROR";
                state.url = "Erro de certificado HTTPS no servidor. Tente usar http://.";
                return state;
            }
            // Falls back to the error's own reason and message, or generic connection text when
            // they are empty.
            state.title = error.reason == null || error.reason.isEmpty() ? "DIRECT_CONNECTION_FAILED" : error.reason;
            state.url = raw.isEmpty() ? "Não foi possível conectar ao servidor. Confira o endereço DNS." : raw;
            return state;
        } catch (Exception ignored) {
            state.title = "DIRECT_CONNECTION_FAILED";
            state.url = "Não foi possível conectar ao servidor. Confira o endereço DNS.";
            return state;
        }
    }

    /**
     * Clears the in-memory and stored session and the parental unlock, then invalidates caches so
     * no catalog from the old account is served.
     */
    public final void logout() {
        demoMode = false;
        session = null;
        store.saveSessionToken("");
        store.saveSessionInfo(null);
        store.clearParentalUnlock();
        invalidateCaches();
    }
    public final boolean toggleFavorite(CatalogItem source) {
        // Catch-up items and calls without a session are ignored and report false.
        if (source == null || session == null || "catchup".equals(source.kind)) return false;
        String cacheKey = getCacheKey();
        // Works on a snapshot of the account's progress map, changes one entry and writes the
        // whole map back.
        LinkedHashMap progress = store.snapshotPlayProgress(cacheKey);
        String key = source.kind + ":" + source.id;
        WatchEntry entry = (WatchEntry) progress.get(key);
        if (entry == null) {
            entry = new WatchEntry();
            entry.providerId = session.providerId;
            entry.kind = source.kind;
            entry.id = source.id;
            entry.parentId = source.parentId;
            progress.put(key, entry);
        }
        if (source.categoryId != null && !source.categoryId.isEmpty()) entry.categoryId = source.categoryId;
        // Once an entry is marked restricted it stays so; this code never clears the flag.
        if (source.hidden || source.locked || source.adult || source.flagged) entry.restricted = true;
        entry.favorite = !entry.favorite;
        store.savePlayProgress(cacheKey, progress);
        return entry.favorite;
    }

    public final void saveWatchPosition(CatalogItem source, double position, double duration) {
        // Catch-up playback is never recorded.
        if (source == null || session == null || "catchup".equals(source.kind)) return;
        // Restricted non-live items are not recorded; live channels are recorded whatever their
        // restriction.
        if (!"live".equals(source.kind) && isRestricted(source, store.getPlayerSettings())) return;
        String cacheKey = getCacheKey();
        LinkedHashMap progress = store.snapshotPlayProgress(cacheKey);
        String key = source.kind + ":" + source.id;
        WatchEntry entry = (WatchEntry) progress.get(key);
        if (entry == null) {
            entry = new WatchEntry();
            entry.providerId = session.providerId;
            entry.kind = source.kind;
            entry.id = source.id;
            entry.parentId = source.parentId;
            progress.put(key, entry);
        }
        if (source.categoryId != null && !source.categoryId.isEmpty()) entry.categoryId = source.categoryId;
        if (source.hidden || source.locked || source.adult || source.flagged) entry.restricted = true;
        // Live entries always store 0; others are clamped to 0 through 86400 seconds, so 90000
        // becomes 86400 and -3 becomes 0.
        entry.positionSeconds = "live".equals(source.kind) ? 0d : Math.max(0d, Math.min(86400d, position));
        entry.durationSeconds = "live".equals(source.kind) ? 0d : Math.max(0d, Math.min(86400d, duration));
        // updatedAt is set on every save, so repeated saves refresh the entry's time.
        entry.updatedAt = System.currentTimeMillis();
        store.savePlayProgress(cacheKey, progress);
    }

    public final CatalogItem resolveWatchItem(WatchEntry entry) {
        // Episodes are looked up in the series catalog by their parent id when one is stored.
        String mode = "episode".equals(entry.kind) ? "series" : entry.kind;
        String targetId = "episode".equals(entry.kind) && !entry.parentId.isEmpty() ? entry.parentId : entry.id;
        synchronized (this) {
            CategoryIndex catalog = (CategoryIndex) catalogCache.get(mode);
            if (catalog != null) for (int i = 0; i < catalog.extras.size(); i++) {
                CatalogItem candidate = (CatalogItem) catalog.extras.get(i);
                // The first catalog entry with the matching id is returned with the saved watch
                // state applied.
                if (candidate.id.equals(targetId)) return withWatchState(candidate, entry);
            }
        }
        // Without a cached catalog entry a placeholder is built, named "Título " plus the id, and
        // a restricted history entry becomes both locked and hidden.
        CatalogItem fallback = new CatalogItem();
        fallback.providerId = entry.providerId;
        fallback.kind = entry.kind;
        fallback.id = entry.id;
        fallback.parentId = entry.parentId;
        fallback.categoryId = entry.categoryId == null ? "" : entry.categoryId;
        fallback.locked = entry.restricted;
        fallback.hidden = entry.restricted;
        fallback.name = "Título " + entry.id;
        fallback.resumePosition = entry.positionSeconds;
        fallback.resumeDuration = entry.durationSeconds;
        return fallback;
    }

    public final StreamInfo resolveLiveStream(CatalogItem source, ArrayList variants) throws LoadException {
        PlayerSettings settings = store.getPlayerSettings();
        // Refreshes the item's visibility flags from settings and the unlock state before the
        // adult check below.
        ContentUtils.updateVisibility(source, settings, store.isParentalUnlocked());
        // Adult items need the parental PIN first and are rejected with status 423.
        if (source.adult) throw new LoadException("PARENTAL_PIN_REQUIRED", "Digite o PIN parental para assistir.", 423);
        StreamInfo result = new StreamInfo();
        result.mediaItem = source;
        result.kind = source.kind;
        boolean live = "live".equals(source.kind);
        result.isLive = live;
        result.isDrm = false;
        result.title = source.name;
        result.isAudioOnly = source.hidden;
        if (variants != null) result.tracks.addAll(variants);
        String streamFormat = settings.audioTrack;
        WatchEntry progress = (WatchEntry) store.snapshotPlayProgress(getCacheKey()).get(source.kind + ":" + source.id);
        boolean favorite = progress != null && progress.favorite;
        // Resumes only VOD that was played past two seconds and is not nearly complete.
        if (!live && progress != null && progress.positionSeconds > 2L && !isNearlyComplete(progress.positionSeconds, progress.durationSeconds)) {
            result.startTime = progress.positionSeconds;
            result.endTime = progress.durationSeconds;
        }
        if (demoMode) {
            int number = 1;
            // Demo items map their id digits to one of three demo streams: "102" gives ((102 - 1)
            // % 3) + 1 = 3, while an id without digits stays 1 and gives slot 1.
            try { number = Integer.parseInt(source.id.replaceAll("\\D", "")); } catch (Exception ignored) {}
            int slot = ((Math.max(1, number) - 1) % 3) + 1;
            if (live) {
                if ("hls".equals(streamFormat)) {
                    result.url = "https://service.example/media/hls/" + slot + "/index.m3u8";
                    result.format = "hls";
                } else if ("ts".equals(streamFormat)) {
                    result.url = "https://service.example/media/" + slot + ".ts";
                    result.format = "ts";
                } else {
                    result.url = "https://service.example/media/" + slot + ".mp4";
                    result.format = "direct";
                }
            } else {
                result.url = "https://service.example/media/" + slot + ".mp4";
                result.format = "direct";
            }
            return result;
        }
        PanelConfig extra = session == null ? null : session.extra;
        // Outside demo mode a panel configuration is required; without one the session counts as
        // expired.
        if (extra == null) throw new LoadException("SESSION_EXPIRED", "Sessão expirada.", 401);
        String user = ApiClient.encodeSegment(extra.username);
        String pass = ApiClient.encodeSegment(extra.password);
        String direct = ApiClient.encodeUrl(source.directSource);
        // Only a direct source starting with "http", ignoring case, is used as a direct URL.
        boolean directHttp = direct.toLowerCase(Locale.US).startsWith("http");
        if (live) {
            // Both panel live URLs, HLS and TS, are prepared so one can serve as the alternate of
            // the other.
            String dynamicUrl = extra.url.isEmpty() ? "" : extra.url + "/live/" + user + "/" + pass + "/" + ApiClient.encodeSegment(source.id) + ".m3u8";
            String compatibleUrl = extra.url.isEmpty() ? "" : extra.url + "/live/" + user + "/" + pass + "/" + ApiClient.encodeSegment(source.id) + ".ts";
            // Precedence reads this as (not M3U and format not "auto") or no usable direct source;
            // then the panel URL is built with .ts for "ts" and .m3u8 otherwise.
            if (!"m3u".equalsIgnoreCase(extra.type) && !"auto".equals(streamFormat) || !directHttp) {
                String extension = "ts".equals(streamFormat) ? "ts" : "m3u8";
                result.url = extra.url + "/live/" + user + "/" + pass + "/" + ApiClient.encodeSegment(source.id) + "." + extension;
                // The other panel format is kept in language as an alternate, for example format
                // "ts" yields a .ts main URL and the .m3u8 URL as alternate.
                String fallbackUrl = "ts".equals(streamFormat) ? dynamicUrl : compatibleUrl;
                if (!fallbackUrl.isEmpty() && !fallbackUrl.equals(result.url)) result.language = fallbackUrl;
            } else {
                // M3U or "auto" with a direct HTTP source plays that source, with the panel .ts
                // URL as alternate when it differs.
                result.url = direct;
                if (!compatibleUrl.isEmpty() && !compatibleUrl.equals(direct)) result.language = compatibleUrl;
            }
            if ("auto".equals(streamFormat)) {
                // "auto" is resolved from the chosen URL: .m3u8 gives "hls", .ts gives "ts" and
                // anything else "direct".
                streamFormat = result.url.toLowerCase(Locale.US).contains(".m3u8") ? "hls" : result.url.toLowerCase(Locale.US).contains(".ts") ? "ts" : "direct";
            }
            result.format = streamFormat;
        } else {
            // The container extension keeps only letters and digits, so ".mkv" becomes "mkv"; null
            // or empty becomes "mp4".
            String extension = source.containerExtension == null ? "mp4" : source.containerExtension.replaceAll("[^A-Za-z0-9]", "");
            if (extension.isEmpty()) extension = "mp4";
            String url = "";
            if ("movie".equals(source.kind)) {
                if (!extra.url.isEmpty()) url = extra.url + "/movie/" + user + "/" + pass + "/" + ApiClient.encodeSegment(source.id) + "." + extension;
                // For movies and series a direct HTTP source wins and the panel URL becomes the
                // alternate; otherwise the panel URL is used, which is empty when the panel has no
                // address.
                if (directHttp) {
                    result.url = direct;
                    if (!url.isEmpty() && !url.equals(direct)) result.language = url;
                } else result.url = url;
            } else {
                if (!extra.url.isEmpty()) url = extra.url + "/series/" + user + "/" + pass + "/" + ApiClient.encodeSegment(source.id) + "." + extension;
                if (directHttp) {
                    result.url = direct;
                    if (!url.isEmpty() && !url.equals(direct)) result.language = url;
                } else result.url = url;
            }
            result.format = "direct";
        }
        return result;
    }

    public final StreamInfo resolveCatchup(CatalogItem source, WatchProgress program) throws LoadException {
        PlayerSettings settings = store.getPlayerSettings();
        boolean unlocked = store.isParentalUnlocked();
        ContentUtils.updateVisibility(source, settings, unlocked);
        // Asks for the PIN for adult channels, and for programmes marked adult by parsePrograms
        // unless the parental lock is open.
        if (source.adult || program.favorite && !unlocked) throw new LoadException("PARENTAL_PIN_REQUIRED", "Conteúdo protegido por PIN.", 423);
        // Needs an archive-ready programme from parsePrograms with a day string and a length of at
        // least one minute, otherwise status 404.
        if (!program.completed || program.imageUrl.isEmpty() || program.index < 1) throw new LoadException("CATCHUP_EXPIRED", "Este programa não está mais disponível no arquivo.", 404);
        PanelConfig extra = session == null ? null : session.extra;
        if (extra == null) throw new LoadException("SESSION_EXPIRED", "Sessão expirada.", 401);
        StreamInfo result = new StreamInfo();
        result.mediaItem = source;
        result.kind = "catchup";
        result.isLive = false;
        result.isDrm = true;
        result.format = "ts";
        result.title = program.id;
        result.referer = source.name;
        // End time is the programme length in seconds, for example 90 minutes gives 5400.
        result.endTime = program.index * 60d;
        // Timeshift URL built from the encoded credentials, length in minutes, archive day string
        // and channel id, always as .ts.
        result.url = extra.url + "/timeshift/" + ApiClient.encodeSegment(extra.username) + "/" + ApiClient.encodeSegment(extra.password) + "/" + program.index + "/" + program.imageUrl + "/" + ApiClient.encodeSegment(source.id) + ".ts";
        return result;
    }

    public final String getCacheKey() {
        // Without a session or panel, progress is stored under a shared anonymous key; otherwise
        // each provider and username pair has its own store.
        if (session == null || session.extra == null) return "lib_v1_anon";
        return store.localStateKey(session.providerId, session.extra.username);
    }

    public final String getDeviceQrUrl() {
        // The QR image address carries the stored identity's cache value as the mac parameter and
        // its buffer value as the key parameter, both URL-encoded.
        FocusLayoutListener defaultValue = store.loadDeviceIdentity();
        return "https://service.example/api/qr/device.png?mac=" + ApiClient.urlEncode((String) defaultValue.cache) + "&key=" + ApiClient.urlEncode((String) defaultValue.buffer) + "&app=sampleapp";
    }

    /**
     * The cast to T is erased at runtime and T is inferred as RuntimeException at call sites, so
     * checked exceptions pass up unchanged without being declared; the return type only lets
     * callers write "throw sneakyThrow(...)" and no value is ever returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
