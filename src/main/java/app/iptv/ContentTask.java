/*
 * Loads detail data for a catalog item on a background thread, with the mode picking the job. Mode
 * 0 completes a movie's details, mode 1 builds a series' episode group, mode 2 fetches a short
 * programme guide, and every other mode fetches the full guide table. Modes 0 and 1 first
 * recompute the item's visibility from player settings and the parental unlock state. They refuse
 * adult items with a 423 LoadException before any request. These modes read the shared
 * ContentRepository's session and its AppPrefs store for watch progress and cached metadata. Mode
 * 1 also uses its detail cache, touched only under the repository lock. Missing descriptive fields
 * may be filled later by a DispatchTask queued through the ApiClient.
 */
package app.iptv;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import app.update.CodecHelper;

public final class ContentTask implements Callable {
    public final int mode;
    public final ContentRepository repository;
    public final CatalogItem item;

    public ContentTask(ContentRepository repository, CatalogItem item, int mode) {
        this.mode = mode;
        this.repository = repository;
        this.item = item;
    }

    @Override
    public final Object call() throws LoadException {
        switch (mode) {
        case 0: {
            ContentRepository repository = this.repository;
            PlayerSettings settings = repository.store.getPlayerSettings();
            AppPrefs store = repository.store;
            boolean parentalUnlocked = store.isParentalUnlocked();
            CatalogItem item = this.item;
            // Visibility is recomputed before the adult check below, so that check reflects the
            // present settings and unlock state.
            ContentUtils.updateVisibility(item, settings, parentalUnlocked);
            if (item.adult) {
                // The error carries code PARENTAL_PIN_REQUIRED and status 423, and nothing is
                // fetched or cached for a blocked item.
                throw new LoadException("PARENTAL_PIN_REQUIRED", "Digite o PIN parental para abrir.", 423);
            }
            PanelConfig extra;
            // Demo mode, a missing session, or a session without panel config skip all network
            // work. They only merge watch state in the else branch.
            if (!repository.demoMode && repository.session != null && (extra = repository.session.extra) != null) {
                ApiClient apiClient = repository.client;
                // Only movies on a panel that is not m3u, with a non-empty base url,
                // query get_vod_info.
                if ("movie".equals(item.kind) && !"m3u".equalsIgnoreCase(extra.type) && !extra.url.isEmpty()) {
                    String url = extra.url + "/player_api.php?username=" + ApiClient.urlEncode(extra.username) + "&password=" + ApiClient.urlEncode(extra.password) + "&action=get_vod_info&vod_id=" + ApiClient.urlEncode(item.id);
                    // Any exception from get_vod_info is swallowed, so the item keeps the fields
                    // it already had and loading continues with watch state.
                    try {
                        JSONObject root = apiClient.fetchJsonObject(url, 6000);
                        JSONObject info = root.optJSONObject("info");
                        JSONObject data = root.optJSONObject("movie_data");
                        if (info != null) {
                            // Each field is overwritten only by a non-blank trimmed value, so an
                            // empty panel field never erases data already on the item.
                            if (!ContentRepository.optTrimmed("plot", info).isEmpty()) {
                                item.plot = ContentRepository.optTrimmed("plot", info);
                            }
                            if (!ContentRepository.optTrimmed("movie_image", info).isEmpty()) {
                                item.imageUrl = ContentRepository.optTrimmed("movie_image", info);
                            }
                            if (!ContentRepository.optTrimmed("genre", info).isEmpty()) {
                                item.genre = ContentRepository.optTrimmed("genre", info);
                            }
                            if (!ContentRepository.optTrimmed("cast", info).isEmpty()) {
                                item.cast = ContentRepository.optTrimmed("cast", info);
                            }
                            if (!ContentRepository.optTrimmed("director", info).isEmpty()) {
                                item.director = ContentRepository.optTrimmed("director", info);
                            }
                            if (!ContentRepository.optTrimmed("rating", info).isEmpty()) {
                                item.rating = ContentRepository.optTrimmed("rating", info);
                            }
                            if (!ContentRepository.optTrimmed("releasedate", info).isEmpty()) {
                                item.year = ContentRepository.extractYear(ContentRepository.optTrimmed("releasedate", info), item.year);
                            }
                            // optInt returns the current duration when duration_secs is absent or
                            // not numeric.
                            item.durationSecs = info.optInt("duration_secs", item.durationSecs);
                        }
                        // container_extension comes from movie_data, not info, and is copied only
                        // when non-blank.
                        if (data != null && !ContentRepository.optTrimmed("container_extension", data).isEmpty()) {
                            item.containerExtension = ContentRepository.optTrimmed("container_extension", data);
                        }
                    } catch (Exception e) {
                    }
                }
                // Watch state is merged after the panel data and before enrichment, and it is also
                // merged on the no-session branch below.
                ContentRepository.applyWatchState(repository, item);
                // Enrichment runs only for non-local items with showSubtitles on and TMDB
                // available, and only if plot, genre or poster is still missing.
                if (!ContentRepository.isFlaggedOrAdult(item) && settings.showSubtitles && repository.session.tmdbAvailable) {
                    if (item.plot.isEmpty() || item.genre.isEmpty() || ContentUtils.isPlaceholderImage(item.imageUrl)) {
                        String locale = settings.locale;
                        if (!ContentRepository.isFlaggedOrAdult(item)) {
                            MediaInfo2 session = repository.session;
                            if (session != null && !session.token.isEmpty()) {
                                String mediaType = "series".equals(item.kind) ? "series" : "movie";
                                // The metadata cache key is kind|name|locale, for example
                                // series|Example|pt-BR. Any kind other than series maps to movie,
                                // and a null locale becomes pt-BR.
                                JSONObject cached = store.getCachedMetadata(mediaType + "|" + item.name + "|" + (locale == null ? "pt-BR" : locale));
                                if (cached != null) {
                                    // A cache hit fills the fields synchronously and returns at
                                    // once, so no background task is queued.
                                    ContentRepository.applyMetadataFields(item, cached);
                                    return item;
                                }
                            }
                        }
                        // Reached on a cache miss or when the session token is empty. The mode-3
                        // DispatchTask runs asynchronously, so the item returned below may still
                        // lack plot, genre or poster.
                        apiClient.executeInBackground(new DispatchTask(this, item, locale, 3));
                    }
                }
                return item;
            } else {
                ContentRepository.applyWatchState(repository, item);
                return item;
            }
        }
        case 1: {
            PlayerSettings settings = this.repository.store.getPlayerSettings();
            boolean parentalUnlocked = this.repository.store.isParentalUnlocked();
            ContentUtils.updateVisibility(this.item, settings, parentalUnlocked);
            CatalogItem item = this.item;
            if (item.adult) {
                throw new LoadException("PARENTAL_PIN_REQUIRED", "Digite o PIN parental para abrir.", 423);
            }
            ContentRepository repository = this.repository;
            // Demo mode returns a fixed one-season group of two episodes with slugs 301 and 302 (e
            // + 300 for e = 1, 2), without touching the cache.
            if (repository.demoMode) {
                MediaGroup media = new MediaGroup();
                media.mediaItem = item;
                media.episodes.add("1");
                for (int e = 1; e <= 2; e++) {
                    EpisodeInfo episode = new EpisodeInfo();
                    episode.title = "media-demo";
                    episode.showTitle = item.id;
                    episode.slug = String.valueOf(e + 300);
                    episode.season = "1";
                    episode.episode = String.valueOf(e);
                    episode.episodeTitle = CodecHelper.concatInt("Episódio Demonstração ", e);
                    episode.description = "Episódio original para teste local.";
                    media.related.add(episode);
                }
                return media;
            }
            MediaGroup cachedDetail;
            // detailCache is read and written only while holding the repository monitor, matching
            // the put further down.
            synchronized (repository) {
                cachedDetail = (MediaGroup) this.repository.detailCache.get(this.item.id);
            }
            // A cached group is not refetched. Instead, the parts that depend on the current item
            // and the stored progress are rewritten in place on the shared cached object.
            if (cachedDetail != null) {
                CatalogItem cachedItem = cachedDetail.mediaItem;
                if (cachedItem != null) {
                    CatalogItem current = this.item;
                    cachedItem.hidden = current.hidden;
                    cachedItem.adult = current.adult;
                }
                ContentRepository repositoryProgress = this.repository;
                LinkedHashMap<String, WatchEntry> cachedProgress = repositoryProgress.store.snapshotPlayProgress(repositoryProgress.getCacheKey());
                Iterator iterator = cachedDetail.related.iterator();
                while (iterator.hasNext()) {
                    EpisodeInfo episode = (EpisodeInfo) iterator.next();
                    CatalogItem current = this.item;
                    episode.thumbnailUrl = current.categoryId;
                    episode.hd = current.locked;
                    episode.dubbed = current.flagged;
                    episode.subtitled = current.hidden;
                    episode.adult = current.adult;
                    // Progress is looked up as episode:<slug>, for example episode:302. With no
                    // entry, both copied values reset to 0.
                    WatchEntry play = cachedProgress.get("episode:" + episode.slug);
                    episode.rating = play != null ? play.positionSeconds : 0D;
                    episode.duration = play != null ? play.durationSeconds : 0D;
                }
                return cachedDetail;
            } else {
                MediaInfo2 mediaSession = this.repository.session;
                PanelConfig config = mediaSession != null ? mediaSession.extra : null;
                if (config == null) {
                    // Without panel config the call fails with code SESSION_EXPIRED and status
                    // 401.
                    throw new LoadException("SESSION_EXPIRED", "Sessão expirada.", 401);
                }
                if ("m3u".equalsIgnoreCase(config.type)) {
                    // For an m3u panel no request is made. A group holding only the item is
                    // returned and is not put in the cache.
                    MediaGroup media = new MediaGroup();
                    media.mediaItem = this.item;
                    return media;
                } else {
                    String url = config.url + "/player_api.php?username=" + ApiClient.urlEncode(config.username) + "&password=" + ApiClient.urlEncode(config.password) + "&action=get_series_info&series_id=" + ApiClient.urlEncode(this.item.id);
                    ApiClient apiClient = this.repository.client;
                    // Unlike the movie path, failures here are not caught. An error from
                    // get_series_info reaches the caller as an exception, and nothing is cached.
                    JSONObject root = apiClient.fetchJsonObject(url, 35000);
                    MediaGroup media = new MediaGroup();
                    media.mediaItem = this.item;
                    JSONObject info = root.optJSONObject("info");
                    if (info != null) {
                        if (!ContentRepository.optTrimmed("plot", info).isEmpty()) {
                            this.item.plot = ContentRepository.optTrimmed("plot", info);
                        }
                        if (!ContentRepository.optTrimmed("cover", info).isEmpty()) {
                            this.item.imageUrl = ContentRepository.optTrimmed("cover", info);
                        }
                        if (!ContentRepository.optTrimmed("genre", info).isEmpty()) {
                            this.item.genre = ContentRepository.optTrimmed("genre", info);
                        }
                        if (!ContentRepository.optTrimmed("cast", info).isEmpty()) {
                            this.item.cast = ContentRepository.optTrimmed("cast", info);
                        }
                        if (!ContentRepository.optTrimmed("director", info).isEmpty()) {
                            this.item.director = ContentRepository.optTrimmed("director", info);
                        }
                        if (!ContentRepository.optTrimmed("rating", info).isEmpty()) {
                            this.item.rating = ContentRepository.optTrimmed("rating", info);
                        }
                        if (!ContentRepository.optTrimmed("releaseDate", info).isEmpty()) {
                            this.item.year = ContentRepository.extractYear(ContentRepository.optTrimmed("releaseDate", info), this.item.year);
                        }
                    }
                    ContentRepository repositoryProgress = this.repository;
                    LinkedHashMap<String, WatchEntry> progressMap = repositoryProgress.store.snapshotPlayProgress(repositoryProgress.getCacheKey());
                    LinkedHashSet<String> seenSlugs = new LinkedHashSet<>();
                    ContentRepository.collectEpisodes(root.opt("episodes"), this.item, "1", progressMap, seenSlugs, media.related, 0);
                    // Sorting before collecting seasons makes media.episodes list distinct seasons
                    // in the comparator's order. The LinkedHashSet drops repeats but keeps
                    // first-seen order, so seasons 1,1,2,2 give [1, 2].
                    Collections.sort(media.related, new EpisodeOrderComparator(6));
                    Set<String> season = new LinkedHashSet<>();
                    Iterator iterator = media.related.iterator();
                    while (iterator.hasNext()) {
                        season.add(((EpisodeInfo) iterator.next()).season);
                    }
                    media.episodes.addAll(season);
                    // The group is cached before enrichment is queued, so later calls can get it
                    // from the cache before the mode-4 DispatchTask below has run.
                    synchronized (this.repository) {
                        this.repository.detailCache.put(this.item.id, media);
                    }
                    CatalogItem current = this.item;
                    if (!ContentRepository.isFlaggedOrAdult(current) && settings.showSubtitles && this.repository.session.tmdbAvailable) {
                        // Unlike mode 0, only an empty plot or a placeholder image triggers
                        // enrichment here. A missing genre does not, and no metadata cache is
                        // consulted.
                        if (this.item.plot.isEmpty() || ContentUtils.isPlaceholderImage(this.item.imageUrl)) {
                            String locale = settings.locale;
                            apiClient = this.repository.client;
                            apiClient.executeInBackground(new DispatchTask(this, this.item, locale, 4));
                        }
                    }
                    return media;
                }
            }
        }
        case 2: {
            CatalogItem current = this.item;
            List listings;
            // A null or adult item yields an empty list with no request. The adult flag is read as
            // it stands, without recomputing visibility as modes 0 and 1 do.
            if (current != null && !current.adult) {
                ContentRepository repository = this.repository;
                if (repository.demoMode) {
                    listings = ContentRepository.demoProgrammes();
                } else {
                    MediaInfo2 session = repository.session;
                    PanelConfig config = session != null ? session.extra : null;
                    if (config == null) {
                        listings = Collections.emptyList();
                    } else {
                        // Short guide limited to 10 entries; parsePrograms gets false here and
                        // true in the full-table branch.
                        String url = config.url + "/player_api.php?username=" + ApiClient.urlEncode(config.username) + "&password=" + ApiClient.urlEncode(config.password) + "&action=get_short_epg&stream_id=" + ApiClient.urlEncode(current.id) + "&limit=10";
                        // If the response has no epg_listings array, optJSONArray yields null and
                        // that null is what parsePrograms receives.
                        listings = ContentRepository.parsePrograms(repository, repository.client.fetchJsonObject(url, 20000).optJSONArray("epg_listings"), false);
                    }
                }
            } else {
                listings = Collections.emptyList();
            }
            return listings;
        }
        // This branch differs from mode 2 only in the action, the absent limit, the 25000 passed
        // to fetchJsonObject, and the true flag given to parsePrograms.
        default: {
            CatalogItem current = this.item;
            List listings;
            if (current != null && !current.adult) {
                ContentRepository repository = this.repository;
                if (repository.demoMode) {
                    listings = ContentRepository.demoProgrammes();
                } else {
                    MediaInfo2 session = repository.session;
                    PanelConfig config = session != null ? session.extra : null;
                    if (config == null) {
                        listings = Collections.emptyList();
                    } else {
                        String url = config.url + "/player_api.php?username=" + ApiClient.urlEncode(config.username) + "&password=" + ApiClient.urlEncode(config.password) + "&action=get_simple_data_table&stream_id=" + ApiClient.urlEncode(current.id);
                        listings = ContentRepository.parsePrograms(repository, repository.client.fetchJsonObject(url, 25000).optJSONArray("epg_listings"), true);
                    }
                }
            } else {
                listings = Collections.emptyList();
            }
            return listings;
        }
        }
    }
}
