/*
 * Exercises the catalog side of ContentRepository against the stubs panel. After an Xtream or M3U
 * login, the section, content and TaskCallable tasks are called directly on the test thread, and
 * their pages, details, guide entries and rows are read back. Section pages carry category groups
 * as MediaTrack in items, and channels or titles as CatalogItem in extras. Hidden and protected
 * categories live in PlayerSettings as keys built by ContentUtils.buildKey, so changing them means
 * loading, editing and saving the settings before the next load.
 */
package app.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live, movie and series sections, details, the EPG, favourites and watch progress. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends StubsTestBase {

    /**
     * Maps a list of CatalogItem to their names in order. Any other element type throws
     * ClassCastException.
     */
    static List<String> names(List items) {
        List<String> out = new ArrayList<>();
        for (Object item : items) out.add(((CatalogItem) item).name);
        return out;
    }

    /**
     * Picks the group whose title, the category id, equals the given one. It throws when none
     * does, so a missing group fails the test by name.
     */
    static MediaTrack group(ListPage page, String title) {
        for (Object group : page.items) if (((MediaTrack) group).title.equals(title)) return (MediaTrack) group;
        throw new AssertionError("no group " + title);
    }

    @Test
    public void liveSectionListsChannelsAndLocksTheAdultGroup() throws Exception {
        loginXtream("ana", "ana123");
        // The arguments after the section name are the search text and the sort key.
        ListPage page = (ListPage) new SectionLoadTask(repository, false, "live", "", "default", "").call();
        // The six channels of the stubs panel, counted before any category is hidden.
        assertEquals(6, page.extras.size());
        // Category names pass through cleanTitle.
        assertEquals("Esportes - HD", group(page, "2").subtitle);
        // "Adultos" is flagged by its name, and parental protection is on by default.
        MediaTrack adult = group(page, "9");
        assertEquals("Conteúdo protegido", adult.subtitle);
        assertTrue(adult.locked);
        // Channel 1901 of that group is both flagged adult and locked, seen here through the raw
        // catalog index.
        CatalogItem prive = find(repository.fetchCatalog("live"), "1901");
        assertTrue(prive.locked);
        assertTrue(prive.adult);
    }

    @Test
    public void searchSortAndHiddenCategories() throws Exception {
        loginXtream("ana", "ana123");
        // The search "esporte" matches "Esporte Total" despite the case difference, and matches
        // nothing else.
        ListPage found = (ListPage) new SectionLoadTask(repository, false, "live", "esporte", "default", "").call();
        assertEquals(java.util.Arrays.asList("Esporte Total"), names(found.extras));
        // Sorting by name puts this title first among the movies.
        ListPage movies = (ListPage) new SectionLoadTask(repository, false, "movie", "", "name", "").call();
        assertEquals("Corrida Final (2023) [4K]", names(movies.extras).get(0));
        // Settings are read, changed and saved back, and the next task reads the stored copy.
        PlayerSettings settings = repository.store.getPlayerSettings();
        // Adding category 1 of live to favoriteIds hides that category.
        settings.favoriteIds.add(ContentUtils.buildKey(repository.session.providerId, "live", "1"));
        repository.store.savePlayerSettings(settings);
        ListPage live = (ListPage) new SectionLoadTask(repository, false, "live", "", "default", "").call();
        assertFalse(names(live.extras).contains("Jornal 24h"));
        // Hiding category 1 removes two channels, Jornal 24h among them, so six become four.
        assertEquals(4, live.extras.size());
    }

    @Test
    public void m3uListFillsLiveAndMovies() throws Exception {
        // Mode 1 makes LoginTask take the first argument as a playlist URL and the second as its
        // display name.
        new LoginTask(repository, base + "/lists/lista.m3u", "Lista", 1).call();
        CategoryIndex live = repository.fetchCatalog("live");
        // The channels keep the playlist's order.
        assertEquals(java.util.Arrays.asList("Jornal 24h", "Esporte Total", "Desenhos Kids", "Canal Privê +18"), names(live.extras));
        CatalogItem kids = (CatalogItem) live.extras.get(2);
        // No group-title: the group is "Geral". The stream URL is played as it is.
        assertEquals("Geral", kids.categoryName);
        assertEquals(base + "/live/ana/ana123/1201.m3u8", kids.directSource);
        // The adult entry is locked here too, even without a panel category.
        assertTrue(((CatalogItem) live.extras.get(3)).locked);
        // Two playlist entries land in the movie section, and the series section stays empty.
        assertEquals(java.util.Arrays.asList("Fuga na Fronteira", "Demonstração"), names(repository.fetchCatalog("movie").extras));
        assertTrue(repository.fetchCatalog("series").extras.isEmpty());
    }

    @Test
    public void m3uGroupOfOnlyAdultChannelsIsFlagged() throws Exception {
        new LoginTask(repository, base + "/lists/variedades.m3u", "Lista", 1).call();
        CategoryIndex live = repository.fetchCatalog("live");
        boolean variedades = false;
        // Groups are MediaTrack with the group name in subtitle. selected is set on Variedades and
        // not on Notícias.
        for (Object track : live.items) {
            MediaTrack group = (MediaTrack) track;
            if (group.subtitle.equals("Variedades")) variedades = group.selected;
            if (group.subtitle.equals("Notícias")) assertFalse(group.selected);
        }
        assertTrue(variedades);
    }

    @Test
    public void movieAndSeriesDetails() throws Exception {
        loginXtream("ana", "ana123");
        // Mode 0 loads movie details and mode 1 a series. 6120 seconds is 1 h 42 min.
        CatalogItem movie = (CatalogItem) new ContentTask(repository, find(repository.fetchCatalog("movie"), "2001"), 0).call();
        assertEquals("Dois irmãos atravessam a serra para escapar de uma quadrilha.", movie.plot);
        assertEquals(6120, movie.durationSecs);
        MediaGroup series = (MediaGroup) new ContentTask(repository, find(repository.fetchCatalog("series"), "3001"), 1).call();
        // episodes starts with "1", and related holds the episodes as EpisodeInfo.
        assertEquals("1", series.episodes.get(0));
        EpisodeInfo first = (EpisodeInfo) series.related.get(0);
        assertEquals("30011", first.slug);
        // The episode title is built from the series name, the SxxEyy code and the episode name,
        // joined by " - ".
        assertEquals("Casa do Farol - S01E01 - A Herança", first.episodeTitle);
    }

    @Test
    public void channelGuideAndCatchup() throws Exception {
        loginXtream("ana", "ana123");
        CatalogItem channel = find(repository.fetchCatalog("live"), "1001");
        // Mode 2 returns the short guide, at most ten entries. Each entry is a WatchProgress with
        // the programme title in id.
        List shortGuide = (List) new ContentTask(repository, channel, 2).call();
        assertFalse(shortGuide.isEmpty());
        assertTrue(shortGuide.size() <= 10);
        List<String> titles = new ArrayList<>();
        for (Object p : shortGuide) titles.add(((WatchProgress) p).id);
        // Titles come base64 from the panel and are decoded.
        assertTrue(titles.contains("Jornal da Manhã") || titles.contains("Economia em Foco") || titles.contains("Debate Aberto") || titles.contains("Jornal do Meio-Dia"));
        WatchProgress archived = null;
        // Mode 3 lists the archive, and the last entry with completed set is kept as the catchup
        // target.
        for (Object p : (List) new ContentTask(repository, channel, 3).call()) if (((WatchProgress) p).completed) archived = (WatchProgress) p;
        // The catchup URL puts the entry's index after the credentials in the timeshift path, and
        // ends with the stream id and .ts.
        StreamInfo catchup = repository.resolveCatchup(channel, archived);
        assertTrue(catchup.url.startsWith(base + "/timeshift/ana/ana123/" + archived.index + "/"));
        assertTrue(catchup.url.endsWith("/1001.ts"));
    }

    @Test
    public void favouritesAndContinueWatching() throws Exception {
        loginXtream("ana", "ana123");
        CatalogItem movie = find(repository.fetchCatalog("movie"), "2001");
        // toggleFavorite returns true when it adds the favourite.
        assertTrue(repository.toggleFavorite(movie));
        assertTrue(repository.isFavorite(movie));
        ListPage favorites = (ListPage) new SectionLoadTask(repository, false, "favorites", "", "default", "").call();
        assertEquals(java.util.Arrays.asList("Fuga na Fronteira"), names(favorites.extras));
        // 600 of 6120 seconds watched puts the title in the continue-watching row that
        // TaskCallable mode 0 builds, with resumePosition 600.
        repository.saveWatchPosition(movie, 600, 6120);
        List row = (List) new TaskCallable(0, repository).call();
        assertEquals(1, row.size());
        assertEquals(600d, ((CatalogItem) row.get(0)).resumePosition, 0d);
        // A nearly finished title leaves the row.
        repository.saveWatchPosition(movie, 6100, 6120);
        // 6100 of 6120 seconds is past 99 percent, so the row comes back empty.
        assertTrue(((List) new TaskCallable(0, repository).call()).isEmpty());
    }

    @Test
    public void playbackUrlsOfThePanel() throws Exception {
        loginXtream("ana", "ana123");
        // The second argument is null here. Live channels resolve to HLS with the .m3u8 extension.
        StreamInfo live = repository.resolveLiveStream(find(repository.fetchCatalog("live"), "1001"), null);
        assertEquals(base + "/live/ana/ana123/1001.m3u8", live.url);
        assertEquals("hls", live.format);
        StreamInfo movie = repository.resolveLiveStream(find(repository.fetchCatalog("movie"), "2002"), null);
        // Movies use the movie path, with the container extension the stubs report for 2002.
        assertEquals(base + "/movie/ana/ana123/2002.mkv", movie.url);
    }

    @Test
    public void heroSlidesKeepTheirFieldsThroughTheCache() throws Exception {
        // Mode 2 fetches the hero slides, and no login is needed for it.
        MovieMeta fetched = (MovieMeta) ((List) new TaskCallable(2, repository).call()).get(0);
        // TaskCallable's layout: year holds the search title, synopsis the year, imageUrl the
        // genres, genre the overview, director the poster and cast the backdrop.
        assertEquals("Fuga na Fronteira", fetched.searchTitle);
        assertEquals("2022", fetched.year);
        assertEquals("Ação · Suspense", fetched.genres);
        // A fresh repository over the same stored preferences reads the slides back, and every
        // field must survive the round trip.
        MovieMeta cached = (MovieMeta) ((List) new TaskCallable(2, newRepository()).call()).get(0);
        assertEquals(fetched.searchTitle, cached.searchTitle);
        assertEquals(fetched.year, cached.year);
        assertEquals(fetched.genres, cached.genres);
        assertEquals(fetched.plot, cached.plot);
        assertEquals(fetched.posterUrl, cached.posterUrl);
        assertEquals(fetched.backdropUrl, cached.backdropUrl);
    }

    @Test
    public void catalogFilters() {
        CatalogItem item = new CatalogItem();
        item.kind = "movie";
        item.providerId = "p";
        item.categoryId = "10";
        item.name = "Ação Total";
        PlayerSettings settings = new PlayerSettings();
        // Empty settings restrict nothing.
        assertFalse(ContentRepository.isRestricted(item, settings));
        // The filter is a list of alternatives split by |, and one match in the name is enough.
        // Case is ignored, as "total" matches "Total".
        assertTrue(ContentRepository.matchesCategoryFilter(item, "total|outro"));
        assertFalse(ContentRepository.matchesCategoryFilter(item, "drama"));
        // Putting the item's category key in recentIds restricts the item.
        settings.recentIds.add(ContentUtils.buildKey("p", "movie", "10"));
        assertTrue(ContentRepository.isRestricted(item, settings));
        CatalogItem adult = new CatalogItem();
        adult.name = "Filme XXX";
        List list = new ArrayList(java.util.Arrays.asList(adult, item));
        // With empty settings, the item named "Filme XXX" counts as restricted by its name and
        // moves behind the other item.
        ContentRepository.reorderRestrictedLast(list, new PlayerSettings());
        assertEquals(item, list.get(0));
    }
}
