package app.episodes;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.iptv.ContentRepository;
import app.iptv.SubtitleFetchTask;
import app.subtitle.MultiRoleHolder;

/**
 * Starts a subtitle search for the typed query and the given season and episode.
 */
public final class SubtitleSearchTask implements Runnable {
    public final PlayerOverlayMenus owner;
    public final EditText queryInput;
    public final TextView statusView;
    public final int season;
    public final int episode;
    public final Dialog dialog;
    public final ArrayList results;
    public final ListItemAdapter adapter;

    public SubtitleSearchTask(PlayerOverlayMenus owner, EditText queryInput, TextView statusView, int season, int episode, Dialog dialog, ArrayList results, ListItemAdapter adapter) {
        this.owner = owner;
        this.queryInput = queryInput;
        this.statusView = statusView;
        this.season = season;
        this.episode = episode;
        this.dialog = dialog;
        this.results = results;
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        // The query is trimmed, and an empty query is still submitted.
        String query = this.queryInput.getText().toString().trim();
        // The status text is set before submitting, so it shows while the search runs; the
        // callback receives statusView to report the outcome.
        this.statusView.setText("Buscando legendas para \"" + query + "\"...");
        ContentRepository source = (ContentRepository) this.owner.source;
        MultiRoleHolder callback = new MultiRoleHolder(this.dialog, this.results, this.adapter, this.statusView, 8);
        // The search runs through source.client; results, adapter and dialog go to the callback.
        source.client.submitTask(new SubtitleFetchTask(source, query, this.season, this.episode), callback);
    }
}
