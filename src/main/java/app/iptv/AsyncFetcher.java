package app.iptv;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import app.episodes.ChannelRepoRef;
import app.episodes.DeferredAction;
import app.update.CodecHelper;

/**
 * Callable dispatching on mode. The types of source and param depend on mode and are cast
 * unchecked, so a mismatched pair throws ClassCastException.
 */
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
    public final Object call() throws LoadException {
        Object param = this.param;
        Object source = this.source;
        switch (mode) {
        case 0: {
            ContentRepository repo = ((LoginTask) source).service;
            return repo.connectPanel((PanelConfig) param);
        }
        case 1: {
            ContentRepository repo = (ContentRepository) source;
            StringBuilder builder = new StringBuilder("https://backend.example/v1/media/subtitle-file?id=");
            ContentItem track = (ContentItem) param;
            String url = CodecHelper.joinParts(builder.append(ApiClient.urlEncode(track.id)), track.url.isEmpty() ? "" : "&subUrl=" + ApiClient.urlEncode(track.url), "&format=vtt");
            List subtitles;
            try {
                // First try the backend VTT conversion, with a 15 s timeout and a cap of 4194304
                // bytes (4 MiB).
                subtitles = SubtitleParser.parseCues(SubtitleParser.decode(repo.client.download(url, 15000, 4194304)));
                // An empty cue list or any failure falls through to fetching track.url directly.
                if (!subtitles.isEmpty()) {
                    return subtitles;
                }
            } catch (Exception e) {
            }
            // The direct fetch is tried only for URLs starting with "http" (any case), and its
            // errors are not caught. Otherwise the result is an empty list.
            if (!track.url.isEmpty() && track.url.toLowerCase(Locale.US).startsWith("http")) {
                subtitles = SubtitleParser.parseCues(SubtitleParser.decode(repo.client.download(track.url, 15000, 4194304)));
            } else {
                subtitles = Collections.emptyList();
            }
            return subtitles;
        }
        case 2: {
            DeferredAction action = (DeferredAction) source;
            return ((ContentRepository) action.host.queryString).resolveById((String) param).result;
        }
        default: {
            ChannelRepoRef channelRepo = (ChannelRepoRef) source;
            return ((ContentRepository) channelRepo.host.queryString).store.findByKey((String) param);
        }
        }
    }
}
