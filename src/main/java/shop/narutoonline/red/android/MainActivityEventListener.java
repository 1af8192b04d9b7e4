/*
 * Routes asynchronous load results and player, cast and dialog events into a MainActivity,
 * changing that activity's fields and views directly instead of keeping state of its own. The
 * event type fixed at construction picks the branch that onSuccess and onError take, so one
 * instance serves one kind of load: account checks and logins, home highlights, continue-watching
 * items or list refreshes. The other methods read the activity's screenMode string ("home",
 * "live", "catalog", "player", "login") to decide what to update, and share its currentStream,
 * currentSeason, currentEpisode and lastPlaybackState fields. The end of playback flows from
 * onPlaybackEnded into playNextEpisode, which saves progress and then autoplays, offers the next
 * episode or leaves the player, while retryPlayback reopens a failed stream once. Setting changes
 * are written back through contentManager.store before they are pushed to the player.
 */
package shop.narutoonline.red.android;

import app.episodes.ActionClickListener2;
import app.episodes.FocusOnShowRunnable;
import app.episodes.Host;
import app.episodes.ItemClickListener;
import app.episodes.ListItemAdapter;
import app.episodes.SettingsClickListener;
import app.episodes.SettingsPanelTask;
import app.episodes.SubtitleSearchTask;

import app.filter.PlayerOverlayMenus;

import app.iptv.AppPrefs;
import app.iptv.CatalogItem;
import app.iptv.ContentRepository;
import app.iptv.Dimensions;
import app.iptv.DispatchTask;
import app.iptv.EpisodeInfo;
import app.iptv.LoadCallback;
import app.iptv.LoadException;
import app.iptv.MediaInfo2;
import app.iptv.MovieMeta;
import app.iptv.OverlayStyle;
import app.iptv.PlayerSettings;
import app.iptv.SeriesGroup;
import app.iptv.StreamInfo;
import app.iptv.WatchProgress;

import app.proxy.CallbackRunner;

import app.ui.UiUtils;

import app.player.PlayerHost;
import app.teams.FavTeam;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One instance is bound to one activity and one event type at construction and keeps no other
 * state. Every effect lands on fields and views of that activity, so a fresh instance can be
 * created per request without sharing anything.
 */
public final class MainActivityEventListener implements LoadCallback, EmptyLists, Host {
    // Selects which behaviour onSuccess and onError run.
    public final int eventType;
    /**
     * The activity every method acts on. None of them check it for null, so it must be set when
     * the listener is constructed.
     */
    public final MainActivity activity;

    /**
     * The type is stored as given. Values with no case of their own in onSuccess and onError fall
     * to the default branch, the one that ends with the list-updated toast.
     */
    public MainActivityEventListener(MainActivity main, int type) {
        this.eventType = type;
        this.activity = main;
    }

    private final void ignoreError(LoadException error) {
    }

    private final void ignoreFailure(LoadException error) {
    }

    @Override
    public void onCastStateChanged(boolean connected) {
        // The flag is stored before the session and player are touched, so updatePipParams at the
        // end runs after both are updated. A disconnect only clears the flag and the restriction;
        // it does not resume the local player.
        this.activity.sandboxed = connected;
        if (this.activity.castSession != null) {
            this.activity.castSession.setRestricted(connected);
        }
        if (connected && this.activity.videoPlayer != null) {
            this.activity.videoPlayer.pause();
        }
        this.activity.updatePipParams();
    }

    public void onPlayerMessage(String msg) {
        // On the player screen the message goes to the player view even when it is empty. On the
        // live screen only a non-empty message becomes a toast, and msg must then be non-null. On
        // any other screen it is dropped.
        if ("player".equals(this.activity.screenMode) && this.activity.playerView != null) {
            this.activity.playerView.showError(msg);
        } else if ("live".equals(this.activity.screenMode) && !msg.isEmpty()) {
            Toast.makeText(this.activity, msg, 0).show();
        }
    }

    public void onPlaybackEnded() {
        // The episode is captured before playNextEpisode runs because that call can start the next
        // episode and replace currentEpisode. The identity check below then sees a different
        // object and records nothing. Example: episode 4 ends and episode 5 starts, so the slug of
        // episode 4 is not stored.
        EpisodeInfo episode = this.activity.currentEpisode;
        if (this.activity.playerView != null) {
            // The panel is hidden on every call, whether or not playback moves on.
            this.activity.playerView.hideNextEpisodePanel();
        }
        // Only when the recorded state is "ended": playNextEpisode moves on to the next episode,
        // or leaves the player when there is none or it was declined.
        if ("player".equals(this.activity.screenMode) && this.activity.lastPlaybackState != null && "ended".equals(this.activity.lastPlaybackState.state)) {
            playNextEpisode();
        }
        // The slug is recorded after that check, so the episode that just ended does not count as
        // declined. It marks a declined next episode when this runs from the panel's cancel button.
        if (episode != null && episode == this.activity.currentEpisode) {
            this.activity.lastPlaybackError = episode.slug;
        }
    }

    /**
     * Runs the same read, clamp, save and apply sequence as applyBrightness, but returns quietly
     * when contentManager is null. The saved value, not the raw argument, reaches the player view,
     * so out-of-range input appears as its clamped value.
     */
    public void setPlayerBrightness(int value) {
        if (this.activity.contentManager == null) {
            return;
        }
        // The whole settings object is read and written back, so every other player setting keeps
        // the value it was read with.
        PlayerSettings settings = this.activity.contentManager.store.getPlayerSettings();
        settings.brightness = AppPrefs.clampBrightness(value);
        this.activity.contentManager.store.savePlayerSettings(settings);
        if (this.activity.playerView != null) {
            this.activity.playerView.setPlayerBrightness(settings.brightness);
        }
    }

    /**
     * Builds a modal panel titled with meta.title. It holds a one-line details row, the plot
     * inside a scroll area, and one button whose listener gets the dialog and the CallbackRunner
     * built first around meta. rating, year, genres and plot must all be non-null, because each is
     * tested with isEmpty.
     */
    public void showSynopsisDialog(MovieMeta meta) {
        PlayerOverlayMenus menus = this.activity.menus;
        CallbackRunner searchAction = new CallbackRunner(this, meta, 18);
        Dialog synopsisDialog = menus.createDialog();
        LinearLayout rootLayout = menus.createPanel(meta.title, synopsisDialog);
        MainActivity host = (MainActivity) menus.host;
        ScrollView scrollView = new ScrollView(host);
        LinearLayout contentLayout = new LinearLayout(host);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Example: rating "8.1", year "2020" and empty genres build "Nota 8.1  •  2020  •  ", and
        // the regex below leaves "Nota 8.1  •  2020". When all three are empty the builder stays
        // empty and no details row is added.
        StringBuilder details = new StringBuilder();
        if (!meta.rating.isEmpty()) {
            details.append("Nota ");
            details.append(meta.rating);
            details.append("  \u2022  ");
        }
        if (!meta.year.isEmpty()) {
            details.append(meta.year);
            details.append("  \u2022  ");
        }
        if (!meta.genres.isEmpty()) {
            details.append(meta.genres);
        }
        if (details.length() > 0) {
            // Drops a trailing separator left when the last field is empty.
            TextView detailsTextView = UiUtils.createTextView(host, details.toString().replaceAll("\\s+\u2022\\s+$", ""), 12.5f, -33644, true);
            detailsTextView.setPadding(0, UiUtils.dpToPx(host, 8.0f), 0, UiUtils.dpToPx(host, 8.0f));
            contentLayout.addView(detailsTextView);
        }
        // An empty plot is replaced by a fixed Portuguese notice, so the body is never blank.
        TextView synopsisTextView = UiUtils.createTextView(host, !meta.plot.isEmpty() ? meta.plot : "Sem sinopse disponível.", 13.5f, -3418655, false);
        synopsisTextView.setPadding(0, UiUtils.dpToPx(host, 4.0f), 0, UiUtils.dpToPx(host, 14.0f));
        contentLayout.addView(synopsisTextView);
        scrollView.addView(contentLayout);
        // Zero height with weight 1 gives the scroll area only the space left after the title and
        // the button. A long plot then scrolls instead of pushing the button off the panel.
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout searchButton = UiUtils.createLabeledButton(host, 19, "Buscar na minha lista", true);
        searchButton.setOnClickListener(new ItemClickListener(synopsisDialog, searchAction, 5));
        rootLayout.addView(searchButton);
        // The width is applied before showIfAlive. The focus request is posted so that it runs in
        // a later main-thread message rather than while the panel is still being built.
        menus.showDialogWidth(synopsisDialog, rootLayout, 600);
        menus.showIfAlive(synopsisDialog);
        searchButton.post(new FocusOnShowRunnable(synopsisDialog, searchButton, 9));
    }

    /**
     * Called at the end of an episode or film. It first records the item as fully watched, then
     * handles an end-of-episode sleep timer, then tries the next entry of currentSeason, and
     * leaves the player when none of these starts something else. Only the sleep-timer, autoplay
     * and panel branches return early; every other path reaches the final screen check.
     */
    public void playNextEpisode() {
        if (this.activity.contentManager != null && this.activity.currentStream != null && this.activity.currentStream.mediaItem != null && !this.activity.currentStream.isLive) {
            // Progress is saved only for non-live streams that have a media item. The position is
            // the full length in seconds: a durationMs of 1,500,000 gives 1500.0. With no state,
            // or a duration of zero or less, currentStream.endTime is used with a floor of 1.0, so
            // an endTime of 0 saves 1.0. The same number is passed as both arguments.
            double position = (this.activity.lastPlaybackState == null || this.activity.lastPlaybackState.durationMs <= 0) ? Math.max(this.activity.currentStream.endTime, 1.0) : this.activity.lastPlaybackState.durationMs / 1000.0;
            this.activity.contentManager.saveWatchPosition(this.activity.currentStream.mediaItem, position, position);
        }
        // A sleepMinutes value of -1 stops playback at the end of this episode instead of moving
        // on. Progress has already been saved above, and setSleepTimer(0, false) runs before
        // leaving. Outside the player screen playback is stopped without closing the player.
        if (this.activity.sleepMinutes == -1) {
            this.activity.setSleepTimer(0, false);
            Toast.makeText(this.activity, "Despertador encerrado ao fim do episódio.", 1).show();
            if ("player".equals(this.activity.screenMode)) {
                this.activity.closePlayer(true);
            } else {
                this.activity.stopPlayback();
            }
            return;
        }
        if (this.activity.currentStream != null && !this.activity.currentStream.isLive && this.activity.currentSeason != null && this.activity.currentEpisode != null) {
            // There is no next episode when indexOfEpisode returns a negative index or the current
            // episode is the last. With 10 related entries, pos 9 gives 10, which is not below 10,
            // so the method falls through to closing. The related list must hold EpisodeInfo
            // objects for the cast below.
            int pos = MainActivity.indexOfEpisode(this.activity.currentSeason, this.activity.currentEpisode);
            if (pos >= 0 && pos + 1 < this.activity.currentSeason.related.size()) {
                EpisodeInfo next = (EpisodeInfo) this.activity.currentSeason.related.get(pos + 1);
                // With no contentManager this counts as true, so the next episode plays
                // automatically. Otherwise the showNextButton setting decides.
                boolean hasBtn = this.activity.contentManager == null || this.activity.contentManager.store.getPlayerSettings().showNextButton;
                // lastPlaybackError holds the slug of an episode whose next one was declined. When
                // they match, neither autoplay nor the panel runs, and the player is left below.
                boolean isSame = this.activity.currentEpisode.slug.equals(this.activity.lastPlaybackError);
                // Setting on and not declined: the next episode autoplays. Setting off and not
                // declined: the next-episode panel is shown, but only on the player screen with a
                // player view, and with false and 0 as its extra arguments. A declined episode
                // skips both, and the player is closed below.
                if (!hasBtn || isSame) {
                    if (!isSame && this.activity.playerView != null && "player".equals(this.activity.screenMode)) {
                        this.activity.playerView.showNextEpisode(next.displayLabel(), false, 0);
                        return;
                    }
                } else {
                    // The panel is hidden before playEpisode, so it does not stay visible over the
                    // episode that follows.
                    if (this.activity.playerView != null) {
                        this.activity.playerView.hideNextEpisodePanel();
                    }
                    this.activity.playEpisode(this.activity.currentSeries, this.activity.currentSeason, next);
                    return;
                }
            }
        }
        // Reached when there is no next episode, the next one was declined, the stream is live or
        // nothing is loaded. Outside the player screen this does nothing.
        if ("player".equals(this.activity.screenMode)) {
            this.activity.closePlayer(true);
        }
    }

    /**
     * Maps a transmission error code to a short Portuguese toast. Several codes share one message,
     * grouping connection, load, playback-loss and command failures. A null or unknown code
     * matches none of the literal comparisons and gets the generic message.
     */
    public void showCastError(String error) {
        String message;
        if ("CAST_FORMAT_UNAVAILABLE".equals(error)) {
            message = "Formato de vídeo incompatível com o aparelho conectado.";
        } else if ("CAST_LIVE_SEEK_UNAVAILABLE".equals(error)) {
            message = "Não é possível avançar ou voltar em transmissão ao vivo.";
        } else if ("CAST_RELAY_UNAVAILABLE".equals(error)) {
            message = "Não foi possível preparar a transmissão na rede local.";
        } else if ("CAST_CONNECT_FAILED".equals(error) || "CAST_CONNECT_TIMEOUT".equals(error)) {
            message = "Não foi possível conectar ao aparelho na rede Wi-Fi.";
        } else if ("CAST_LOAD_FAILED".equals(error) || "CAST_LOAD_REJECTED".equals(error) || "CAST_LOAD_TIMEOUT".equals(error) || "DLNA_LOAD_FAILED".equals(error)) {
            message = "O aparelho remoto não conseguiu carregar este conteúdo.";
        } else if ("CAST_PLAYBACK_FAILED".equals(error) || "CAST_CONNECTION_LOST".equals(error) || "DLNA_CONNECTION_LOST".equals(error)) {
            message = "A conexão com o aparelho de TV foi interrompida.";
        } else if ("CAST_COMMAND_FAILED".equals(error) || "DLNA_COMMAND_FAILED".equals(error)) {
            message = "O controle remoto de transmissão não respondeu.";
        } else if ("CAST_BACKGROUND_UNAVAILABLE".equals(error)) {
            message = "Mantenha o app aberto para continuar transmitindo.";
        } else {
            message = "Não foi possível continuar a transmissão.";
        }
        Toast.makeText(this.activity, message, 0).show();
    }

    /**
     * Decides which schedule stays in favoriteSchedule. A non-null alert always replaces it, and a
     * null team clears it. A team whose id differs from the stored schedule's series id also
     * clears it; otherwise the stored schedule is kept. Example: team id "a", stored series id "a"
     * and a null alert keep the stored schedule. team.id must be non-null whenever team is.
     */
    public void onSubtitleSelected(FavTeam team, SeriesGroup alert) {
        if (alert != null) {
            this.activity.favoriteSchedule = alert;
        } else if (team != null && this.activity.favoriteSchedule != null && this.activity.favoriteSchedule.series != null && !team.id.equals(this.activity.favoriteSchedule.series.id)) {
            this.activity.favoriteSchedule = null;
        } else if (team == null) {
            this.activity.favoriteSchedule = null;
        }
        if (this.activity.homeView != null) {
            // The last argument is true only when a team is set and no schedule is left for it.
            this.activity.homeView.bindFavoriteTeam(team, this.activity.favoriteSchedule, team != null && this.activity.favoriteSchedule == null);
        }
        // Alarm scheduling and the upcoming-match notice run on every call, including with a null
        // team, so they always get the state decided above.
        MatchAlarmHelper.scheduleMatchAlarms(this.activity, team, this.activity.favoriteSchedule);
        MainActivity.notifyUpcomingMatch(this.activity, team, this.activity.favoriteSchedule);
    }

    /**
     * Goes back to the previous channel only when it exists and carries none of the locked,
     * hidden, adult or flagged marks. On the player screen it switches channel, on the live screen
     * it previews the channel, and on any other screen nothing happens.
     */
    public void resumeLivePlayback() {
        if (this.activity.previousChannel == null || this.activity.previousChannel.locked || this.activity.previousChannel.hidden || this.activity.previousChannel.adult || this.activity.previousChannel.flagged) {
            return;
        }
        if ("player".equals(this.activity.screenMode)) {
            this.activity.switchChannel(this.activity.previousChannel, false);
        } else if ("live".equals(this.activity.screenMode)) {
            this.activity.previewChannel(this.activity.previousChannel);
        }
    }

    /**
     * Opens the subtitle panel for the current non-live stream; a live stream or no stream returns
     * before anything is built. The search task runs once the dialog is shown. It gets season and
     * episode numbers parsed from the current episode, and a search text prefilled with the series
     * name, or with the stream url when there is no series.
     */
    public void showSubtitleDialog() {
        int defaultSeason = 0;
        int defaultEpisode = 0;
        if (this.activity.currentStream == null || this.activity.currentStream.isLive) {
            return;
        }
        String season = "";
        if (this.activity.currentEpisode != null) {
            season = this.activity.currentEpisode.season;
            // Any parse failure leaves 0. That includes a null field, because trim on null throws
            // inside the try. " 2 " gives 2, while "Especial" gives 0. The episode below follows
            // the same rule.
            try {
                defaultSeason = Integer.parseInt(season.trim());
            } catch (Exception exception) {
            }
        }
        String episode = "";
        if (this.activity.currentEpisode != null) {
            episode = this.activity.currentEpisode.episode;
            try {
                defaultEpisode = Integer.parseInt(episode.trim());
            } catch (Exception exception2) {
            }
        }
        String series = "";
        if (this.activity.currentSeries != null) {
            series = this.activity.currentSeries.name;
        } else {
            series = this.activity.currentStream.url;
        }
        PlayerOverlayMenus menus = this.activity.menus;
        // The PlayerHost is built once, so the style task, the disable button and the result
        // adapter all receive the same instance.
        PlayerHost handler = new PlayerHost(7, this);
        Dialog subtitleDialog = menus.createDialog();
        LinearLayout rootLayout = menus.createPanel("Legendas Online e Sincronia", subtitleDialog);
        // menus.source must be a ContentRepository. The style object read from its store is the
        // one every button below edits and the preview shows.
        OverlayStyle style = ((ContentRepository) menus.source).store.getSubtitleStyle();
        MainActivity activity = (MainActivity) menus.host;
        TextView infoTextView = UiUtils.createTextView(activity, "", 12.0f, -3418655, true);
        infoTextView.setPadding(0, UiUtils.dpToPx(activity, 8.0f), 0, UiUtils.dpToPx(activity, 4.0f));
        rootLayout.addView(infoTextView);
        TextView previewTextView = UiUtils.createTextView(activity, "Exemplo de legenda com estilo selecionado", style.alpha, style.textColor, true);
        previewTextView.setGravity(17);
        previewTextView.setPadding(UiUtils.dpToPx(activity, 12.0f), UiUtils.dpToPx(activity, 4.0f), UiUtils.dpToPx(activity, 12.0f), UiUtils.dpToPx(activity, 4.0f));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-2, -2);
        previewParams.gravity = 1;
        previewParams.bottomMargin = UiUtils.dpToPx(activity, 8.0f);
        rootLayout.addView(previewTextView, previewParams);
        LinearLayout settingsLayout = new LinearLayout(activity);
        settingsLayout.setOrientation(LinearLayout.HORIZONTAL);
        settingsLayout.setGravity(16);
        settingsLayout.setPadding(0, 0, 0, UiUtils.dpToPx(activity, 8.0f));
        // A one-slot array gives the style task a flag it can read after it is built. The first
        // run below happens while the flag is false, when the panel opens. Every later run, from
        // the buttons, sees it set to true.
        final boolean[] flags = new boolean[1];
        SettingsPanelTask applyStyle = new SettingsPanelTask(menus, style, infoTextView, previewTextView, flags, handler, 1);
        applyStyle.run();
        flags[0] = true;
        LinearLayout sizeButton = UiUtils.createLabeledButton(activity, 0, "Tamanho", false);
        // All five setting buttons share the same style and applyStyle; they differ only in the
        // mode number passed to SettingsClickListener.
        sizeButton.setOnClickListener(new SettingsClickListener(style, applyStyle, 0));
        settingsLayout.addView(sizeButton);
        LinearLayout colorButton = UiUtils.createLabeledButton(activity, 0, "Cor", false);
        LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(-2, -2);
        colorParams.leftMargin = UiUtils.dpToPx(activity, 6.0f);
        colorButton.setLayoutParams(colorParams);
        colorButton.setOnClickListener(new SettingsClickListener(style, applyStyle, 1));
        settingsLayout.addView(colorButton);
        LinearLayout bgButton = UiUtils.createLabeledButton(activity, 0, "Fundo", false);
        LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams(-2, -2);
        bgParams.leftMargin = UiUtils.dpToPx(activity, 6.0f);
        bgButton.setLayoutParams(bgParams);
        bgButton.setOnClickListener(new SettingsClickListener(style, applyStyle, 2));
        settingsLayout.addView(bgButton);
        LinearLayout backButton = UiUtils.createLabeledButton(activity, 0, "-0.5s", false);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(-2, -2);
        backParams.leftMargin = UiUtils.dpToPx(activity, 6.0f);
        backButton.setLayoutParams(backParams);
        backButton.setOnClickListener(new SettingsClickListener(style, applyStyle, 3));
        settingsLayout.addView(backButton);
        LinearLayout forwardButton = UiUtils.createLabeledButton(activity, 0, "+0.5s", false);
        LinearLayout.LayoutParams forwardParams = new LinearLayout.LayoutParams(-2, -2);
        forwardParams.leftMargin = UiUtils.dpToPx(activity, 6.0f);
        forwardButton.setLayoutParams(forwardParams);
        forwardButton.setOnClickListener(new SettingsClickListener(style, applyStyle, 4));
        settingsLayout.addView(forwardButton);
        // The button row scrolls sideways so all five buttons fit on narrow screens. The scroll
        // view is not focusable itself, which leaves focus to the buttons inside it.
        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setFocusable(false);
        scrollView.addView(settingsLayout, new ViewGroup.LayoutParams(-2, -2));
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout searchLayout = new LinearLayout(activity);
        searchLayout.setOrientation(LinearLayout.HORIZONTAL);
        searchLayout.setGravity(16);
        EditText searchInput = new EditText(activity);
        // The field is prefilled with the series name or url chosen above, so the first search
        // runs without any typing.
        searchInput.setText(series);
        searchInput.setHint("Nome do filme ou série");
        searchInput.setHintTextColor(-7035976);
        searchInput.setTextColor(-460036);
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(3);
        searchInput.setBackground(UiUtils.createTextFieldBackground(activity));
        int padding = UiUtils.dpToPx(activity, 10.0f);
        searchInput.setPadding(padding, padding, padding, padding);
        searchInput.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        searchLayout.addView(searchInput);
        LinearLayout searchButton = UiUtils.createLabeledButton(activity, 19, "Buscar", true);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-2, -2);
        searchParams.leftMargin = UiUtils.dpToPx(activity, 8.0f);
        searchButton.setLayoutParams(searchParams);
        searchLayout.addView(searchButton);
        LinearLayout disableButton = UiUtils.createLabeledButton(activity, 38, "Desativar", false);
        LinearLayout.LayoutParams disableParams = new LinearLayout.LayoutParams(-2, -2);
        disableParams.leftMargin = UiUtils.dpToPx(activity, 6.0f);
        disableButton.setLayoutParams(disableParams);
        // The disable button uses the same handler the result adapter receives, with the dialog
        // passed along.
        disableButton.setOnClickListener(new ItemClickListener(handler, subtitleDialog, 3));
        searchLayout.addView(disableButton);
        rootLayout.addView(searchLayout);
        TextView statusTextView = UiUtils.createTextView(activity, "Buscando legendas...", 12.5f, -7035976, false);
        statusTextView.setPadding(0, UiUtils.dpToPx(activity, 8.0f), 0, UiUtils.dpToPx(activity, 6.0f));
        rootLayout.addView(statusTextView);
        // One list goes to both the adapter and the search task, so both work on the same results.
        ArrayList results = new ArrayList<>();
        RecyclerView resultList = new RecyclerView(activity);
        // A generated id is needed before the three focus links below can send downward focus from
        // the input or either button to the result list.
        resultList.setId(View.generateViewId());
        searchInput.setNextFocusDownId(resultList.getId());
        searchButton.setNextFocusDownId(resultList.getId());
        disableButton.setNextFocusDownId(resultList.getId());
        searchButton.post(new FocusOnShowRunnable(subtitleDialog, searchButton, 3));
        resultList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // The list height is 45 percent of the screen height in pixels, rounded. A 1080-pixel
        // screen gives 486.
        int listHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.45f);
        resultList.setLayoutParams(new LinearLayout.LayoutParams(-1, listHeight));
        ListItemAdapter adapter = new ListItemAdapter(menus, results, statusTextView, subtitleDialog, style, handler);
        resultList.setAdapter(adapter);
        rootLayout.addView(resultList);
        // The task gets the parsed season and episode numbers, which are 0 when unknown. The
        // search button and the keyboard action share this task, so both run the same search.
        SubtitleSearchTask searchTask = new SubtitleSearchTask(menus, searchInput, statusTextView, defaultSeason, defaultEpisode, subtitleDialog, results, adapter);
        searchButton.setOnClickListener(new ActionClickListener2(0, searchTask));
        menus.setupEditorActions(searchInput, searchTask);
        menus.showDialogWidth(subtitleDialog, rootLayout, 700);
        menus.showIfAlive(subtitleDialog);
        // The first search starts only after the dialog is shown, and it uses the prefilled text.
        searchTask.run();
    }

    /**
     * Resolves the channel and params into a stream before touching any state, so a LoadException
     * leaves the current playback as it was. On success it clears series, season and episode, so
     * later end-of-playback and subtitle code sees no episode. It then marks "live" as the
     * fallback screen, binds and attaches the player view, switches to the player screen and opens
     * the stream from position 0.
     */
    public void startLiveChannel(CatalogItem channel, WatchProgress params) {
        try {
            StreamInfo streamInfo = activity.contentManager.resolveCatchup(channel, params);
            activity.playbackGeneration++;
            activity.currentChannel = channel;
            activity.currentSeries = null;
            activity.currentSeason = null;
            activity.currentEpisode = null;
            activity.currentStream = streamInfo;
            activity.fallbackScreen = "live";
            activity.liveView.clearPreview();
            activity.playerView.setHasPreviousChannel(false);
            activity.playerView.setSubtitles(Collections.emptyList(), null);
            activity.playerView.bind(streamInfo, activity.liveChannels, false, false, activity.contentManager.store.getPlayerSettings().fitMode);
            activity.playerView.attachPlayerView(activity.videoPlayer);
            activity.showScreen("player");
            activity.openStream(streamInfo, 0L, true);
        } catch (LoadException e) {
            // When a parental PIN is required, the channel and params are handed to
            // requestParentalPin inside a DispatchTask. Any other failure shows the exception
            // message as a toast.
            if ("PARENTAL_PIN_REQUIRED".equals(e.reason)) {
                activity.requestParentalPin(new DispatchTask(this, channel, params, 14));
            } else {
                Toast.makeText(activity, e.getMessage(), 1).show();
            }
        }
    }

    /**
     * Behaves like setPlayerBrightness, except that contentManager and its store must be non-null
     * here.
     */
    public void applyBrightness(int value) {
        PlayerSettings settings = activity.contentManager.store.getPlayerSettings();
        settings.brightness = AppPrefs.clampBrightness(value);
        activity.contentManager.store.savePlayerSettings(settings);
        if (activity.playerView != null) {
            activity.playerView.setPlayerBrightness(settings.brightness);
        }
    }

    /**
     * Applies the saved player settings again and refreshes whatever the current screen shows.
     * When refreshCatalog is true, the caches are invalidated before any reload below.
     */
    public void updatePlayerView(boolean refreshCatalog) {
        if (refreshCatalog) {
            activity.contentManager.invalidateCaches();
        }
        PlayerSettings settings = activity.contentManager.store.getPlayerSettings();
        Dimensions videoSize = activity.contentManager.store.getVideoTransform();
        // The saved fit mode and transform reach the video player only on the player screen and
        // outside picture-in-picture. On the live screen the preview always uses "contain" with a
        // 1 by 1 transform and 0 as the last value, whatever is saved. The player view still
        // receives the saved values in every mode.
        if (activity.videoPlayer != null && "player".equals(activity.screenMode) && !activity.inPipMode) {
            activity.videoPlayer.setAspect(settings.fitMode);
            activity.videoPlayer.setVideoTransform(videoSize.width, videoSize.height, videoSize.density);
        } else if (activity.videoPlayer != null && "live".equals(activity.screenMode)) {
            activity.videoPlayer.setAspect("contain");
            activity.videoPlayer.setVideoTransform(1.0f, 1.0f, 0);
        }
        if (activity.playerView != null) {
            activity.playerView.setPlayerBrightness(settings.brightness);
            activity.playerView.setVideoTransform(settings.fitMode, videoSize.width, videoSize.height, videoSize.density);
        }
        // Each screen branch returns after its own refresh. Home updates the session, the login
        // state and the continue-watching row. Live and catalog reload their lists with the
        // current filters. Player reloads live channels only when a live view exists. Other modes
        // get only the updates above.
        if ("home".equals(activity.screenMode)) {
            activity.homeView.setSession(activity.contentManager.session, activity.isCatchupAvailable(), settings.showSubtitles, settings.showTimeline);
            activity.refreshLoginState();
            activity.refreshContinueWatching();
            return;
        }
        if ("live".equals(activity.screenMode)) {
            if (activity.homeView != null) {
                activity.homeView.setSession(activity.contentManager.session, activity.isCatchupAvailable(), settings.showSubtitles, settings.showTimeline);
            }
            activity.loadLiveChannels(activity.liveGroup, activity.liveSearch, activity.liveSort, false, true);
            return;
        }
        if ("catalog".equals(activity.screenMode)) {
            if (activity.homeView != null) {
                activity.homeView.setSession(activity.contentManager.session, activity.isCatchupAvailable(), settings.showSubtitles, settings.showTimeline);
            }
            String activeQuery = activity.catalogView != null && activity.catalogView.activeQuery != null ? activity.catalogView.activeQuery : "";
            // Without a catalog view the search falls back to empty queries and the "default"
            // sort.
            activity.searchCatalog(activity.currentCategory, activeQuery, activity.catalogView != null ? activity.catalogView.getQuery() : "", activity.catalogView != null ? activity.catalogView.sortOrder : "default", false);
            return;
        }
        if ("player".equals(activity.screenMode)) {
            if (activity.homeView != null) {
                activity.homeView.setSession(activity.contentManager.session, activity.isCatchupAvailable(), settings.showSubtitles, settings.showTimeline);
            }
            if (activity.liveView != null) {
                activity.loadLiveChannels(activity.liveGroup, activity.liveSearch, activity.liveSort, false, true);
            }
        }
    }

    /**
     * Dispatches a finished load on eventType. Each case casts obj to the type it expects: a
     * MediaInfo2 for cases 6, 7, 8 and the default, and a List for 9 and 10. Pairing an instance
     * with the wrong load therefore fails with a ClassCastException. Cases 6, 7 and the default
     * ignore results that arrive once the activity is finishing or destroyed.
     */
    @Override
    public void onSuccess(Object obj) {
        switch (this.eventType) {
            case 6:
                MainActivity session = this.activity;
                MediaInfo2 response = (MediaInfo2) obj;
                if (!session.isFinishing() && !session.isDestroyed()) {
                    if (session.loginView != null) {
                        // setDemoAvailable runs before the validity check, so valid and invalid
                        // responses both update it.
                        session.loginView.setDemoAvailable(session.contentManager.initialLoad);
                    }
                    // The account counts as valid only with a response, a non-null extra and a
                    // non-empty token. Anything else outside the login screen is treated as an
                    // expired session. Playback is stopped, the user is logged out and the login
                    // screen is shown.
                    if (response != null && response.extra != null && !response.token.isEmpty()) {
                        if (session.loginView != null) {
                            session.loginView.setAccessState("", false, false);
                        }
                        // A valid response opens the account only on the login screen. On home it
                        // refreshes the session and the continue-watching row. On other screens
                        // only the login state is refreshed.
                        if ("login".equals(session.screenMode)) {
                            session.onAccountLoaded(response);
                        } else if ("home".equals(session.screenMode)) {
                            PlayerSettings settings = session.contentManager.store.getPlayerSettings();
                            session.homeView.setSession(response, session.isCatchupAvailable(), settings.showSubtitles, settings.showTimeline);
                            session.refreshContinueWatching();
                        }
                        session.refreshLoginState();
                        return;
                    }
                    if (!"login".equals(session.screenMode)) {
                        // The previous channel is cleared and playback stopped before logout and
                        // the screen change. As a result, neither a channel to return to nor a
                        // running stream carries over into the login screen.
                        session.previousChannel = null;
                        if (session.playerView != null) {
                            session.playerView.setHasPreviousChannel(false);
                        }
                        session.stopPlayback();
                        session.contentManager.logout();
                        session.showScreen("login");
                        if (session.loginView != null) {
                            session.loginView.setError("Sessão expirada. Entre novamente.");
                        }
                    }
                    return;
                }
                return;
            case 7:
                MainActivity session2 = this.activity;
                MediaInfo2 response2 = (MediaInfo2) obj;
                // A login result always goes to onAccountLoaded, on any screen, after the busy
                // state and the access message are cleared.
                if (!session2.isFinishing() && !session2.isDestroyed()) {
                    if (session2.loginView != null) {
                        session2.loginView.setBusy(false);
                        session2.loginView.setAccessState("", false, false);
                    }
                    session2.onAccountLoaded(response2);
                    session2.refreshLoginState();
                    return;
                }
                return;
            case 8:
                MainActivity session3 = this.activity;
                MediaInfo2 response3 = (MediaInfo2) obj;
                // Unlike case 7, there is no finishing or destroyed check here, and the access
                // state is left as it is.
                if (session3.loginView != null) {
                    session3.loginView.setBusy(false);
                }
                session3.onAccountLoaded(response3);
                session3.refreshLoginState();
                return;
            case 9:
                MainActivity view = this.activity;
                List items = (List) obj;
                // Highlights and continue items are dropped when there is no home view.
                if (view.homeView != null) {
                    view.homeView.setHighlights(items, true, view.contentManager.store.getPlayerSettings().showTimeline);
                    return;
                }
                return;
            case 10:
                MainActivity view2 = this.activity;
                List continues = (List) obj;
                if (view2.homeView != null) {
                    view2.homeView.setContinueItems(continues);
                    return;
                }
                return;
            default:
                MainActivity session4 = this.activity;
                MediaInfo2 response4 = (MediaInfo2) obj;
                if (session4.isFinishing() || session4.isDestroyed()) {
                    return;
                }
                // The busy indicator is cleared before the session is rebound. homeView must exist
                // here, because it is used without a null check.
                session4.homeView.setRefreshBusy(false);
                PlayerSettings settings2 = session4.contentManager.store.getPlayerSettings();
                session4.homeView.setSession(response4, session4.isCatchupAvailable(), settings2.showSubtitles, settings2.showTimeline);
                session4.refreshContinueWatching();
                Toast.makeText(session4, "Lista atualizada com sucesso.", 0).show();
                return;
        }
    }

    /**
     * Seeks by delta from the last known position, with a floor of 0; live streams are ignored.
     * With an active cast session, the base position comes from the session status, or 0 when the
     * key is missing. A base of 5000 with a delta of -10000 seeks to 0, not -5000. Otherwise the
     * base is lastPlaybackState.positionMs, the last reported position. Without a playback state
     * or a player, nothing happens.
     */
    public void seekRelative(long delta) {
        if (activity.currentStream != null && activity.currentStream.isLive) {
            return;
        }
        if (activity.castSession != null && activity.castSession.isActive()) {
            long position = Math.max(0L, activity.castSession.status().optLong("position", 0L));
            activity.castSession.seek(Math.max(0L, position + delta));
            return;
        }
        if (activity.videoPlayer != null && activity.lastPlaybackState != null) {
            activity.videoPlayer.seekTo(Math.max(0L, activity.lastPlaybackState.positionMs + delta));
        }
    }

    /**
     * An absolute seek with the same live check as seekRelative; a null stream does not block it.
     * The cast path passes position on as given, while the local player receives it with a floor
     * of 0.
     */
    public void seekTo(long position) {
        if (activity.currentStream != null && activity.currentStream.isLive) {
            return;
        }
        if (activity.castSession != null && activity.castSession.isActive()) {
            activity.castSession.seek(position);
        } else if (activity.videoPlayer != null) {
            activity.videoPlayer.seekTo(Math.max(0L, position));
        }
    }

    /**
     * Mirrors onSuccess: the same eventType picks the branch, and the same cases skip work once
     * the activity is finishing or destroyed.
     */
    @Override
    public void onError(LoadException error) {
        switch (this.eventType) {
            case 6:
                MainActivity activity = this.activity;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (activity.loginView != null) {
                        // The demo flag is updated whatever the error turns out to be, matching
                        // the success branch.
                        activity.loginView.setDemoAvailable(activity.contentManager.initialLoad);
                    }
                    // A blocked device, an expired license or a refused session (401, already
                    // logged out by the check) sends the user to login. The flag is true only for a
                    // blocked device. Other errors keep the current session.
                    if (MainActivity.isDeviceBlocked(error)) {
                        MainActivity.showLoginError(activity, error.getMessage(), true);
                        return;
                    } else {
                        if (error.code == 401 || error.code == 402 || "LICENSE_EXPIRED".equals(error.reason)) {
                            MainActivity.showLoginError(activity, error.getMessage(), false);
                            return;
                        }
                        return;
                    }
                }
                return;
            case 7:
                MainActivity activity2 = this.activity;
                if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                    // A blocked device goes straight to the login error with the flag set, before
                    // the license check is made.
                    if (MainActivity.isDeviceBlocked(error)) {
                        MainActivity.showLoginError(activity2, error.getMessage(), true);
                        return;
                    }
                    // A license failure (402 or LICENSE_EXPIRED) puts the message into the login
                    // view's access state with true as the second argument. It is repeated as the
                    // field error only when input is not locked. Other failures show the message
                    // in the login view, or as a toast when there is no login view.
                    boolean isLicense = error.code == 402 || "LICENSE_EXPIRED".equals(error.reason);
                    if (!isLicense) {
                        if (activity2.loginView != null) {
                            activity2.loginView.setBusy(false);
                            activity2.loginView.setError(error.getMessage());
                            return;
                        } else {
                            Toast.makeText(activity2, error.getMessage(), 1).show();
                            return;
                        }
                    } else if (activity2.loginView != null) {
                        activity2.loginView.setBusy(false);
                        activity2.loginView.setAccessState(error.getMessage(), true, false);
                        if (!activity2.loginView.isInputLocked()) {
                            activity2.loginView.setError(error.getMessage());
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 8:
                MainActivity nav = this.activity;
                // A failure of this load falls back to loginWithAccount, called with the fixed
                // pair of strings written here.
                nav.loginWithAccount("teste", "teste");
                return;
            case 9:
                // Failed highlight and continue-watching loads leave the home view unchanged.
                return;
            case 10:
                return;
            default:
                MainActivity session = this.activity;
                if (session.isFinishing() || session.isDestroyed()) {
                    return;
                }
                // The busy indicator is cleared first, so the refresh control returns to idle
                // before the error toast appears.
                session.homeView.setRefreshBusy(false);
                Toast.makeText(session, error.getMessage(), 1).show();
                return;
        }
    }

    /**
     * Toggles the current channel as a favorite and redraws its info row; with no current channel
     * nothing happens. The favorite state is read back with isFavorite after the toggle. The
     * paused flag passed along is true only when a playback state exists and is not playing, and
     * the state name is empty when there is none.
     */
    public void updateWatchlistState() {
        if (this.activity.currentChannel == null) {
            return;
        }
        // A locked item needs the parental PIN before it is toggled as a favorite and redrawn.
        if (this.activity.currentChannel.locked) {
            // The channel is wrapped in a CallbackRunner for requestParentalPin. Nothing is
            // toggled on this path.
            this.activity.requestParentalPin(new CallbackRunner(this, this.activity.currentChannel, 20));
        } else {
            this.activity.contentManager.toggleFavorite(this.activity.currentChannel);
            boolean favorite = this.activity.contentManager.isFavorite(this.activity.currentChannel);
            this.activity.liveView.updateChannelInfo(this.activity.currentChannel, favorite, this.activity.lastPlaybackState != null && !this.activity.lastPlaybackState.playing, this.activity.lastPlaybackState != null ? this.activity.lastPlaybackState.state : "");
            // The channel is selected again by id after its info is redrawn.
            this.activity.liveView.selectChannel(this.activity.currentChannel.id);
        }
    }

    /**
     * Stores a track choice and pushes it to the player. Track 1 writes value into
     * settings.userAgent. Track 2 writes "off" into settings.referer when language is "off", and
     * value otherwise. A null value becomes "". Any other track saves the settings unchanged. The
     * method has no effect when contentManager is null.
     */
    public void applyTrackSetting(String language, String value, int track) {
        if (this.activity.contentManager == null) {
            return;
        }
        // Choosing a track-2 language other than "off" first empties the player view's subtitle
        // list.
        if (track == 2 && !"off".equals(language)) {
            if (this.activity.playerView != null) {
                this.activity.playerView.setSubtitles(Collections.emptyList(), null);
            }
        }
        PlayerSettings settings = this.activity.contentManager.store.getPlayerSettings();
        if (track == 1) {
            settings.userAgent = value == null ? "" : value;
        } else if (track == 2) {
            settings.referer = "off".equals(language) ? "off" : (value == null ? "" : value);
        }
        this.activity.contentManager.store.savePlayerSettings(settings);
        if (this.activity.videoPlayer != null) {
            String userAgent = settings.userAgent;
            String referer = settings.referer;
            // Both selected flags are reset on every call, whichever track changed. The two stored
            // fields are copied trimmed: a userAgent of " pt " becomes preferredLanguage "pt", and
            // a referer of "off" becomes subtitleSelection "off".
            this.activity.videoPlayer.audioTrackSelected = false;
            this.activity.videoPlayer.subtitleTrackSelected = false;
            this.activity.videoPlayer.preferredLanguage = userAgent == null ? "" : userAgent.trim();
            this.activity.videoPlayer.subtitleSelection = referer != null ? referer.trim() : "";
        }
    }

    /**
     * When a cast device connects, the local player is paused and the player view shows the device
     * name from the session status, or "TV" when it is absent. If a stream is loaded while another
     * screen is showing, the app returns to the player. castSession must be non-null whenever a
     * player view exists, because it is read unchecked.
     */
    public void onCastConnected() {
        if (this.activity.videoPlayer != null) {
            this.activity.videoPlayer.setPaused(true);
        }
        if (this.activity.playerView != null) {
            String device = this.activity.castSession.status().optString("device", "TV");
            this.activity.playerView.setCastState(device, true);
            if (!"player".equals(this.activity.screenMode) && this.activity.currentStream != null) {
                this.activity.returnToPlayer(false);
            }
        }
        this.activity.updatePipParams();
    }

    // Retries the failed stream once with its alternate address.
    public boolean retryPlayback(StreamInfo failedStream, long resumePosition) {
        // A retry happens at most once per stream: it needs the stream to still be the current
        // playable, not already marked by isLooping, and a non-empty language value that differs
        // from url. isLooping is set before reopening, so a second failure of the same object
        // returns false.
        if (failedStream != null && this.activity.currentStream == failedStream && !failedStream.isLooping && !failedStream.language.isEmpty() && !failedStream.language.equals(failedStream.url)) {
            failedStream.isLooping = true;
            failedStream.isMuted = false;
            // The language value replaces url, the address playback opens, so format is derived
            // again from it below.
            failedStream.url = failedStream.language;
            String url = failedStream.url.toLowerCase(Locale.US);
            // The format is matched on the lowercased url in order, so ".m3u8" wins over ".ts".
            // "a/b.M3U8" gives hls, "a/b.ts" gives ts, and "a/b.mp4" gives direct.
            failedStream.format = url.contains(".m3u8") ? "hls" : (url.contains(".ts") ? "ts" : "direct");
            // The stream reopens at resumePosition, and the third argument is true only on the
            // player screen. Returning true tells the caller that a retry has started.
            this.activity.openStream(failedStream, resumePosition, "player".equals(this.activity.screenMode));
            return true;
        }
        return false;
    }
}
