/*
 * Runs one of several background jobs for the content layer, chosen by an integer id. Jobs 0 to 4
 * share a ContentRepository payload and reach its AppPrefs store, ApiClient and in-memory session.
 * Job 0 builds a short continue-watching list, 1 and 4 establish or refresh the session, 2 builds
 * hero slides from a cache, the network or a built-in list, and 3 reads license status. Each job
 * returns its own result type through one untyped call method.
 */
package app.iptv;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


import app.ui2.FocusLayoutListener;

/**
 * A raw Callable, so call returns Object and each caller must cast the result to what its job id
 * produces: a list, a MediaInfo2 session, a SourceOption or shared preferences.
 */
public final class TaskCallable implements Callable {
    public final int taskId;
    public final Object payload;

    public TaskCallable(int taskId, Object payload) {
        this.taskId = taskId;
        this.payload = payload;
    }

    /**
     * taskId picks the job. Ids 0 to 4 expect a ContentRepository payload; any other id treats the
     * payload as a Context and returns its shared preferences.
     */
    @Override
    public final Object call() throws LoadException, JSONException {
        switch (this.taskId) {
            case 0:
                ContentRepository content = (ContentRepository) this.payload;
                // Without a session there is no per-account progress, so the row is empty rather
                // than an error.
                if (content.session == null) return Collections.emptyList();
                String pk = content.getCacheKey();
                AppPrefs store = content.store;
                // Progress is read under the repository's cache key, so only entries stored under
                // that key are considered.
                LinkedHashMap<String, WatchEntry> progress = store.snapshotPlayProgress(pk);

                ArrayList<WatchEntry> ranked = new ArrayList<>();
                // Remembers series ids already taken, so a series contributes only its first
                // episode in sorted order.
                LinkedHashSet<String> seenSeries = new LinkedHashSet<>();
                // Records which catalogs the ranked entries need, so only those catalogs are
                // fetched below.
                boolean hasMovie = false, hasSeries = false;

                ArrayList<WatchEntry> sorted = new ArrayList<>(progress.values());
                // The comparator's order decides which episode of a series wins the dedup below
                // and which entries survive the cap of 24.
                Collections.sort(sorted, new EpisodeOrderComparator(2));
                for (WatchEntry entry : sorted) {
                    if (!"movie".equals(entry.kind) && !"episode".equals(entry.kind)) continue;
                    // Entries at 2 seconds or less count as not started and nearly complete ones
                    // as finished; e.g. a position of 2 is dropped, while 3 is kept unless
                    // isNearlyComplete says otherwise.
                    if (entry.positionSeconds <= 2 || ContentRepository.isNearlyComplete(entry.positionSeconds, entry.durationSeconds))
                        continue;
                    // Episodes with an empty parentId are never deduplicated, so each of them may
                    // appear.
                    if ("episode".equals(entry.kind) && !entry.parentId.isEmpty()) {
                        if (!seenSeries.add(entry.parentId)) continue;
                    }
                    ranked.add(entry);
                    if ("movie".equals(entry.kind)) hasMovie = true;
                    else hasSeries = true;
                    // The cap of 24 bounds the candidate pool before catalog resolution; the later
                    // caps of 12 and 4 narrow it further.
                    if (ranked.size() >= 24) break;
                }
                if (ranked.isEmpty()) return Collections.emptyList();

                // These fetches fill the repository's catalog cache ahead of resolveWatchItem;
                // failures are swallowed, so resolution and filtering go on with whatever is
                // already cached.
                if (hasMovie) try {
                    content.fetchCatalog("movie");
                } catch (Exception ignored) {
                }
                if (hasSeries) try {
                    content.fetchCatalog("series");
                } catch (Exception ignored) {
                }

                PlayerSettings settings = store.getPlayerSettings();
                boolean unlocked = store.isParentalUnlocked();
                ArrayList<CatalogItem> out = new ArrayList<>();
                for (WatchEntry prog : ranked) {
                    // Episodes belong to the series catalog, so their kind is mapped before the
                    // cache and key lookups.
                    String catKind = "episode".equals(prog.kind) ? "series" : prog.kind;
                    // With no cached catalog for the kind, settings.keepScreenOn set and parental
                    // lock still active, the entry is skipped.
                    if (!content.hasCachedCatalog(catKind) && settings.keepScreenOn && !unlocked)
                        continue;
                    CatalogItem item = content.resolveWatchItem(prog);
                    // The key combines provider id, catalog kind and category id; any key found in
                    // settings.favoriteIds excludes the item.
                    String key = ContentUtils.buildKey(item.providerId, catKind, item.categoryId);
                    if (settings.favoriteIds.contains(key)) continue;
                    ContentUtils.updateVisibility(item, settings, unlocked);
                    // Restriction is checked twice: on the saved progress flag, and on the freshly
                    // resolved item after updateVisibility has run.
                    if (prog.restricted || ContentRepository.isRestricted(item, settings)) continue;
                    item.resumePosition = prog.positionSeconds;
                    item.resumeDuration = prog.durationSeconds;
                    out.add(item);
                    if (out.size() >= 12) break;
                }
                // reorderRestrictedLast runs before truncation, so its ordering decides which
                // items survive; e.g. 7 items keep positions 0 to 3 of the reordered list.
                ContentRepository.reorderRestrictedLast(out, settings);
                // The subList is copied into a new ArrayList, so the caller gets an independent
                // list rather than a view backed by out.
                return out.size() > 4 ? new ArrayList<>(out.subList(0, 4)) : out;
            case 1:
                ContentRepository m = (ContentRepository) this.payload;
                // Device identity fields are sent verbatim as the bootstrap body, and their JSON
                // names form the request the server receives, so renaming one changes the request.
                FocusLayoutListener id = m.store.loadDeviceIdentity();
                JSONObject body = new JSONObject();
                body.put("deviceId", id.source);
                body.put("installKey", id.filters);
                body.put("deviceKey", id.buffer);
                body.put("mac", id.cache);
                body.put("macSource", id.selected);
                body.put("platform", id.metadata);
                String savedToken = m.store.loadSessionToken();
                // The saved token goes into the headers of both the bootstrap call and the resolve
                // call below.
                LinkedHashMap<String, String> hdrs = ContentRepository.buildHeaders(savedToken);
                ApiClient api = m.client;
                String respStr = api.postJson("https://app.example/v1/bootstrap", hdrs, body, 25000);
                JSONObject json = new JSONObject(respStr);
                // initialLoad defaults to true when the response omits demo.
                m.initialLoad = json.optBoolean("demo", true);
                // A non-empty token in the bootstrap reply is applied directly; an empty or
                // missing one falls back to resolving the saved token.
                if (json.has("token")) {
                    if (!json.optString("token", "").isEmpty())
                        return ContentRepository.applySession(m, json, savedToken);
                }
                MediaInfo2 session = null;
                // With no saved token and no token in the reply, the job returns null.
                if (savedToken != null && !savedToken.isEmpty()) try {
                    String resp2 = api.request("GET", "https://app.example/v1/resolve", ContentRepository.buildHeaders(savedToken), null, 25000, 1048576);
                    session = ContentRepository.applySession(m, new JSONObject(resp2), savedToken);
                } catch (LoadException e) {
                    int code = e.code;
                    // Codes 401, 402 and 403, or the reason LICENSE_EXPIRED, call logout before
                    // the error is rethrown.
                    if (code == 401 || code == 402 || code == 403 || "LICENSE_EXPIRED".equals(e.reason)) {
                        m.logout();
                        throw e;
                    }
                    // Any other LoadException falls back to the session already held in memory;
                    // the error is rethrown only when there is none.
                    session = m.session;
                    if (session == null) throw e;
                }
                return session;
            case 2:
                AppPrefs s = ((ContentRepository) this.payload).store;
                ArrayList<MovieMeta> heroes = null;
                // Reading the cached slides under the store's lock keeps this read from
                // interleaving with other code that synchronizes on the same AppPrefs.
                synchronized (s) {
                    String legacyCacheBase = "tmdb_hero_cache_v1";
                    String existingHeroes = s.prefs.getString(legacyCacheBase, "");
                    if (existingHeroes != null && !existingHeroes.isEmpty()) {
                        try {
                            JSONObject o = new JSONObject(existingHeroes);
                            // The cache entry carries its own expiry in until, as epoch
                            // milliseconds; once that time has passed, or when the entry can't be
                            // parsed, it is ignored and the network path runs.
                            if (o.optLong("until", 0L) > System.currentTimeMillis()) {
                                JSONArray arr = o.optJSONArray("slides");
                                // At least 3 stored rows and at least 3 titled slides are
                                // required; e.g. 4 rows with 2 blank titles leave 2 slides, and
                                // the cache is not used.
                                if (arr != null && arr.length() >= 3) {
                                    ArrayList<MovieMeta> slides = new ArrayList<>();
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject h = arr.optJSONObject(i);
                                        if (h == null) continue;
                                        MovieMeta slide = new MovieMeta();
                                        // Keep this mapping matching the network branch below.
                                        slide.type = h.optString("kind", "movie");
                                        slide.title = h.optString("title", "");
                                        slide.searchTitle = h.optString("searchTitle", slide.title);
                                        slide.plot = h.optString("plot", "");
                                        slide.rating = h.optString("rating", "8.0");
                                        slide.year = h.optString("year", "");
                                        slide.genres = h.optString("genres", "");
                                        slide.posterUrl = h.optString("poster", "");
                                        slide.backdropUrl = h.optString("backdrop", "");
                                        if (!slide.title.isEmpty()) slides.add(slide);
                                    }
                                    if (slides.size() >= 3) heroes = slides;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (heroes != null && !heroes.isEmpty()) return heroes;
                try {
                    String tmdbApiKey = "YOUR_TMDB_API_KEY";
                    String url = "https://api.themoviedb.org/3/trending/all/week?api_key=" + tmdbApiKey + "&language=" + "pt-BR" + "&region=" + "BR";
                    JSONObject roots = ((ContentRepository) this.payload).client.fetchJsonObject(url, 6500);
                    JSONArray rows = roots.optJSONArray("results");
                    heroes = new ArrayList<>();
                    // Up to 8 slides are kept, walking the results in order until the list is full
                    // or the rows run out.
                    if (rows != null) for (int i = 0; i < rows.length() && heroes.size() < 8; i++) {
                        JSONObject row = rows.optJSONObject(i);
                        // Null rows and rows flagged adult are skipped.
                        if (row == null || row.optBoolean("adult", false)) continue;
                        String title = ContentRepository.optTrimmed("title", row);
                        // name is tried when title is empty.
                        if (title.isEmpty()) title = ContentRepository.optTrimmed("name", row);
                        String poster = ContentRepository.optTrimmed("poster_path", row);
                        String bd = ContentRepository.optTrimmed("backdrop_path", row);
                        // A slide needs a title and at least one image path; a poster alone or a
                        // backdrop alone is enough.
                        if (title.isEmpty() || poster.isEmpty() && bd.isEmpty()) continue;
                        MovieMeta slide = new MovieMeta();
                        String mediaType = ContentRepository.optTrimmed("media_type", row);
                        // The type is series when media_type is tv, or when media_type is absent
                        // and the row has a first air date but no release date; anything else
                        // becomes movie.
                        slide.type = "tv".equals(mediaType) || mediaType.isEmpty() && !ContentRepository.optTrimmed("first_air_date", row).isEmpty() && ContentRepository.optTrimmed("release_date", row).isEmpty() ? "series" : "movie";
                        slide.title = title;
                        // The search title drops four-digit years in parentheses and any bracketed
                        // text, then trims; e.g. "Title (2024) [Dub]" becomes "Title".
                        slide.searchTitle = title.replaceAll("\\(\\d{4}\\)", "").replaceAll("\\[[^\\]]*]", "").trim();
                        slide.plot = ContentRepository.optTrimmed("overview", row);
                        double va = row.optDouble("vote_average", 8.0);
                        // Missing or non-positive scores become 8.0; Locale.US forces a dot
                        // separator, so 7.46 becomes "7.5" whatever the device locale.
                        slide.rating = String.format(Locale.US, "%.1f", va > 0 ? va : 8.0);
                        String rd = ContentRepository.optTrimmed("release_date", row);
                        String fat = ContentRepository.optTrimmed("first_air_date", row);
                        slide.year = ContentRepository.extractYear(rd, fat);
                        slide.genres = ContentRepository.genreLabels(row.optJSONArray("genre_ids"));
                        slide.posterUrl = poster.isEmpty() ? "" : "https://image.tmdb.org/t/p/w342" + poster;
                        // The backdrop prefers backdrop_path at the wider size and falls back to
                        // the poster path at that same size, so a row with only a poster still
                        // gets a backdrop.
                        slide.backdropUrl = bd.isEmpty() ? poster.isEmpty() ? "" : "https://image.tmdb.org/t/p/w780" + poster : "https://image.tmdb.org/t/p/w780" + bd;
                        heroes.add(slide);
                    }
                    // Fewer than 3 usable slides are not cached and fall through to the built-in
                    // list, as does any exception from the request or the parsing.
                    if (heroes.size() >= 3) {
                        ((ContentRepository) this.payload).store.saveHeroCache(heroes);
                        return heroes;
                    }
                } catch (Exception ignored) {
                }
                heroes = new ArrayList<>();
                // Built-in slides, one per row, with columns in the order kind, title, plot,
                // rating, year, genres, poster URL and backdrop URL; they are used when both the
                // cache and the network give nothing usable.
                String[][] fallback = {
                        {"movie", "Duna: Parte Dois", "Paul Atreides une forças com Chani e os Fremen enquanto busca vingança.", "8.3", "2024", "Ficção Científica · Aventura", "https://image.tmdb.org/t/p/w342/8b8R8l88Qje9dn9OE8PY05Nxl1X.jpg", "https://image.tmdb.org/t/p/w780/xOMo8BRK7PfcJv9JCnx7s5hj0PX.jpg"},
                        {"movie", "Gladiador II", "Lucius entra no Coliseu após seu lar ser conquistado por imperadores tirânicos.", "7.2", "2024", "Ação · Aventura", "https://image.tmdb.org/t/p/w342/2cxhvwyEwRlysAmRH4iodkvo0z5.jpg", "https://image.tmdb.org/t/p/w780/euYIwmwkmz95mnXvufEmbL6ovhZ.jpg"},
                        {"series", "O Urso", "Um jovem chef premiado retorna a Chicago para administrar a lanchonete da família.", "8.6", "2024", "Drama · Comédia", "https://image.tmdb.org/t/p/w342/sHFlbKS3WLqMnp9t2ghADIJFnuQ.jpg", "https://image.tmdb.org/t/p/w780/aJtG4txtmiRHwAAqENQHZvBs6kY.jpg"},
                        {"movie", "Divertida Mente 2", "Alegria, Tristeza, Raiva, Medo e Nojinho recebem novas emoções no QG de Riley.", "7.7", "2024", "Animação · Família", "https://image.tmdb.org/t/p/w342/9h2KgGXSmWigNTn3kQdEFFngj9i.jpg", "https://image.tmdb.org/t/p/w780/stKGOm8UyhuLPR9sZLjs5AkmncA.jpg"},
                        {"series", "Ruptura", "Mark lidera uma equipe cujas memórias do trabalho e da vida pessoal foram separadas.", "8.4", "2025", "Drama · Mistério", "https://image.tmdb.org/t/p/w342/lFf6LLrQjYldcZItzOkGmMMigP7.jpg", "https://image.tmdb.org/t/p/w780/ixgFmf1X59PUZam2qbAfskx2gQr.jpg"}
                };
                for (String[] row : fallback) {
                    MovieMeta slide = new MovieMeta();
                    slide.type = row[0];
                    slide.title = row[1];
                    // Fallback rows keep the title unchanged as the search title.
                    slide.searchTitle = row[1];
                    slide.plot = row[2];
                    slide.rating = row[3];
                    slide.year = row[4];
                    slide.genres = row[5];
                    slide.posterUrl = row[6];
                    slide.backdropUrl = row[7];
                    heroes.add(slide);
                }
                return heroes;
            case 3:
                // The cache field of the device identity is URL-encoded into the status query.
                String statusUrl = "https://app.example/api/mac/status?mac=" + ApiClient.urlEncode((String) ((ContentRepository) this.payload).store.loadDeviceIdentity().cache) + "&app=" + "exampleapp";
                JSONObject root = ((ContentRepository) this.payload).client.fetchJsonObject(statusUrl, 12000);
                JSONObject data = root.optJSONObject("license");
                // License fields may be nested under license or sit at the root; both shapes are
                // read the same way.
                if (data == null) data = root;
                // SourceOption is used here as a status record: url holds the status, label the
                // plan, isHd whether access is active, isDefault coveredByAccess, isDub
                // showTrialExpired, isSubtitled billingTrialEnabled, and quality a message text
                // that is empty when there is none.
                SourceOption info = new SourceOption();
                info.url = "trial";
                info.label = "trial";
                info.isHd = true;
                info.quality = "";
                String rawStatus = ContentRepository.optTrimmed("status", data);
                // An empty status defaults to trial, and an empty plan copies the status; e.g.
                // both empty give trial and trial.
                info.url = rawStatus.isEmpty() ? "trial" : rawStatus;
                String rawPlan = ContentRepository.optTrimmed("plan", data);
                info.label = rawPlan.isEmpty() ? info.url : rawPlan;
                int daysLeft = 7;
                // Annual or active licenses prefer expiresDaysLeft and others prefer
                // trialDaysLeft, each falling back to the other field and then to 7.
                boolean annual = "annual".equalsIgnoreCase(info.url) || "annual".equalsIgnoreCase(info.label) || "anual".equalsIgnoreCase(info.label) || "active".equalsIgnoreCase(info.url);
                if (annual) {
                    if (data.has("expiresDaysLeft")) daysLeft = data.optInt("expiresDaysLeft", 7);
                    else daysLeft = data.optInt("trialDaysLeft", 7);
                } else {
                    if (data.has("trialDaysLeft")) daysLeft = data.optInt("trialDaysLeft", 7);
                    else daysLeft = data.optInt("expiresDaysLeft", 7);
                }
                data.optInt("daysRemaining", daysLeft);
                boolean expiredStatus = "expired".equalsIgnoreCase(info.url) || "blocked".equalsIgnoreCase(info.url);
                info.isDefault = data.optBoolean("coveredByAccess", false);
                info.isDub = data.optBoolean("showTrialExpired", false);
                info.isSubtitled = data.optBoolean("billingTrialEnabled", false);
                // An expired or blocked status forces access inactive whatever isActive says;
                // isActive itself defaults to true.
                info.isHd = !expiredStatus && data.optBoolean("isActive", true);
                // Branches run in priority order: blocked wins first, then a disabled billing
                // trial or coverage by access, both of which force access active with no message.
                if ("blocked".equalsIgnoreCase(info.url)) {
                    info.isHd = false;
                    info.isDub = false;
                    info.quality = "Dispositivo bloqueado — contate o suporte em app.example";
                } else if (!info.isSubtitled) {
                    info.isHd = true;
                    info.isDub = false;
                    info.quality = "";
                } else if (info.isDefault) {
                    info.isHd = true;
                    info.isDub = false;
                    info.quality = "";
                } else if (info.isSubtitled && !info.isDub && info.isHd) {
                    info.quality = "";
                } else if (info.isSubtitled && (info.isDub || "expired".equalsIgnoreCase(info.url)) && !info.isHd && !info.isDefault) {
                    info.isHd = false;
                    info.isDub = true;
                    info.quality = "Teste vencido · app.example/my/login";
                } else info.quality = "";
                return info;
            case 4:
                ContentRepository cCaption = (ContentRepository) this.payload;
                // Caches are invalidated before anything else, so the demo path also returns with
                // its caches invalidated.
                cCaption.invalidateCaches();
                // Demo mode skips the server and returns the current session unchanged.
                if (cCaption.demoMode) {
                    return cCaption.session;
                }
                String tokenRef = cCaption.store.loadSessionToken();
                // A missing token is reported as a LoadException with SESSION_EXPIRED and code
                // 401.
                if (tokenRef == null || tokenRef.isEmpty())
                    throw new LoadException("SESSION_EXPIRED", "Faça login novamente.", 401);
                LinkedHashMap<String, String> hd = ContentRepository.buildHeaders(tokenRef);
                String resolvedJson = cCaption.client.request("GET", "https://app.example/v1/resolve", hd, null, 25000, 1048576);
                return ContentRepository.applySession(cCaption, new JSONObject(resolvedJson), tokenRef);
        }
        // Mode 0 is Context.MODE_PRIVATE.
        return ((Context) this.payload).getSharedPreferences("google_sdk_flags", 0);
    }
}
