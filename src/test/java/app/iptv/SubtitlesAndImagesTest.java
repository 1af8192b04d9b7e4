/*
 * Checks online subtitles from search to cues, the WebVTT parser's rules on a handwritten sample,
 * and ImageLoader's memory, disk and failure caches against the stubs' image host.
 */
package app.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Online subtitles (search, download, parsing) and images loaded and cached. */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesAndImagesTest extends StubsTestBase {

    @Test
    public void subtitleSearchAndDownload() throws Exception {
        // The search takes the title. Results come back as ContentItem, with the language name in
        // title.
        List found = (List) new SubtitleFetchTask(repository, "Fuga na Fronteira", 0, 0).call();
        assertEquals(2, found.size());
        ContentItem portuguese = (ContentItem) found.get(0);
        assertEquals("Português", portuguese.title);
        assertEquals(1530, portuguese.rating);
        // The SRT file comes back as WebVTT and is parsed into cues.
        List cues = (List) new AsyncFetcher(repository, portuguese, 1).call();
        assertEquals(3, cues.size());
        TimeRange first = (TimeRange) cues.get(0);
        assertEquals(1000L, first.start);
        assertEquals(3500L, first.end);
        assertEquals("Precisamos sair antes do amanhecer.", first.label);
        assertEquals("A estrada da serra ainda está aberta?", ((TimeRange) cues.get(1)).label);
    }

    @Test
    public void subtitleParsingRules() {
        // The NOTE block is skipped, and 00:05.5 reads as 5 s plus 0.5 s, giving 5500 ms. The
        // line:0 setting is ignored, the b tags are stripped, and the second cue is dropped
        // because it ends before it starts.
        List cues = SubtitleParser.parseWebVtt("WEBVTT\n\nNOTE nada\n\n00:05.5 --> 00:07.000 line:0\n<b>Oi</b>\n\n00:02.000 --> 00:01.000\nvolta\n");
        assertEquals(1, cues.size());
        assertEquals(5500L, ((TimeRange) cues.get(0)).start);
        assertEquals("Oi", ((TimeRange) cues.get(0)).label);
    }

    @Test
    public void imagesAreFetchedAndCached() {
        ImageLoader loader = new ImageLoader(activity, repository.client);
        String url = "https://image.tmdb.org/t/p/w342/fuga-na-fronteira.jpg";
        // The key depends on the URL and on the requested 200 by 300 size.
        String key = ImageLoader.cacheKey(url, 200, 300);
        assertNotNull(ImageLoader.loadBitmap(loader, url, key, 200, 300));
        // A successful load writes a non-empty file under the key in diskCacheDir and keeps the
        // bitmap in memoryCache.
        assertTrue(new File(loader.diskCacheDir, key).length() > 0);
        assertNotNull(loader.memoryCache.get(key));
        // A missing image fails and is not asked again for a while.
        String missing = "https://image.tmdb.org/t/p/w342/nao-existe.txt";
        assertNull(ImageLoader.loadBitmap(loader, missing, ImageLoader.cacheKey(missing, 200, 300), 200, 300));
        // isRecentlyFailed reports the key right after the failed load.
        assertTrue(loader.isRecentlyFailed(ImageLoader.cacheKey(missing, 200, 300)));
    }
}
