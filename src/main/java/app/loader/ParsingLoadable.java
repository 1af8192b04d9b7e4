package app.loader;

import app.ids.IdGenerator;
import app.player.core.DecoderUtil;

import app.subtitle.MultiRoleHolder;

import app.datasource.CountingSource;
import app.datasource.Sink;
import app.datasource.Source;
import app.datasource.SourceStream;

import android.net.Uri;

import java.io.IOException;

public final class ParsingLoadable implements Loadable {
    public final CountingSource dataSource;
    public final Sink dataSpec;
    public final int dataType;
    public final UriParser parser;
    public final long loadTaskId;
    /**
     * Volatile because load() writes it and another thread may read it afterwards.
     */
    public volatile Object result;

    public ParsingLoadable(MultiRoleHolder iconFactory) {
        this.dataSource = new CountingSource((Source) iconFactory.target);
        this.dataSpec = (Sink) iconFactory.secondary;
        // Loads built from a MultiRoleHolder always use data type 4.
        this.dataType = 4;
        this.parser = (UriParser) iconFactory.tertiary;
        // Each instance takes the next value of a shared counter, so ids differ between instances.
        this.loadTaskId = IdGenerator.nextId.getAndIncrement();
    }

    public ParsingLoadable(Source dataSource, Sink dataSpec, int dataType, UriParser parser) {
        this.dataSource = new CountingSource(dataSource);
        this.dataSpec = dataSpec;
        this.dataType = dataType;
        this.parser = parser;
        this.loadTaskId = IdGenerator.nextId.getAndIncrement();
    }

    @Override
    public final void cancelLoad() {
    }

    @Override
    public final void load() throws IOException {
        // Reset so that a repeated load() counts bytes from zero.
        this.dataSource.bytesRead = 0L;
        SourceStream sourceStream = new SourceStream(this.dataSource, this.dataSpec);
        try {
            sourceStream.open();
            Uri uri = this.dataSource.upstream.getUri();
            // Throws NullPointerException if the opened source reports no URI.
            uri.getClass();
            this.result = this.parser.parse(uri, sourceStream);
        } finally {
            // Runs even when open or parse throws, so the stream is always closed.
            DecoderUtil.closeQuietly(sourceStream);
        }
    }

    public final Uri getUri() {
        return this.dataSource.uri;
    }
}
