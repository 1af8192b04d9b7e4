/*
 * Builds the catalog index (groups plus items) for one category of a playlist and returns it as a
 * CategoryIndex. For M3U playlists it first returns any index already in the repository's
 * catalogCache. Otherwise it streams the playlist through M3uLineParser into per-type group and
 * item lists, then marks groups whose items are all locked or flagged. It fills the cache only if
 * the repository's generation and session still match the snapshots taken at construction. Other
 * playlist types are handed to ContentRepository.fetchCategoryIndex with the same snapshots.
 */
package app.iptv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public final class PlaylistLoadTask implements Callable {
    public final ContentRepository client;
    /**
     * Snapshot of the repository generation, compared with manager.generation before the cache is
     * written.
     */
    public final int version;
    /**
     * Snapshot of the session this load belongs to, compared by identity with manager.session
     * before caching.
     */
    public final MediaInfo2 account;
    public final PanelConfig playlist;
    public final String category;

    public PlaylistLoadTask(int version, MediaInfo2 account, PanelConfig playlist, ContentRepository client, String category) {
        this.client = client;
        this.playlist = playlist;
        this.category = category;
        this.version = version;
        this.account = account;
    }

    @Override
    public final Object call() throws LoadException {
        // Only M3U playlists are parsed here. Other playlist types load through fetchCategoryIndex.
        if ("m3u".equalsIgnoreCase(this.playlist.type)) {
            ContentRepository manager = this.client;
            PanelConfig playlist = this.playlist;
            String category = this.category;
            int version = this.version;
            MediaInfo2 account = this.account;
            // Reads the cache under the same repository lock that guards the writes below, so a
            // finished load by another task is seen here.
            synchronized (manager) {
                CategoryIndex existing = (CategoryIndex) manager.catalogCache.get(category);
                if (existing != null) {
                    return existing;
                }
            }
            // The m3uUrl field is preferred and the url field is used when it is empty.
            // If both are empty, the load fails with 400.
            String url = playlist.m3uUrl.isEmpty() ? playlist.url : playlist.m3uUrl;
            if (url.isEmpty()) {
                throw new LoadException("M3U_URL_REQUIRED", "URL da lista M3U ausente.", 400);
            }
            java.util.Map groupsByType = new HashMap();
            groupsByType.put("live", new ArrayList());
            groupsByType.put("movie", new ArrayList());
            groupsByType.put("series", new ArrayList());
            java.util.Map groupIndexesByType = new HashMap();
            groupIndexesByType.put("live", new HashMap());
            groupIndexesByType.put("movie", new HashMap());
            groupIndexesByType.put("series", new HashMap());
            java.util.Map itemsByType = new HashMap();
            itemsByType.put("live", new ArrayList());
            itemsByType.put("movie", new ArrayList());
            itemsByType.put("series", new ArrayList());
            // Single-element arrays give M3uLineParser mutable slots it can share across lines;
            // the initial group name is "Geral".
            String[] currentGroupName = new String[]{"Geral"};
            String[] currentItemName = new String[]{""};
            String[] currentCustomSid = new String[]{""};
            int[] currentAttributeCount = new int[1];
            // The description is the session's providerId when a session exists, otherwise the
            // playlist id.
            String playlistDescription = manager.session != null ? manager.session.providerId : playlist.id;
            manager.client.streamM3u(url, 45000, new M3uLineParser(currentGroupName, currentCustomSid, currentItemName, currentAttributeCount, groupIndexesByType, groupsByType, playlistDescription, itemsByType));
            for (String type : new String[]{"live", "movie", "series"}) {
                HashMap totalByGroup = new HashMap();
                java.util.Map dateOrder = new HashMap();
                // Counts every item per categoryId, plus a second count of items that are locked
                // or flagged.
                for (CatalogItem item : (List<CatalogItem>) itemsByType.get(type)) {
                    totalByGroup.put(item.categoryId, (totalByGroup.containsKey(item.categoryId)
                            ? (Integer) totalByGroup.get(item.categoryId)
                            : 0) + 1);
                    if (item.locked || item.flagged) {
                        dateOrder.put(item.categoryId, (dateOrder.containsKey(item.categoryId)
                                ? (Integer) dateOrder.get(item.categoryId)
                                : 0) + 1);
                    }
                }
                // A group whose items are all flagged gets flagged itself
                for (MediaTrack group : (List<MediaTrack>) groupsByType.get(type)) {
                    // Groups are matched to item counts by title against the items' categoryId.
                    Integer total = (Integer) totalByGroup.get(group.title);
                    Integer flaggedCount = (Integer) dateOrder.get(group.title);
                    // For example, a group with 3 items that are all locked or flagged is marked
                    // selected; with only 2 of 3 it is left alone, and a group with no items is
                    // never marked.
                    if (total != null && total > 0 && flaggedCount != null && flaggedCount.intValue() == total.intValue()) {
                        group.selected = true;
                    }
                }
            }
            synchronized (manager) {
                // The session or generation changed while parsing, so the result is returned to
                // this caller only and the cache is left as it is.
                if (version != manager.generation || account != manager.session) {
                    return new CategoryIndex((List) groupsByType.get(category), (List) itemsByType.get(category));
                }
                // All three types are cached from one parse, so later requests for the other types
                // hit the early return above.
                manager.catalogCache.put("live", new CategoryIndex((List) groupsByType.get("live"), (List) itemsByType.get("live")));
                manager.catalogCache.put("movie", new CategoryIndex((List) groupsByType.get("movie"), (List) itemsByType.get("movie")));
                manager.catalogCache.put("series", new CategoryIndex((List) groupsByType.get("series"), (List) itemsByType.get("series")));
                manager.refreshPending = true;
                return (CategoryIndex) manager.catalogCache.get(category);
            }
        }
        // Non-M3U path: the snapshot taken at construction is passed on to fetchCategoryIndex.
        ContentRepository manager = this.client;
        CategoryIndex result = ContentRepository.fetchCategoryIndex(this.version, this.account, this.playlist, manager, this.category);
        return result;
    }
}
