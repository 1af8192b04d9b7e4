/*
 * Builds one page of a catalog screen: the group headers with their counts and the items for the
 * chosen group, search or special view. A session with non-null extra is required, and refresh
 * clears the repository caches first. The favorites and history categories are built from the
 * watch-progress snapshot and returned early. For live, movie and series the category index is
 * loaded and a background live load may be started. Then a recently-viewed or continue-watching
 * list is built, groups are assembled with plain groups ahead of protected ones, and the items are
 * filtered and sorted. Movie and series searches also return up to 24 matches from the other type.
 */
package app.iptv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public final class SectionLoadTask implements Callable {
    public final ContentRepository client;
    public final boolean refresh;
    public final String category;
    public final String search;
    public final String sortOrder;
    /**
     * Either one of the special ids compared below, a category id to filter on, or empty/null for
     * every item.
     */
    public final String group;

    public SectionLoadTask(ContentRepository client, boolean refresh, String category, String search, String sortOrder, String group) {
        this.client = client;
        this.refresh = refresh;
        this.category = category;
        this.search = search;
        this.sortOrder = sortOrder;
        this.group = group;
    }

    @Override
    public final Object call() throws LoadException {
        ContentRepository client = this.client;
        MediaInfo2 activeSession = client.session;
        // A session without extra is treated the same as no session and fails with 401.
        if (activeSession == null || activeSession.extra == null) {
            throw new LoadException("SESSION_EXPIRED", "Faça login para continuar.", 401);
        }
        if (refresh) {
            // Caches are cleared before anything is read, so the rest of this call loads fresh
            // catalogs.
            client.invalidateCaches();
        }
        PlayerSettings settings = client.store.getPlayerSettings();
        boolean adultVisible = client.store.isParentalUnlocked();
        String cacheKey = client.getCacheKey();
        // Entries in this snapshot are looked up by "kind:id" keys, as in the item loops below.
        LinkedHashMap history = client.store.snapshotPlayProgress(cacheKey);
        if ("favorites".equals(category) || "history".equals(category)) {
            ContentRepository client2 = this.client;
            boolean hasLive = false;
            boolean hasMovies = false;
            boolean hasSeries = false;
            // Any kind other than live or movie, for example episode, counts as series.
            for (WatchEntry historyEntry : (Collection<WatchEntry>) history.values()) {
                if ("live".equals(historyEntry.kind)) {
                    hasLive = true;
                } else if ("movie".equals(historyEntry.kind)) {
                    hasMovies = true;
                } else {
                    hasSeries = true;
                }
            }
            // Make sure the catalogs referenced by the history are loaded
            if (hasLive) {
                // Load failures are swallowed so the list can still be built from whatever
                // catalogs are available.
                try {
                    client2.fetchCatalog("live");
                } catch (Exception ignored) {
                }
            }
            if (hasMovies) {
                try {
                    client2.fetchCatalog("movie");
                } catch (Exception ignored) {
                }
            }
            if (hasSeries) {
                try {
                    client2.fetchCatalog("series");
                } catch (Exception ignored) {
                }
            }
            List allItems = new ArrayList();
            for (WatchEntry entry : (Collection<WatchEntry>) history.values()) {
                // By the ternary's precedence, favorites keeps only favorite entries, including
                // live ones. History drops entries with updatedAt <= 0 and every live entry.
                if ("favorites".equals(category) ? !entry.favorite : entry.updatedAt <= 0L || "live".equals(entry.kind)) continue;
                // Episode entries use the series type when their key is built.
                String entryType = "episode".equals(entry.kind) ? "series" : entry.kind;
                CatalogItem item = this.client.resolveWatchItem(entry);
                String key = ContentUtils.buildKey(item.providerId, entryType, item.categoryId);
                // Items whose key is in favoriteIds are skipped here and in every other item loop
                // of this method.
                if (settings.favoriteIds.contains(key)) continue;
                ContentUtils.updateVisibility(item, settings, adultVisible);
                if ("history".equals(category)) {
                    if (entry.restricted) continue;
                    if (ContentRepository.isRestricted(item, settings)) continue;
                }
                // If this type's catalog is not cached, keepScreenOn is set and adult content is
                // hidden, the item is marked adult, which removes it from any non-empty search
                // below.
                if (!this.client.hasCachedCatalog(entryType) && settings.keepScreenOn && !adultVisible) item.adult = true;
                // Adult items pass only when the search is null or blank; every item must also
                // satisfy matchesCategoryFilter.
                if ((search == null || search.trim().isEmpty() || !item.adult) && ContentRepository.matchesCategoryFilter(item, search)) {
                    allItems.add(item);
                }
            }
            ContentRepository.sortItems(sortOrder, allItems);
            ContentRepository.reorderRestrictedLast(allItems, settings);
            // The result has no groups and zero for the counters and offsets; the item count
            // equals the list size.
            return new ListPage(Collections.emptyList(), allItems, allItems.size(), 0, 0, "", 0, null);
        }
        CategoryIndex index = client.fetchCatalog(category);
        // A background live load starts only when not in demo mode, no refresh is pending and none
        // is already running, and only for non-M3U sessions. Setting catalogLoading first keeps a
        // second call from starting another one.
        if ("live".equals(category) && !client.demoMode && !client.refreshPending && !client.catalogLoading) {
            ContentRepository liveClient = this.client;
            MediaInfo2 accountSnapshot = liveClient.session;
            int versionSnapshot = liveClient.generation;
            if (accountSnapshot != null && accountSnapshot.extra != null && !"m3u".equalsIgnoreCase(accountSnapshot.extra.type)) {
                liveClient.catalogLoading = true;
                liveClient.client.executeInBackground(new PlaylistLoadTask2(liveClient, versionSnapshot, accountSnapshot));
            }
        }
        boolean groupRecent = "__dal_red_recent__".equals(group);
        boolean groupContinue = "__dal_red_continue__".equals(group);
        boolean groupFavorites = "__dal_red_fav__".equals(group);
        java.util.Map groupCounts = new HashMap();
        int favoriteCount = 0;
        int totalCount = 0;
        // totalCount counts every item that is not skipped, and groupCounts splits the same count
        // by categoryId. favoriteCount only counts non-adult items whose history entry is a
        // favorite.
        for (CatalogItem item : (List<CatalogItem>) index.extras) {
            String favKey = ContentUtils.buildKey(item.providerId, category, item.categoryId);
            if (settings.favoriteIds.contains(favKey)) continue;
            ContentUtils.updateVisibility(item, settings, adultVisible);
            // String.valueOf turns a null kind into "null" instead of throwing.
            WatchEntry e = (WatchEntry) history.get(String.valueOf(item.kind) + ":" + item.id);
            totalCount++;
            groupCounts.put(item.categoryId, groupCounts.containsKey(item.categoryId) ? (Integer) groupCounts.get(item.categoryId) + 1 : 1);
            if (!item.adult && e != null && e.favorite) {
                favoriteCount++;
            }
        }
        List liveRecent = Collections.emptyList();
        if ("live".equals(category)) {
            List recentEntries = new ArrayList();
            for (WatchEntry entry : (Collection<WatchEntry>) history.values()) {
                if ("live".equals(entry.kind) && entry.updatedAt > 0L) {
                    recentEntries.add(entry);
                }
            }
            // Recent live entries are ordered by the comparator before matching, so the cap of 40
            // keeps the first entries in that order.
            Collections.sort(recentEntries, new EpisodeOrderComparator(5));
            liveRecent = new ArrayList();
            // Lookup by id; if two items share an id, the later one wins.
            java.util.Map itemsById = new HashMap(index.extras.size());
            for (CatalogItem itemFromList : (List<CatalogItem>) index.extras) {
                itemsById.put(itemFromList.id, itemFromList);
            }
            for (WatchEntry e3 : (List<WatchEntry>) recentEntries) {
                if (e3.restricted) continue;
                CatalogItem c = (CatalogItem) itemsById.get(e3.id);
                if (c == null) continue;
                // An entry is dropped if it is restricted, missing from the catalog, hidden,
                // locked, adult, flagged, skipped by key or matched by the adult-text check. It is
                // also dropped if it is still adult or hidden after the visibility update.
                boolean excluded = c.hidden || c.locked || c.adult || c.flagged;
                if (!excluded) {
                    String fav = ContentUtils.buildKey(c.providerId, "live", c.categoryId);
                    if (!settings.favoriteIds.contains(fav)) {
                        if (!ContentUtils.matchesAdultText(c.name, c.categoryName)) {
                            ContentUtils.updateVisibility(c, settings, adultVisible);
                            if (!c.adult && !c.hidden) {
                                liveRecent.add(ContentRepository.withWatchState(c, e3));
                                if (liveRecent.size() >= 40) break;
                            }
                        }
                    }
                }
            }
        }
        List continueItems = Collections.emptyList();
        if ("movie".equals(category) || "series".equals(category)) {
            List entries = new ArrayList();
            for (WatchEntry entry2 : (Collection<WatchEntry>) history.values()) {
                // Movies keep only movie entries and series keep only episode entries.
                if (("movie".equals(category) && !"movie".equals(entry2.kind)) || ("series".equals(category) && !"episode".equals(entry2.kind))) continue;
                double position = entry2.positionSeconds;
                // Only partly watched entries qualify: the position must be above 2 seconds (1.5
                // is dropped) and not nearly complete for the entry's duration.
                if (!(position <= 2.0) && !ContentRepository.isNearlyComplete(position, entry2.durationSeconds)) {
                    entries.add(entry2);
                }
            }
            Collections.sort(entries, new EpisodeOrderComparator(4));
            continueItems = new ArrayList();
            Set seen = new LinkedHashSet();
            java.util.Map itemsById2 = new HashMap(index.extras.size());
            for (CatalogItem itemFromList2 : (List<CatalogItem>) index.extras) {
                itemsById2.put(itemFromList2.id, itemFromList2);
            }
            for (WatchEntry e4 : (List<WatchEntry>) entries) {
                boolean idKey = "series".equals(category);
                // For series, episodes map to their parent id and the seen set keeps only the
                // first episode of each series in sorted order. Movies are not deduplicated.
                String key = "episode".equals(e4.kind) ? e4.parentId : e4.id;
                if (idKey && !seen.add(key)) continue;
                CatalogItem c2 = (CatalogItem) itemsById2.get(key);
                if (c2 != null) {
                    String favKey = ContentUtils.buildKey(c2.providerId, category, c2.categoryId);
                    if (!settings.favoriteIds.contains(favKey)) {
                        ContentUtils.updateVisibility(c2, settings, adultVisible);
                        if (!e4.restricted && !ContentRepository.isRestricted(c2, settings)) {
                            continueItems.add(ContentRepository.withWatchState(c2, e4));
                        }
                    }
                }
            }
        }
        ArrayList groups = new ArrayList();
        if ("live".equals(category)) {
            groups.add(new MediaTrack("__dal_red_recent__", "Vistos recentemente", false, false, liveRecent.size()));
        } else if ("movie".equals(category) || "series".equals(category)) {
            groups.add(new MediaTrack("__dal_red_continue__", "Continuar assistindo", false, false, continueItems.size()));
        }
        groups.add(new MediaTrack("", "Todos", false, false, totalCount));
        groups.add(new MediaTrack("__dal_red_fav__", "Favoritos", false, false, favoriteCount));
        List visibleGroups = new ArrayList();
        List protectedGroups = new ArrayList();
        for (MediaTrack group : (List<MediaTrack>) index.items) {
            // The group key is built from the session providerId, not from an item's playlist id.
            String groupKey = ContentUtils.buildKey(client.session.providerId, category, group.title);
            if (settings.favoriteIds.contains(groupKey)) continue;
            Integer dynamicCount = (Integer) groupCounts.get(group.title);
            // Falls back to the group's stored position value as its count when no item carried
            // this group's title as categoryId.
            int count = dynamicCount != null ? dynamicCount.intValue() : group.position;
            // Groups with a count of 0 are dropped unless they are selected.
            if (count > 0 || group.selected) {
                // A group is restricted if its key is in recentIds, or if keepScreenOn is set and
                // the group is selected. It is shown as locked, with a replacement title, only
                // while adult content is hidden.
                boolean restricted = settings.recentIds.contains(groupKey) || (settings.keepScreenOn && group.selected);
                boolean locked = restricted && !adultVisible;
                MediaTrack g = new MediaTrack(group.title, locked ? "Conteúdo protegido" : ContentRepository.cleanTitle(group.subtitle), locked, group.selected, count);
                // Locked, selected or recentIds groups go to the protected list, which is appended
                // after the visible groups. This holds even when adult content is visible and the
                // group is not locked.
                if (!locked && !group.selected && !settings.recentIds.contains(groupKey)) {
                    visibleGroups.add(g);
                } else {
                    protectedGroups.add(g);
                }
            }
        }
        groups.addAll(visibleGroups);
        groups.addAll(protectedGroups);
        String search = this.search;
        boolean hasSearch = search != null && !search.trim().isEmpty();
        boolean isLive = "live".equals(category);
        List<CatalogItem> items = Collections.emptyList();
        // The recent view filters by channel-name score and the continue view by
        // matchesCategoryFilter; both keep their existing order.
        if (groupRecent) {
            if (hasSearch) {
                ArrayList targ = new ArrayList();
                for (CatalogItem item : (List<CatalogItem>) liveRecent) {
                    if (ContentUtils.matchChannelScore(item.name, search) > 0) targ.add(item);
                }
                items = targ;
            } else {
                items = liveRecent;
            }
        } else if (groupContinue) {
            if (hasSearch) {
                ArrayList targ = new ArrayList();
                for (CatalogItem item : (List<CatalogItem>) continueItems) {
                    if (ContentRepository.matchesCategoryFilter(item, search)) targ.add(item);
                }
                items = targ;
            } else {
                items = continueItems;
            }
        } else {
            items = new ArrayList<>();
            // Live searches collect scored matches to rank them; other searches add matching items
            // directly.
            List matches = hasSearch && isLive ? new ArrayList() : null;
            for (CatalogItem item : (List<CatalogItem>) index.extras) {
                String key = ContentUtils.buildKey(item.providerId, category, item.categoryId);
                if (settings.favoriteIds.contains(key)) continue;
                ContentUtils.updateVisibility(item, settings, adultVisible);
                WatchEntry e = (WatchEntry) history.get(String.valueOf(item.kind) + ":" + item.id);
                // The favorites group keeps only non-adult favorites. Otherwise a non-empty group
                // keeps only items whose categoryId equals it.
                if (groupFavorites) {
                    if (item.adult || e == null || !e.favorite) continue;
                } else if (group != null && !group.isEmpty() && !group.equals(item.categoryId)) {
                    continue;
                }
                if (e != null) {
                    // Resume position and duration are written onto the catalog item itself.
                    item.resumePosition = e.positionSeconds;
                    item.resumeDuration = e.durationSeconds;
                }
                if (hasSearch) {
                    if (item.adult) continue;
                    if (isLive) {
                        int score = ContentUtils.matchChannelScore(item.name, search);
                        if (score > 0) matches.add(new ItemRef(item, score));
                    } else if (ContentRepository.matchesCategoryFilter(item, search)) {
                        items.add(item);
                    }
                } else {
                    items.add(item);
                }
            }
            if (matches != null) {
                Collections.sort(matches, new EpisodeOrderComparator(3));
                for (ItemRef ref : (List<ItemRef>) matches) {
                    items.add(ref.track);
                }
            }
        }
        // Live search results keep their ranking by channel name.
        if ((!isLive || !hasSearch) && !groupRecent && !groupContinue) {
            // Sorting is skipped for live searches and for the recent and continue views, which
            // already carry comparator order.
            ContentRepository.sortItems(sortOrder, items);
        }
        if (!groupRecent) {
            // Restricted items move to the end everywhere except in the recently-viewed list.
            ContentRepository.reorderRestrictedLast(items, settings);
        }
        int fallbackCount = 0;
        int globalCount = 0;
        // When searching inside one group, globalCount counts matches across all groups and
        // fallbackCount counts those outside this page. For example, 10 overall matches with 3
        // shown gives 7; Math.max keeps it from going negative.
        if (hasSearch && group != null && !group.isEmpty()) {
            for (CatalogItem item : (List<CatalogItem>) index.extras) {
                String key = ContentUtils.buildKey(item.providerId, category, item.categoryId);
                if (settings.favoriteIds.contains(key)) continue;
                ContentUtils.updateVisibility(item, settings, adultVisible);
                if (!item.adult && (isLive ? ContentUtils.matchChannelScore(item.name, search) > 0 : ContentRepository.matchesCategoryFilter(item, search))) globalCount++;
            }
            fallbackCount = Math.max(0, globalCount - items.size());
        }
        String fallbackType = "";
        int fallbackTotal = 0;
        List fallbackItems = Collections.emptyList();
        // Searching movies also looks into series and the other way round
        if (hasSearch && ("movie".equals(category) || "series".equals(category))) {
            // A movie search looks in series and a series search looks in movies.
            fallbackType = "movie".equals(category) ? "series" : "movie";
            List fallbackResults = null;
            try {
                CategoryIndex fallbackIndex = client.fetchCatalog(fallbackType);
                List found = new ArrayList();
                for (CatalogItem item : (List<CatalogItem>) fallbackIndex.extras) {
                    String key = ContentUtils.buildKey(item.providerId, fallbackType, item.categoryId);
                    if (settings.favoriteIds.contains(key)) continue;
                    ContentUtils.updateVisibility(item, settings, adultVisible);
                    if (!item.adult && ContentRepository.matchesCategoryFilter(item, search)) {
                        WatchEntry e = (WatchEntry) history.get(String.valueOf(item.kind) + ":" + item.id);
                        if (e != null) {
                            item.resumePosition = e.positionSeconds;
                            item.resumeDuration = e.durationSeconds;
                        }
                        found.add(item);
                    }
                }
                ContentRepository.sortItems(sortOrder, found);
                ContentRepository.reorderRestrictedLast(found, settings);
                fallbackResults = found;
            } catch (Throwable ignored) {
                fallbackType = "";
            }
            if (fallbackResults != null) {
                // fallbackTotal keeps the full count before the list is cut to 24. For example, 30
                // matches give fallbackTotal 30 and 24 items, copied out of the subList view.
                fallbackTotal = fallbackResults.size();
                try {
                    if (fallbackResults.size() > 24) {
                        fallbackResults = new ArrayList(fallbackResults.subList(0, 24));
                    }
                    fallbackItems = fallbackResults;
                } catch (Throwable ignored) {
                }
            }
        }
        return new ListPage(groups, items, items.size(), globalCount, fallbackCount, fallbackType, fallbackTotal, fallbackItems);
    }
}
