/*
 * Runs one of several background jobs chosen by the mode given at construction, casting source and
 * param to the types that mode expects. Mode 0 checks a panel connection through the repository
 * held by a LoginTask. Mode 1 loads WebVTT subtitle cues for a content item. Mode 2 and every
 * other mode verify a parental PIN through the ContentRepository found as the source of a
 * DeferredAction's host. A mode paired with arguments of the wrong types fails with
 * ClassCastException when call runs.
 */
package app.iptv;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import app.episodes.DeferredAction;
import app.update.CodecHelper;

public final class AsyncFetcher implements Callable {
    public final int mode;
    public final Object source;
    public final Object param;

    public AsyncFetcher(Object container, Object parameter, int mode) {
        this.mode = mode;
        this.source = container;
        this.param = parameter;
    }

    @Override
    public final Object call() throws Exception {
        Object param = this.param;
        Object source = this.source;
        switch (mode) {
        case 0: {
            ContentRepository repo = ((LoginTask) source).service;
            return repo.checkConnection((PanelConfig) param);
        }
        case 1: {
            ContentRepository repo = (ContentRepository) source;
            StringBuilder builder = new StringBuilder("https://backend.example/v1/media/subtitle-file?id=");
            ContentItem track = (ContentItem) param;
            // The backend URL always carries the encoded track id and format=vtt. A subUrl
            // parameter is added only when track.genres is non-empty, so genres serves as the
            // source subtitle address in this mode.
            String url = CodecHelper.appendTwo(builder.append(ApiClient.urlEncode(track.id)), track.genres.isEmpty() ? "" : "&subUrl=" + ApiClient.urlEncode(track.genres), "&format=vtt");
            List subtitles;
            try {
                subtitles = SubtitleParser.parseWebVtt(SubtitleParser.decodeText(repo.client.fetchBytes(url, 15000, 4194304)));
                // An empty cue list or any failure falls through to fetching the track URL directly.
                if (!subtitles.isEmpty()) {
                    return subtitles;
                }
            } catch (Exception e) {
            }
            if (!track.genres.isEmpty() && track.genres.toLowerCase(Locale.US).startsWith("http")) {
                subtitles = SubtitleParser.parseWebVtt(SubtitleParser.decodeText(repo.client.fetchBytes(track.genres, 15000, 4194304)));
            } else {
                subtitles = Collections.emptyList();
            }
            return subtitles;
        }
        case 2: {
            DeferredAction action = (DeferredAction) source;
            return ((ContentRepository) action.host.source).store.verifyPin((String) param);
        }
        default: {
            DeferredAction channelRepo = (DeferredAction) source;
            return ((ContentRepository) channelRepo.host.source).store.verifyPin((String) param);
        }
        }
    }
}
