/*
 * Builds and starts a playlist load. loadPlaylist takes a token and a throughput value from the
 * snapshot held in playlistHolder and appends them to playlistUri as _HLS_pathway and
 * _HLS_throughput query parameters. It wraps the built URI in a loadable and hands that to
 * dataSource together with requestHandler. createLoadInfo copies a finished loadable's fields and
 * its stats source's fields, plus the given duration and byte count, into a j_2. playlistUri,
 * playlistHolder and dataSource must all be set before loadPlaylist runs.
 */
package app.hls;

import A0.i_2;

import B0.k_2;

import G.J_2;
import G.S_2;

import I.A_2;
import I.l_2;

import O1.Y_2;
import O1.q_2;

import U.j_2;

import Y.n_2;
import Y.p;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import util.g_2;

/**
 * Carrega a URI da playlist com os parâmetros _HLS_pathway e _HLS_throughput.
 */
public final class HlsPlaylistLoader {

    public final i_2 mediaSourceHost;
    public final k_2 requestHandler;
    public final J_2 playlistHandler;

    public n_2 dataSource;
    public N.d_2 loadErrorHandler;

    public Uri playlistUri;
    public SegmentKey lastPlaylistKey;
    public k_2 playlistHolder;
    public J_2 handler;
    public boolean loading;

    public HlsPlaylistLoader(i_2 mediaSourceHost) {
        this.mediaSourceHost = mediaSourceHost;
        this.requestHandler = new k_2(23, this);
        Looper looper = S_2.v();
        // Work posted to playlistHandler runs on the looper returned by S_2.v().
        this.playlistHandler = new J_2(new Handler(looper, null));
    }

    /**
     * bytesLoaded comes from the caller, while the other counters are read from the loadable's
     * statsDataSource.
     */
    public static j_2 createLoadInfo(p parsingLoadable, long loadDurationMs, long bytesLoaded) {
        U.i_2 builder = new U.i_2(parsingLoadable.a,
                parsingLoadable.b, loadDurationMs);
        A_2 statsDataSource = parsingLoadable.d;
        builder.d = statsDataSource.i;
        builder.e = statsDataSource.j;
        builder.f = bytesLoaded;
        builder.g = statsDataSource.h;
        return new j_2(builder);
    }

    /** Método executado pela tarefa de carregamento da playlist. */
    public void loadPlaylist() {
        n1.e_2.s(this.loading);
        Uri playlistUri = this.playlistUri;
        // The getClass() calls act as null checks: a missing playlistUri, playlistHolder or
        // dataSource throws NullPointerException before the load is dispatched.
        playlistUri.getClass();
        Uri.Builder uriBuilder = playlistUri.buildUpon();
        k_2 holder = this.playlistHolder;
        holder.getClass();
        O.j_2 snapshot = (O.j_2) holder.h;
        n1.e_2.s(snapshot.k);
        String thumbnailToken = snapshot.l;
        // The throughput parameter is the String.valueOf text of whatever snapshot.c.a() returns.
        String lastKnownThroughput = String.valueOf(snapshot.c.a());
        q_2.b("_HLS_pathway", thumbnailToken);
        q_2.b("_HLS_throughput", lastKnownThroughput);
        Y_2 heuristicParams = Y_2.c(2,
                new Object[]{"_HLS_pathway", thumbnailToken, "_HLS_throughput", lastKnownThroughput},
                null);
        // The TreeMap sorts the parameters by key, so _HLS_pathway is always appended before
        // _HLS_throughput, whatever order Y_2 iterates in.
        Iterator<Map.Entry<Object, Object>> edge = new TreeMap<>(heuristicParams).entrySet().iterator();
        while (true) {
            if (!edge.hasNext()) {
                break;
            }
            Map.Entry<Object, Object> walker = edge.next();
            uriBuilder.appendQueryParameter((String) walker.getKey(), (String) walker.getValue());
        }
        // No extra request headers are sent with the playlist request.
        Map emptyHeaders = Collections.emptyMap();
        Uri builtUri = uriBuilder.build();
        builtUri.getClass();
        l_2 hlsDataSpec = new l_2(builtUri, 1, null, emptyHeaders, 0L, -1L, 0);
        p parsingLoadable = new p(this.mediaSourceHost.o(), hlsDataSpec, 8, new g_2(20));
        n_2 fallthru = this.dataSource;
        fallthru.getClass();
        // The loadable is handed to dataSource together with requestHandler, which was built
        // around this loader.
        fallthru.d(parsingLoadable, this.requestHandler, 0);
    }
}
