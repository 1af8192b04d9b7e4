/*
 * Fills an episode-selection dialog once a series' media group has loaded, or puts a retry button
 * in the dialog when loading fails. Both callbacks stop early if the dialog is no longer showing,
 * so a late result does not rebuild a dismissed dialog's views. On success it binds the poster and
 * text, saves the requested episode as the series selection, and picks a target episode for a
 * watch button at the front of episodeContainer. It then builds season chips above a RecyclerView
 * of episodes. The chips, the one-element selected-season holder, the shown-episode list and the
 * adapter are shared with SettingsPanelTask and the chip listeners, which refill the list when a
 * season is picked.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.iptv.CatalogItem;
import app.iptv.ContentRepository;
import app.iptv.EpisodeInfo;
import app.iptv.ImageLoader;
import app.iptv.LoadCallback;
import app.iptv.LoadException;
import app.iptv.MediaGroup;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class EpisodePanelCallback implements LoadCallback {

    public final PlayerOverlayMenus host;
    public final Dialog dialog;
    public final CatalogItem repository;
    public final ImageView posterView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView infoView;
    /**
     * Compared against episode slugs to find the requested episode; an empty string means no
     * episode was requested.
     */
    public final String seriesId;
    public final LinearLayout playButton;
    /**
     * Slot 0 receives the watch button built in onSuccess.
     */
    public final LinearLayout[] chipViews;
    public final LinearLayout episodeContainer;
    public final LinearLayout seasonContainer;
    public final MainActivityEventListener controller;
    /**
     * Handed to the retry listener so a retry can reload this item.
     */
    public final CatalogItem fallback;

    public EpisodePanelCallback(
            PlayerOverlayMenus host,
            Dialog dialog,
            CatalogItem repository,
            ImageView posterView,
            TextView titleView,
            TextView subtitleView,
            TextView infoView,
            String seriesId,
            LinearLayout playButton,
            LinearLayout[] chipViews,
            LinearLayout episodeContainer,
            LinearLayout seasonContainer,
            MainActivityEventListener controller,
            CatalogItem fallback) {
        this.host = host;
        this.dialog = dialog;
        this.repository = repository;
        this.posterView = posterView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.infoView = infoView;
        this.seriesId = seriesId;
        this.playButton = playButton;
        this.chipViews = chipViews;
        this.episodeContainer = episodeContainer;
        this.seasonContainer = seasonContainer;
        this.controller = controller;
        this.fallback = fallback;
    }

    @Override
    public final void onError(LoadException error) {
        // The message is written before the showing check, so the title changes even when the
        // dialog has closed.
        this.titleView.setText(error.getMessage());
        Dialog shownDialog = this.dialog;
        if (!shownDialog.isShowing()) {
            return;
        }
        LinearLayout container = this.seasonContainer;
        // Clearing the season area first makes the retry row replace whatever was there, so
        // repeated errors do not stack rows.
        container.removeAllViews();
        LinearLayout row = new LinearLayout((MainActivity) this.host.host);
        row.setOrientation(LinearLayout.HORIZONTAL);
        MainActivity activity = (MainActivity) this.host.host;
        row.setPadding(0, UiUtils.dpToPx(activity, 8.0f), 0, UiUtils.dpToPx(activity, 8.0f));
        LinearLayout retryButton = UiUtils.createLabeledButton(activity, 9, "Tentar novamente", true);
        retryButton.setOnClickListener(new DialogClickListener(this, shownDialog, this.fallback, this.controller, 2));
        row.addView(retryButton);
        container.addView(row);
        // Focus moves to the retry button only when the play button does not already hold it, so
        // the user's current focus is kept.
        if (!this.playButton.hasFocus()) {
            retryButton.post(new FocusOnShowRunnable(shownDialog, retryButton, 6));
        }
    }

    @Override
    public final void onSuccess(Object object) {
        MediaGroup group = (MediaGroup) object;
        Dialog shownDialog = this.dialog;
        if (!shownDialog.isShowing()) {
            return;
        }
        CatalogItem loaded = group.mediaItem;
        // A group without its own item falls back to the item the panel was opened with.
        CatalogItem item = loaded == null ? this.repository : loaded;
        PlayerOverlayMenus menus = this.host;
        // The poster is requested at 320 by 480 only when a URL exists, so an empty URL leaves the
        // current image in place.
        if (!item.imageUrl.isEmpty()) {
            ((ImageLoader) menus.target).display(this.posterView, item.imageUrl, 320, 480);
        }
        PlayerOverlayMenus.bindMovieInfo(item, this.titleView, this.subtitleView, this.infoView);
        String seriesId = this.seriesId;
        // The episode objects are in related; episodes holds the season labels.
        ArrayList episodes = group.related;
        ContentRepository source = (ContentRepository) menus.source;

        // remember the requested episode as the last one opened
        if (!seriesId.isEmpty() && episodes != null) {
            EpisodeInfo requested = null;
            for (Object entry : episodes) {
                EpisodeInfo episode = (EpisodeInfo) entry;
                if (seriesId.equals(episode.slug)) {
                    requested = episode;
                    break;
                }
            }
            // The requested episode is stored as the series selection only when the item is not
            // restricted under the current player settings.
            if (requested != null && !ContentRepository.isRestricted(item, source.store.getPlayerSettings())) {
                source.store.saveSeriesSelection(item.providerId, item.id, requested.season, requested.slug);
            }
        }

        // requested episode, else the last one watched, else the first one in progress, else the first one
        EpisodeInfo target = null;
        // Worked case: seriesId is empty, the saved slug is missing from the list, and the
        // episodes have rating 10 and 40. The second episode is chosen unless isNearlyComplete
        // says it is finished; if no episode qualifies, the first one is used.
        if (!episodes.isEmpty()) {
            if (!seriesId.isEmpty()) {
                for (Object entry : episodes) {
                    EpisodeInfo episode = (EpisodeInfo) entry;
                    if (seriesId.equals(episode.slug)) {
                        target = episode;
                        break;
                    }
                }
            }
            if (target == null) {
                String[] last = source.store.loadSeriesEpisode(item.providerId, item.id);
                // loadSeriesEpisode returns the pair written by saveSeriesSelection, season first
                // and slug second, so only the second entry is matched against slugs here.
                if (last != null && last.length == 2 && !last[1].isEmpty()) {
                    for (Object entry : episodes) {
                        EpisodeInfo episode = (EpisodeInfo) entry;
                        if (episode.slug.equals(last[1])) {
                            target = episode;
                            break;
                        }
                    }
                }
            }
            if (target == null) {
                for (Object entry : episodes) {
                    EpisodeInfo episode = (EpisodeInfo) entry;
                    double progress = episode.rating;
                    if (progress > 15.0 && !ContentRepository.isNearlyComplete(progress, episode.duration)) {
                        target = episode;
                        break;
                    }
                }
                if (target == null) {
                    target = (EpisodeInfo) episodes.get(0);
                }
            }
        }

        LinearLayout playButton = this.playButton;
        boolean playFocused = playButton.hasFocus();
        MainActivityEventListener controller = this.controller;
        MainActivity activity = (MainActivity) menus.host;
        if (target != null) {
            double progress = target.rating;
            // This uses the same in-progress test as the fallback search. With season 2, episode 3
            // and rating 40 the label is "Continuar S2E3"; with rating 10 it is "Assistir S2E3".
            String label = progress > 15.0 && !ContentRepository.isNearlyComplete(progress, target.duration)
                    ? "Continuar S" + target.season + "E" + target.episode
                    : "Assistir S" + target.season + "E" + target.episode;
            LinearLayout watchButton = UiUtils.createLabeledButton(activity, 13, label, true);
            this.chipViews[0] = watchButton;
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
            buttonParams.rightMargin = UiUtils.dpToPx(activity, 8.0f);
            watchButton.setLayoutParams(buttonParams);
            watchButton.setOnClickListener(new ActionClickListener3(controller, item, group, target, shownDialog));
            LinearLayout container = this.episodeContainer;
            // A child at index 0 that is not the play button is the watch button from an earlier
            // load. It is removed so the new button takes its place instead of piling up.
            if (container.getChildCount() > 0 && container.getChildAt(0) != playButton) {
                container.removeViewAt(0);
            }
            container.addView(watchButton, 0);
            // The watch button takes focus only when the play button does not already hold it.
            if (!playFocused) {
                watchButton.post(new FocusOnShowRunnable(shownDialog, watchButton, 5));
            }
        }

        LinearLayout seasonsView = this.seasonContainer;
        seasonsView.removeAllViews();
        ArrayList seasons = group.episodes;
        // Season chips and the episode list appear only when both the season labels and the
        // episodes are present; otherwise the empty-series message below is shown.
        if (!seasons.isEmpty() && !episodes.isEmpty()) {
            String[] last = source.store.loadSeriesEpisode(item.providerId, item.id);
            // This holder is a one-element array so the chip listeners and the refresh task can
            // change the selected season in place. A saved season such as "2" is used when it is
            // among the labels; otherwise the first label is used.
            String[] selectedSeason = {last != null && !last[0].isEmpty() && seasons.contains(last[0])
                    ? last[0] : (String) seasons.get(0)};
            HorizontalScrollView chipScroller = new HorizontalScrollView(activity);
            chipScroller.setHorizontalScrollBarEnabled(false);
            LinearLayout chipRow = new LinearLayout(activity);
            chipRow.setOrientation(LinearLayout.HORIZONTAL);
            chipScroller.addView(chipRow);
            seasonsView.addView(chipScroller);
            ArrayList shownEpisodes = new ArrayList<>();
            // One icon instance is shared by every episode row the adapter binds.
            IconDrawable icon = new IconDrawable(13, UiUtils.dpToPx(activity, 18.0f), -460036);
            RecyclerView episodeList = new RecyclerView(activity);
            episodeList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
            // With no item animator, refilling the list when the season changes redraws the list
            // without animations.
            episodeList.setItemAnimator(null);
            episodeList.setItemViewCacheSize(16);
            episodeList.setNestedScrollingEnabled(true);
            episodeList.setMinimumHeight(UiUtils.dpToPx(activity, 120.0f));
            // Zero height with weight 1 makes the list take the dialog's remaining vertical space,
            // and the 120dp minimum height keeps it visible.
            LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
            listParams.topMargin = UiUtils.dpToPx(activity, 8.0f);
            seasonsView.addView(episodeList, listParams);
            EpisodeAdapter adapter = new EpisodeAdapter(menus, icon, shownEpisodes, controller, item, group, shownDialog);
            // The list needs a generated id so each chip's nextFocusDownId can point to it.
            episodeList.setId(View.generateViewId());
            episodeList.setAdapter(adapter);
            ArrayList chips = new ArrayList<>();
            for (String season : (ArrayList<String>) seasons) {
                boolean selected = season.equals(selectedSeason[0]);
                LinearLayout chip = UiUtils.createLabeledButton(activity, 0, "Temporada ".concat(season), selected);
                chip.setTag("season_chip");
                chip.setNextFocusDownId(episodeList.getId());
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
                chipParams.rightMargin = UiUtils.dpToPx(activity, 8.0f);
                chip.setLayoutParams(chipParams);
                chips.add(chip);
                chipRow.addView(chip);
            }
            // The task is held in an array so every chip listener shares the same reference to it.
            Runnable[] refresh = {new SettingsPanelTask(menus, group, chips, selectedSeason, shownEpisodes, adapter)};
            int index = 0;
            // The loop is bounded by both sizes, so chips and labels are paired index by index
            // without going past either list.
            while (index < seasons.size() && index < chips.size()) {
                String season = (String) seasons.get(index);
                ((LinearLayout) chips.get(index)).setOnClickListener(new ActionClickListener3(menus, selectedSeason, season, item, refresh, 0));
                index++;
            }
            // This first run fills shownEpisodes for the selected season, and the return skips the
            // empty-series message.
            refresh[0].run();
            return;
        }
        seasonsView.addView(UiUtils.createTextView(activity, "Nenhum episódio disponível nesta série.", 13.0f, -7035976, false));
    }
}
