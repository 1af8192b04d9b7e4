/*
 * Loadable that reads one DataSpec through a byte-counting StatsDataSource and turns the stream
 * into a result object with a UriParser. Loader calls load on its worker thread, and result is
 * volatile so that the value written there is seen by the thread that reads it afterwards.
 */
package app.loader;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.upstream.Loader.Loadable;

import app.subtitle.MultiRoleHolder;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.StatsDataSource;

import android.net.Uri;

import java.io.IOException;

public final class ParsingLoadable implements Loadable {
    public final StatsDataSource dataSource;
    public final DataSpec dataSpec;
    public final int dataType;
    public final UriParser parser;
    public final long loadTaskId;
    public volatile Object result;

    /**
     * Takes the data source, spec and parser from the holder's first, second and third slots, with
     * the data type fixed at 4.
     */
    public ParsingLoadable(MultiRoleHolder iconFactory) {
        this.dataSource = new StatsDataSource((DataSource) iconFactory.first);
        this.dataSpec = (DataSpec) iconFactory.second;
        this.dataType = 4;
        this.parser = (UriParser) iconFactory.third;
        // Each instance gets a fresh id for load event reporting.
        this.loadTaskId = LoadEventInfo.getNewId();
    }

    public ParsingLoadable(DataSource dataSource, DataSpec dataSpec, int dataType, UriParser parser) {
        this.dataSource = new StatsDataSource(dataSource);
        this.dataSpec = dataSpec;
        this.dataType = dataType;
        this.parser = parser;
        this.loadTaskId = LoadEventInfo.getNewId();
    }

    @Override
    public final void cancelLoad() {
    }

    @Override
    public final void load() throws IOException {
        // Resetting the counter makes the byte count cover only this load attempt.
        this.dataSource.resetBytesRead();
        DataSourceInputStream sourceStream = new DataSourceInputStream(this.dataSource, this.dataSpec);
        try {
            sourceStream.open();
            // The URI is read after open, from the data source rather than from dataSpec.
            Uri uri = this.dataSource.getUri();
            uri.getClass();
            this.result = this.parser.parse(uri, sourceStream);
        } finally {
            // The stream is closed whether parsing succeeds or throws; on failure, result keeps
            // its previous value.
            Util.closeQuietly(sourceStream);
        }
    }

    public final Uri getUri() {
        return this.dataSource.getLastOpenedUri();
    }
}
