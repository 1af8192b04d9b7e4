/*
 * Runs an IPTV client inside one Activity: five full-screen views (login, home, live guide,
 * catalog and player) are stacked in one FrameLayout, and showScreen makes visible the one named
 * by screenMode. Content picked in a view goes to ContentRepository.resolveLiveStream, which
 * yields a StreamInfo; openStream turns it into a media spec for either a connected cast session
 * or the local VideoPlayerView. The fields currentStream, currentChannel and the series, season
 * and episode fields describe what is loaded, and stopPlayback or a full closePlayer clears them
 * together. Network and disk work is submitted to contentManager.client with callback objects
 * built around this activity, and playback, catalog and live loads each carry a freshly
 * incremented counter value. Lifecycle callbacks save the watch position, pause and resume the
 * player, keep picture-in-picture parameters current and, in onDestroy, release the player,
 * dialogs, registrations and executors.
 */
package shop.narutoonline.red.android;

import app.catalog.CatalogLoadCallback;
import app.compat.CutoutCompat;
import app.core.BackCompat;
import app.dispatch.MultiTaskHandler;
import app.filter.PlayerOverlayMenus;
import app.insets.InsetsCompat;
import app.live.LiveLoadCallback;
import app.player.MatchDayCallback;
import app.proxy.CallbackRunner;
import app.teams.FavTeam;

import app.iptv.ApiClient;
import app.iptv.AppPrefs;
import app.iptv.CatalogItem;
import app.iptv.CategoryIndex;
import app.iptv.CodeLoginTask;
import app.iptv.ContentRepository;
import app.iptv.ContentTask;
import app.iptv.ContentUtils;
import app.iptv.DeferredTask;
import app.iptv.Dimensions;
import app.iptv.EpisodeOrderComparator;
import app.iptv.EpisodeInfo;
import app.iptv.ImageLoader;
import app.iptv.ListPage;
import app.iptv.LoadException;
import app.iptv.LoginTask;
import app.iptv.MatchInfo;
import app.iptv.MediaGroup;
import app.iptv.MediaInfo2;
import app.iptv.OverlayStyle;
import app.iptv.PlayerSettings;
import app.iptv.SectionLoadTask;
import app.iptv.SeriesGroup;
import app.iptv.StreamInfo;
import app.iptv.TaskCallable;
import app.iptv.TeamStore;
import app.iptv.WatchEntry;
import app.iptv.WatchProgress;
import app.iptv.XtreamLoginTask;

import app.episodes.ActionClickListener;
import app.episodes.ChannelAdapter;
import app.episodes.ChannelGuideView;
import app.episodes.ChannelRepoRef;
import app.episodes.ChoiceClickListener;
import app.episodes.DeferredAction;
import app.episodes.DeferredPlayerAction;
import app.episodes.DialogKeyListener;
import app.episodes.DismissClickListener;
import app.episodes.EditorActionHandler;
import app.episodes.FavoriteClickListener;
import app.episodes.FocusHideKeyboardListener;
import app.episodes.FocusOnShowRunnable;
import app.episodes.FocusUpdater;
import app.episodes.HomeLayout;
import app.episodes.Host;
import app.episodes.IconDrawable;
import app.episodes.ListRefresher;
import app.episodes.LoginPanel;
import app.episodes.PlayerOverlayView;
import app.episodes.RefreshClickListener;
import app.episodes.ResultLoader;
import app.episodes.SearchKeyListener;
import app.episodes.SearchLayout;
import app.episodes.SearchTextWatcher;
import app.episodes.ShowKeyboardClickListener;
import app.episodes.TeamPanelUpdater;

import app.media2.CaptionStyle;
import app.media2.HeroSlide;
import app.media2.PlaybackState;
import app.media2.RetryCounters;
import app.media2.VideoPlayerView;

import app.ui.PipCompat;
import app.ui.UiUtils;
import app.ui2.PipParamsCompat;
import app.ui2.FocusLayoutListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import shop.narutoonline.red.android.cast.CastSession2;
import shop.narutoonline.red.android.dns.ControllerRef;
import shop.narutoonline.red.android.dns.NativeDnsBridgeImpl;
import shop.narutoonline.red.android.dns.TurboDnsDialog;
import shop.narutoonline.red.android.dns.TurboDnsVpnService;

public final class MainActivity extends Activity {
    public static final int initialZero;
    /**
     * onCreate creates the five screen views once and adds them to rootLayout in the order login,
     * home, live, catalog, player, so each later view draws above the earlier ones.
     */
    public HomeLayout homeView;
    public ChannelGuideView liveView;
    public SearchLayout catalogView;
    public PlayerOverlayView playerView;
    /**
     * The stream loaded right now, live or on demand. saveProgress writes its startTime and
     * endTime back, and stopPlayback or a full closePlayer sets it to null.
     */
    public StreamInfo currentStream;
    /**
     * Incremented by playMovie, playEpisode, stopPlayback and closePlayer. playMovie and
     * playEpisode hand the new value to the PlaybackRetryRunnable they post, so any later
     * increment leaves that runnable holding an older number.
     */
    public int playbackGeneration;
    /**
     * Incremented by searchCatalog for each catalog request and passed to that request's
     * CatalogLoadCallback.
     */
    public int catalogRequestId;
    /**
     * Incremented by loadLiveChannels for each live-list request and passed to that request's
     * LiveLoadCallback.
     */
    public int liveRequestId;
    /**
     * True from onResume until the next onPause.
     */
    public boolean resumed;
    /**
     * Set by onPause and onStop when the local player was playing. onResume consumes it to reopen
     * or unpause the player.
     */
    public boolean resumePlaybackPending;
    /**
     * Latest player snapshot, refreshed by saveProgress. It is set to null when a new movie or
     * episode starts and when playback stops. canEnterPip requires it to report playing.
     */
    public PlaybackState lastPlaybackState;
    public CatalogItem currentChannel;
    /**
     * Receives the channel being left only when the new channel has a different id and the old one
     * is not locked, hidden, adult or flagged. The overlay's previous-channel control is enabled
     * from it.
     */
    public CatalogItem previousChannel;
    public CatalogItem currentSeries;
    public MediaGroup currentSeason;
    public EpisodeInfo currentEpisode;
    /**
     * Cleared by setSleepTimer each time a timer is set or removed.
     */
    public boolean sleepTriggered;
    /**
     * Last schedule known for the favorite team. refreshFavoriteAlerts hands it to the home view
     * and resets it to null when no team is stored.
     */
    public SeriesGroup favoriteSchedule;
    /**
     * Set when a launching intent carries dal_open_fav_team, or when a new intent carries it
     * before the schedule can open. onAccountLoaded clears it and posts action 4.
     */
    public boolean openFavoriteTeamPending;
    /**
     * Top banner built in onCreate. notifyUpcomingMatch fills its two text views and hides the
     * banner again after 9 s.
     */
    public LinearLayout favoriteBanner;
    /**
     * Computed once in onCreate from package features and the UI mode.
     */
    public boolean isTv;
    public TextView favoriteTitleText;
    /**
     * True only on non-TV devices at API 26 or later that report the picture-in-picture feature.
     */
    public boolean pipSupported;
    public TextView favoriteSubtitleText;
    /**
     * Holds the value last passed to onPictureInPictureModeChanged.
     */
    public boolean inPipMode;
    /**
     * Computed once in onCreate from the integrity monitor. While true, openStream,
     * castCurrentStream, togglePlayPause, canEnterPip and enterPipIfPossible do nothing, and the
     * cast session is restricted.
     */
    public boolean sandboxed;
    /**
     * Read and cleared when the result for request code 4102 arrives. If it was set,
     * castCurrentStream runs whether or not the permission was granted.
     */
    public boolean nearbyPermissionRequested;
    public boolean autoNextScheduled;
    public boolean spareFlag;
    /**
     * Set by a caller that reopens local playback itself once the cast stops.
     */
    public boolean restartFlag;
    /**
     * Reset to false by stopPlayback.
     */
    public boolean endOfMediaHandled;
    /**
     * Opaque handle from NetworkCallbacks.register, kept so onDestroy can unregister it. It stays
     * null below API 24 or when registration failed.
     */
    public Object connectivityCallback;
    /**
     * Epoch millis of the earliest future programme end in the latest EPG list, or 0 when unknown.
     * updateNextProgramEnd sets it; channel changes and stops reset it.
     */
    public long nextProgramEndMillis;
    public boolean networkLost;
    public boolean retryPending;
    public long auxTimestamp;
    /**
     * Handle from BackCallbacks.register on API 33 and later; onDestroy unregisters it.
     */
    public Object backInvokedCallback;
    /**
     * HTTP client. Its userAgent is sent with every media spec built here, and onDestroy shuts
     * down its executor.
     */
    public ApiClient appConfig;
    public ImageLoader imageCache;
    /**
     * Repository used for stream resolution, sessions, favorites and watch progress. Its client
     * runs submitted tasks, and its store holds preferences.
     */
    public ContentRepository contentManager;
    public VideoPlayerView videoPlayer;
    public CastSession2 castSession;
    public IntegrityMonitor integrityMonitor;
    public NativeDnsBridgeImpl dnsBridge;
    /**
     * Dialog helper created in onCreate. It tracks the current dialog so that opening a new one
     * dismisses the old one. It also keeps weak references to dialogs, which onDestroy walks.
     */
    public PlayerOverlayMenus menus;
    public FrameLayout rootLayout;
    public LoginPanel loginView;
    /**
     * One of login, home, live, catalog or player; only showScreen assigns it.
     */
    public String screenMode = "login";
    /**
     * The screen closePlayer returns to: home, catalog or live. playMovie and playEpisode derive
     * it from the screen they start on, and returnToPlayer sets it to live.
     */
    public String fallbackScreen = "home";
    /**
     * Catalog type last passed to openCatalog; refreshCurrentScreen reuses it to repeat the
     * search.
     */
    public String currentCategory = "movie";
    /**
     * Live-list filter state (group, free-text search and sort key). openLive resets it, and
     * refreshCurrentScreen reuses it.
     */
    public String liveGroup = "";
    public String liveSearch = "";
    public String liveSort = "default";
    /**
     * Channels currently listed in the guide. Zapping, tuning by number and the player's channel
     * list read it. It starts as an immutable empty list.
     */
    public List liveChannels = Collections.emptyList();
    /**
     * Cleared by openStream and stopPlayback.
     */
    public String lastPlaybackError = "";
    /**
     * 0 means no sleep timer. A negative value means stop at the end of the episode. A positive
     * value is a count of minutes.
     */
    public int sleepMinutes = 0;
    /**
     * Epoch millis when a minute-based sleep timer expires; 0 in the other two modes.
     */
    public long sleepDeadlineMillis = 0L;
    /**
     * Time of the first Back press on the home or login screen. A second press within 2.5 s
     * finishes the activity.
     */
    public long lastBackPressMillis = 0L;
    /**
     * Time of the first Back press while an on-demand video plays. openStream resets it to 0, and
     * so does the second press.
     */
    public long lastPlayerBackMillis = 0L;
    /**
     * The sleep, auto-next, banner-hide, favorite-check and login-refresh posts all go through
     * this main-looper handler. onDestroy removes everything still pending on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each runnable's integer picks the action it performs on this activity. Keeping one instance
     * per action lets removeCallbacks cancel exactly that pending post before it is posted again.
     */
    public final MainActivityActionRunnable sleepTimerRunnable = new MainActivityActionRunnable(this, 3);
    public final MainActivityActionRunnable autoNextRunnable = new MainActivityActionRunnable(this, 5);
    public final MainActivityActionRunnable hideFavoriteBannerRunnable = new MainActivityActionRunnable(this, 6);
    public final MainActivityActionRunnable favoriteCheckRunnable = new MainActivityActionRunnable(this, 7);
    public final MainActivityActionRunnable loginRefreshRunnable = new MainActivityActionRunnable(this, 9);

    static {
        initialZero = 0;
    }

    /**
     * Plays the episode offset positions away from the current one in the same season, after
     * saving the current position. Example: at index 3 of 10, an offset of +1 plays index 4. At
     * index 0, an offset of -1 targets -1, and nothing happens.
     */
    public static void stepEpisode(MainActivity activity, int offset) {
        if (activity.currentSeason != null && activity.currentEpisode != null) {
            // Saving first keeps the resume point of the episode being left, because playEpisode
            // replaces currentStream.
            activity.saveProgress();
            // indexOfEpisode returns -1 when the current episode is not in the list. An offset of
            // +1 then lands on index 0, the season's first entry.
            int index = indexOfEpisode(activity.currentSeason, activity.currentEpisode) + offset;
            if (index >= 0 && index < activity.currentSeason.related.size()) {
                CatalogItem series = activity.currentSeries;
                MediaGroup season = activity.currentSeason;
                activity.playEpisode(series, season, (EpisodeInfo) season.related.get(index));
            }
        }
    }

    /**
     * Restarts the live stream currently loaded. On the player screen, switchChannel reopens it
     * full screen. Elsewhere, the stream reopens in the guide's preview area with the contain
     * aspect and no HUD. Streams that are not live, and a null stream or media item, are left
     * alone.
     */
    public static void reloadCurrentChannel(MainActivity activity) {
        StreamInfo stream = activity.currentStream;
        if (stream != null && stream.isLive) {
            CatalogItem channel = stream.mediaItem;
            if (channel != null) {
                if ("player".equals(activity.screenMode)) {
                    activity.switchChannel(channel, false);
                } else {
                    try {
                        // Resolving first means a LoadException leaves every field unchanged.
                        StreamInfo newStream = activity.contentManager.resolveLiveStream(channel, null);
                        CatalogItem current = activity.currentChannel;
                        // The previous-channel slot changes only when the id differs and the old
                        // channel carries none of the four restriction flags.
                        if (current != null && !current.id.equals(channel.id)) {
                            CatalogItem previous = activity.currentChannel;
                            if (!previous.locked && !previous.hidden && !previous.adult
                                    && !previous.flagged) {
                                activity.previousChannel = previous;
                            }
                        }
                        activity.currentChannel = channel;
                        activity.currentStream = newStream;
                        // The player surface moves from the overlay into the guide preview before
                        // the stream opens.
                        activity.playerView.detachPlayerView(activity.videoPlayer);
                        activity.liveView.showPreviewView(activity.videoPlayer);
                        activity.playerView.setSubtitles(Collections.emptyList(), null);
                        activity.liveView.updateChannelInfo(channel, activity.contentManager.isFavorite(channel), false,
                                "loading");
                        // Passing showInfo as false keeps the contain aspect and identity zoom in
                        // the preview and skips the HUD.
                        activity.openStream(newStream, 0L, false);
                    } catch (LoadException e) {
                        // When resolution demands a parental PIN, the same reload is retried
                        // through ChannelSwitchRunnable via the PIN dialog. Other failures show
                        // their message in a long Toast.
                        if ("PARENTAL_PIN_REQUIRED".equals(e.reason)) {
                            activity.requestParentalPin(new ChannelSwitchRunnable(activity, channel, 2));
                        } else {
                            Toast.makeText(activity, e.getMessage(), 1).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Treats a load failure as a device block when its reason is DEVICE_BLOCKED, or when the HTTP
     * code is 403 and the message contains bloqueado in any letter case. Example: 403 with the
     * message Acesso BLOQUEADO returns true; 403 with a null message returns false.
     */
    public static boolean isDeviceBlocked(LoadException exception) {
        return "DEVICE_BLOCKED".equals(exception.reason) || exception.code == 403 && exception.getMessage() != null
                && exception.getMessage().toLowerCase(Locale.US).contains("bloqueado");
    }

    /**
     * Ends the session after a login-level error. Playback stops and its progress is saved, the
     * repository logs out, and the login screen shows the message as its access state. When the
     * panel's input is locked, only setAccessState receives the message and the error line stays
     * empty.
     */
    public static void showLoginError(MainActivity activity, String message, boolean blocked) {
        activity.stopPlayback();
        activity.contentManager.logout();
        activity.showScreen("login");
        LoginPanel panel = activity.loginView;
        if (panel != null) {
            panel.setBusy(false);
            activity.loginView.setAccessState(message, true, blocked);
            if (!activity.loginView.isInputLocked()) {
                activity.loginView.setError(message);
            }
        }
    }

    /**
     * Stores in nextProgramEndMillis the earliest end time that still lies in the future among the
     * given EPG entries. It stores 0 when the list is null or no entry qualifies. Each entry's
     * durationMs is compared with the wall clock, so it is read here as an absolute end time.
     * Example: with now at 1000 and ends of 900, 1500 and 1200, the result is 1200.
     */
    public static void updateNextProgramEnd(MainActivity activity, List list) {
        long now = System.currentTimeMillis();
        long nextEnd = 0L;
        if (list != null) {
            nextEnd = 0L;
            for (WatchProgress entry : (List<WatchProgress>) list) {
                if (entry != null) {
                    long end = entry.durationMs;
                    // While nextEnd is 0, the first future end is taken. Each later end replaces
                    // it only when smaller.
                    if (end > now && (nextEnd == 0L || end < nextEnd)) {
                        nextEnd = end;
                    }
                }
            }
        }
        activity.nextProgramEndMillis = nextEnd;
    }

    /**
     * Starts a movie or other single item full screen. The stream is resolved first. Only on
     * success does the method clear auto-next and the channel and series state, bind the overlay
     * with no neighbours or channel list, attach the player surface and show the player screen.
     * Playback itself starts from a PlaybackRetryRunnable posted on the overlay.
     */
    public static void playMovie(MainActivity activity, CatalogItem item, boolean fromStart) {
        try {
            StreamInfo stream = activity.contentManager.resolveLiveStream(item, null);
            // Cancels an auto-next post left over from an earlier episode.
            activity.mainHandler.removeCallbacks(activity.autoNextRunnable);
            activity.autoNextScheduled = false;
            activity.lastPlaybackState = null;
            activity.currentChannel = null;
            activity.currentSeries = null;
            activity.currentSeason = null;
            activity.currentEpisode = null;
            activity.currentStream = stream;
            // When the user is already on the player, the earlier return target is kept. Starting
            // from home returns home; starting from any other screen returns to the catalog.
            if (!"player".equals(activity.screenMode)) {
                activity.fallbackScreen = !"home".equals(activity.screenMode) ? "catalog" : "home";
            }
            // The guide preview is released and the previous channel forgotten, because a movie
            // has no channel to step back to.
            activity.liveView.clearPreview();
            activity.previousChannel = null;
            activity.playerView.setHasPreviousChannel(false);
            activity.playerView.setSubtitles(Collections.emptyList(),
                    activity.contentManager.store.getSubtitleStyle());
            activity.playerView.bind(stream, Collections.emptyList(), false, false,
                    activity.contentManager.store.getPlayerSettings().fitMode);
            activity.playerView.attachPlayerView(activity.videoPlayer);
            activity.showScreen("player");
            // fromStart discards the resume point stored on the stream itself. A later
            // saveProgress or reopen therefore also counts from 0.
            if (fromStart) {
                stream.startTime = 0.0;
            }
            // Converts seconds to milliseconds: a startTime of 83.4567 gives 83457 ms.
            long startMs = fromStart ? 0L : Math.round(stream.startTime * 1000.0);
            // The pre-incremented generation identifies this start request to the posted runnable.
            int generation = ++activity.playbackGeneration;
            activity.playerView.post(new PlaybackRetryRunnable(activity, generation, stream, startMs, 0));
        } catch (LoadException e) {
            if ("PARENTAL_PIN_REQUIRED".equals(e.reason)) {
                // A PIN-protected item is retried with the same fromStart value once the PIN
                // dialog runs its follow-up.
                activity.requestParentalPin(new ChannelPlayRunnable(activity, item, fromStart, 2));
            } else {
                Toast.makeText(activity, e.getMessage(), 1).show();
            }
        }
    }

    /**
     * Shows an in-app alert for the favorite team's next match that starts within 30 minutes and
     * has not been alerted yet. It needs the team's notify30 flag, a schedule, a repository and an
     * activity that is not finishing. The first qualifying match in filterUpcomingMatches order is
     * chosen and its key recorded as notified. The text then goes to the top banner for 9 s or,
     * when the banner views are missing, to a long Toast.
     */
    public static void notifyUpcomingMatch(MainActivity activity, FavTeam team, SeriesGroup schedule) {
        if (team != null && team.notify30 && schedule != null && activity.contentManager != null
                && !activity.isFinishing()) {
            long now = System.currentTimeMillis();
            TeamStore teamStore = activity.contentManager.channelStore;
            String teamId = team.id;
            MatchInfo upcoming = null;
            if (teamStore != null) {
                ArrayList matches = MatchAlarmHelper.filterUpcomingMatches(schedule);
                for (int index = 0; index < matches.size(); index++) {
                    MatchInfo match = (MatchInfo) matches.get(index);
                    long start = match.timestamp;
                    // Unset timestamps (0 or less) are skipped.
                    if (start > 0L && now > 0L) {
                        long remaining = start - now;
                        // Only alert for matches starting within the next 30 minutes
                        if (remaining > 0L && remaining <= 1800000L) {
                            String key = TeamStore.buildKey(match, teamId);
                            // A match with an empty key cannot be recorded, so this method does
                            // not alert it. A key already stored means an earlier call alerted
                            // that match.
                            if (!key.isEmpty() && !teamStore.isNotified(key)) {
                                upcoming = match;
                                break;
                            }
                        }
                    }
                }
            }
            if (upcoming != null) {
                // The key is stored before anything is shown, so later calls within the same
                // window skip this match even if the user misses the banner.
                teamStore.addNotified(TeamStore.buildKey(upcoming, team.id));
                // Minutes are rounded and never below 1. With 1,770,000 ms left, 29.5 rounds to
                // 30. With 20,000 ms left, 0.33 rounds to 0 and is raised to 1.
                long minutes = Math.max(1L, Math.round((upcoming.timestamp - now) / 60000.0));
                // The headline reads Em N min: home x away; blank or null team names leave empty
                // slots.
                StringBuilder builder = new StringBuilder("Em ").append(minutes).append(" min: ");
                String home = upcoming.home;
                StringBuilder withHome = builder.append(home == null ? "" : home.trim()).append(" x ");
                String away = upcoming.away;
                String headline = withHome.append(away == null ? "" : away.trim()).toString();
                // The details line joins the non-blank league, the value of the time field, and
                // TV: plus tvChannels, separated by a middle dot. When all three are blank, the
                // subtitle falls back to a fixed phrase.
                StringBuilder detailsBuilder = new StringBuilder();
                String league = upcoming.league;
                if (league != null && !league.trim().isEmpty()) {
                    detailsBuilder.append(upcoming.league.trim());
                }
                String venue = upcoming.time;
                if (venue != null && !venue.trim().isEmpty()) {
                    if (detailsBuilder.length() > 0) {
                        detailsBuilder.append(" \u00b7 ");
                    }
                    detailsBuilder.append(upcoming.time.trim());
                }
                String broadcaster = upcoming.tvChannels;
                if (broadcaster != null && !broadcaster.trim().isEmpty()) {
                    if (detailsBuilder.length() > 0) {
                        detailsBuilder.append(" \u00b7 ");
                    }
                    detailsBuilder.append("TV: ");
                    detailsBuilder.append(upcoming.tvChannels.trim());
                }
                String details = detailsBuilder.toString();
                // The banner path returns early, so the Toast below appears only when the banner
                // or either text view is missing.
                if (activity.favoriteBanner != null) {
                    TextView title = activity.favoriteTitleText;
                    if (title != null && activity.favoriteSubtitleText != null) {
                        title.setText(headline);
                        activity.favoriteSubtitleText.setText(
                                details.isEmpty() ? "Seu time favorito entra em campo em breve" : details);
                        activity.favoriteSubtitleText.setVisibility(View.VISIBLE);
                        activity.favoriteBanner.setVisibility(View.VISIBLE);
                        activity.favoriteBanner.bringToFront();
                        Handler handler = activity.mainHandler;
                        MainActivityActionRunnable hideBanner = activity.hideFavoriteBannerRunnable;
                        // Removing before posting restarts the 9 s hide countdown when a second
                        // alert arrives while the banner is still up.
                        handler.removeCallbacks(hideBanner);
                        handler.postDelayed(hideBanner, 9000L);
                        return;
                    }
                }
                // The Toast fallback joins headline and details with a middle dot, or shows the
                // headline alone when details are empty.
                Toast.makeText(activity,
                        new StringBuilder(String.valueOf(headline))
                                .append(!details.isEmpty() ? " \u00b7 ".concat(details) : "").toString(),
                        1).show();
            }
        }
    }

    /**
     * Starts a login in one of three modes: code (access code plus user and password), m3u
     * (playlist address), or, for any other mode string, a server address with user and password
     * sent through XtreamLoginTask. The error line is cleared and the panel marked busy before the
     * task is submitted, and all three modes report to the same callback. Codes and user names are
     * trimmed, but passwords are passed as typed, with null becoming empty.
     */
    public static void submitLogin(MainActivity activity, String mode, String code, String serverUrl,
            String playlistUrl, String username, String password, String listName) {
        LoginPanel panel = activity.loginView;
        if (panel != null) {
            panel.setError("");
            activity.loginView.setBusy(true);
        }
        MainActivityEventListener callback = new MainActivityEventListener(activity, 7);
        if ("code".equals(mode)) {
            ContentRepository manager = activity.contentManager;
            String trimmedCode = code == null ? "" : code.trim();
            String trimmedUser = username == null ? "" : username.trim();
            String pass = password != null ? password : "";
            CodeLoginTask task = new CodeLoginTask(manager, trimmedCode, trimmedUser, pass);
            manager.client.submitTask(task, callback);
        } else if ("m3u".equals(mode)) {
            ContentRepository manager = activity.contentManager;
            String url = "";
            if (playlistUrl != null) {
                // All whitespace is removed, not only the ends, so an address pasted across
                // several lines joins back into one.
                url = playlistUrl.replaceAll("\\s+", "");
            }
            if (!url.isEmpty()) {
                Locale locale = Locale.US;
                if (!url.toLowerCase(locale).startsWith("http://") && !url.toLowerCase(locale).startsWith("https://")
                        && url.contains(".") && url.contains("/")) {
                    url = "http://".concat(url);
                }
            }
            // A blank list name defaults to Lista M3U.
            String name = listName != null && !listName.trim().isEmpty() ? listName.trim() : "Lista M3U";
            LoginTask task = new LoginTask(manager, url, name, 1);
            manager.client.submitTask(task, callback);
        } else {
            // For the server-address mode, the address is reduced to scheme, host, optional port
            // and a base path. A trailing API endpoint or a stream path is dropped, so the login
            // task receives the server root.
            ContentRepository manager = activity.contentManager;
            String baseUrl;
            resolved: {
                String url;
                // Whitespace is stripped and the result passed through trimTrailingSlash before
                // the emptiness test. An empty result leaves baseUrl empty.
                if (serverUrl != null && !(url = ContentRepository.trimTrailingSlash(serverUrl.replaceAll("\\s+", ""))).isEmpty()) {
                    Locale locale = Locale.US;
                    String lowerUrl = url.toLowerCase(locale);
                    if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
                        url = "http://".concat(url);
                    }
                    fallback: {
                        String scheme;
                        String host;
                        int port;
                        String path;
                        String lowerPath;
                        boolean endsWithPlayerApi;
                        try {
                            // A parse failure, or a missing or empty host, leaves the fallback
                            // block and uses the regular expression below instead.
                            URI uri = new URI(url);
                            // A URI without a scheme is treated as http. getPort returns -1 when
                            // no port is written.
                            scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(locale) : "http";
                            host = uri.getHost();
                            port = uri.getPort();
                            if (uri.getPath() == null) {
                                path = "";
                            } else {
                                path = uri.getPath();
                            }
                            if (host == null) {
                                break fallback;
                            }
                            if (host.isEmpty()) {
                                break fallback;
                            }
                            lowerPath = path.toLowerCase(locale);
                            endsWithPlayerApi = lowerPath.endsWith("/player_api.php");
                        } catch (Exception e) {
                            break fallback;
                        }
                        try {
                            keepPath: {
                                // The path is kept untouched unless it ends with one of the four
                                // PHP endpoints or starts with a live, movie or series stream
                                // prefix.
                                if (!endsWithPlayerApi) {
                                    if (!lowerPath.endsWith("/get.php") && (!lowerPath.endsWith("/panel_api.php")
                                            && (!lowerPath.endsWith("/xmltv.php") && (!lowerPath.equals("/player_api.php")
                                            && (!lowerPath.equals("/get.php") && (!lowerPath.equals("/panel_api.php")
                                            && (!lowerPath.equals("/xmltv.php") && (!lowerPath.startsWith("/live/")
                                            && (!lowerPath.startsWith("/movie/") && !lowerPath.startsWith("/series/")))))))))) {
                                        break keepPath;
                                    }
                                }
                                // Strip the API endpoint or stream path, keeping only the server base
                                int lastSlash = lowerPath.lastIndexOf(47);
                                // Drops the last path segment: /sub/get.php becomes /sub. A bare
                                // /get.php has its slash at index 0 and becomes empty.
                                if (lastSlash > 0) {
                                    path = path.substring(0, lastSlash);
                                } else {
                                    path = "";
                                }
                                // Stream paths, and endpoints sitting directly at the root, lose
                                // the whole path. Cutting only the last segment of a path such as
                                // /live/user/pass/1.ts would still leave /live/user/pass.
                                if (lowerPath.startsWith("/live/") || (lowerPath.startsWith("/movie/")
                                        || (lowerPath.startsWith("/series/") || (lowerPath.equals("/player_api.php")
                                        || (lowerPath.equals("/get.php")
                                        || (lowerPath.equals("/panel_api.php") || lowerPath.equals("/xmltv.php"))))))) {
                                    path = "";
                                }
                            }
                            String normalizedPath = ContentRepository.trimTrailingSlash(path);
                            StringBuilder builder = new StringBuilder(String.valueOf(scheme)).append("://")
                                    .append(host);
                            String portPart;
                            // The port is written only when the URI carried one: port 8080 adds
                            // :8080, and an absent port (-1) adds nothing.
                            if (port > 0) {
                                portPart = ":" + port;
                            } else {
                                portPart = "";
                            }
                            baseUrl = builder.append(portPart).append(normalizedPath).toString();
                            break resolved;
                        } catch (Exception e) {
                        }
                    }
                    // Fallback when the URI cannot be used. A case-insensitive pattern cuts off a
                    // trailing PHP endpoint with anything after it, a query string or a fragment,
                    // and the trailing slash is then trimmed.
                    baseUrl = ContentRepository.trimTrailingSlash(
                            url.replaceFirst("(?i)(?:/(?:player_api|get|panel_api|xmltv)\\.php.*|\\?.*|#.*)$", ""));
                } else {
                    baseUrl = "";
                }
            }
            String trimmedUser = username == null ? "" : username.trim();
            String pass = password != null ? password : "";
            // A blank list name defaults to Minha Lista here.
            String name = listName != null && !listName.trim().isEmpty() ? listName.trim() : "Minha Lista";
            XtreamLoginTask task = new XtreamLoginTask(manager, baseUrl, trimmedUser, pass, name, 0);
            manager.client.submitTask(task, callback);
        }
    }

    /**
     * Shows the catalog screen for a type with all filter state reset, an optional initial search
     * text and a loading message, then starts the search. The catalog's own fields are written
     * directly, with its dirty flag held true across the writes and the search-text change.
     */
    public static void openCatalog(MainActivity activity, String type, String query) {
        activity.currentCategory = type;
        SearchLayout catalog = activity.catalogView;
        // Drops any search the catalog still has pending before its text is replaced.
        catalog.cancelPendingSearch();
        catalog.pendingSearch = null;
        catalog.resultLabel = "";
        catalog.selectedCategory = null;
        catalog.lastItems = Collections.emptyList();
        View loading = catalog.retryButton;
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        catalog.dirty = true;
        catalog.focusPending = true;
        catalog.scrollPending = false;
        catalog.filter = type;
        catalog.activeQuery = "";
        catalog.sortOrder = "default";
        catalog.searchInput.setFocusable(false);
        catalog.searchInput.setFocusableInTouchMode(false);
        catalog.searchInput.setText(query == null ? "" : query);
        // The sort button and label return to the neutral Ordenar text, matching the default sort
        // order set above.
        UiUtils.setIconAndText(catalog.sortButton, 0, "Ordenar");
        catalog.sortLabel = "Ordenar";
        catalog.dirty = false;
        catalog.updateFocusLinks();
        // Titles map as follows: movie is Filmes, series is Séries, favorites is Favoritos, and
        // any other type, history included, is Continuar assistindo.
        String title = "movie".equals(type) ? "Filmes"
                : "series".equals(type) ? "S\u00e9ries" : "favorites".equals(type) ? "Favoritos" : "Continuar assistindo";
        catalog.titleView.setText(title);
        catalog.countView.setText("");
        // The group list is hidden for favorites and history and shown for every other type.
        boolean personal = "favorites".equals(type) || "history".equals(type);
        catalog.groupList.setVisibility(!personal ? View.VISIBLE : View.GONE);
        catalog.updateFocusLinks();
        activity.catalogView.setLoading("Carregando cat\u00e1logo...");
        activity.showScreen("catalog");
        // Group empty, sort default and no forced reload; the given query is sent as the search
        // text.
        activity.searchCatalog(type, "", query, "default", false);
    }

    /**
     * Tunes by channel number from the player's digit entry or from the guide. The lookup tries,
     * in order, a channel in liveChannels carrying that number, a channel in the repository's
     * cached full live list, the 1-based position in liveChannels, and the position in the full
     * list. Example: number 5 with no channel numbered 5 and ten listed channels picks
     * liveChannels.get(4). From the player the channel is switched to; from the guide it is
     * selected and previewed.
     */
    public static void tuneChannelNumber(MainActivity activity, int number, boolean fromPlayer) {
        // Zero and negative numbers report not found at once. This also keeps the position lookups
        // below from reading index number - 1 below 0.
        if (number <= 0) {
            String message = "Canal " + number + " n\u00e3o encontrado";
            if (fromPlayer) {
                PlayerOverlayView overlay = activity.playerView;
                if (overlay != null) {
                    overlay.showBanner(message);
                    return;
                }
            }
            ChannelGuideView guide = activity.liveView;
            if (guide != null) {
                guide.showChannelNumber(message);
            }
        } else {
            List channels = activity.liveChannels;
            List allChannels = null;
            CatalogItem channel;
            found: {
                if (channels != null) {
                    for (int index = 0; index < activity.liveChannels.size(); index++) {
                        if (((CatalogItem) activity.liveChannels.get(index)).number == number) {
                            channel = (CatalogItem) activity.liveChannels.get(index);
                            break found;
                        }
                    }
                }
                channel = null;
            }
            // The full list is built only when the visible list has no match, reading catalogCache
            // inside a block synchronized on the repository.
            if (channel == null) {
                ContentRepository manager = activity.contentManager;
                if (manager != null) {
                    synchronized (manager) {
                        loaded: {
                            CategoryIndex liveIndex = (CategoryIndex) manager.catalogCache.get("live");
                            if (liveIndex != null) {
                                List items = liveIndex.extras;
                                if (items != null && !items.isEmpty()) {
                                    PlayerSettings prefs = manager.store.getPlayerSettings();
                                    boolean unlocked = manager.store.isParentalUnlocked();
                                    ArrayList visible = new ArrayList<>();
                                    // Items whose provider, live and category key appears in
                                    // prefs.favoriteIds are left out of the full list. Every other
                                    // item has its lock flags recomputed, and restricted ones are
                                    // moved to the end.
                                    for (CatalogItem item : (List<CatalogItem>) liveIndex.extras) {
                                        if (item == null) {
                                            continue;
                                        }
                                        String key = ContentUtils.buildKey(item.providerId, "live", item.categoryId);
                                        if (prefs.favoriteIds.contains(key)) {
                                            continue;
                                        }
                                        ContentUtils.updateVisibility(item, prefs, unlocked);
                                        visible.add(item);
                                    }
                                    ContentRepository.reorderRestrictedLast(visible, prefs);
                                    allChannels = visible;
                                    break loaded;
                                }
                            }
                            // A missing or empty live index gives an empty list, so the position
                            // fallback below finds nothing in it.
                            allChannels = Collections.emptyList();
                        }
                    }
                }
            }
            if (channel == null && allChannels != null) {
                for (int index = 0; index < allChannels.size(); index++) {
                    if (((CatalogItem) allChannels.get(index)).number == number) {
                        channel = (CatalogItem) allChannels.get(index);
                        break;
                    }
                }
            }
            // Fall back to the position in the list when no channel carries that number
            if (channel == null) {
                List current = activity.liveChannels;
                // number is at least 1 here, so number <= size keeps number - 1 inside the list.
                if (current != null && number <= current.size()) {
                    channel = (CatalogItem) activity.liveChannels.get(number - 1);
                }
            }
            if (channel == null && allChannels != null && number <= allChannels.size()) {
                channel = (CatalogItem) allChannels.get(number - 1);
            }
            if (channel == null) {
                String message = "Canal " + number + " n\u00e3o encontrado";
                if (fromPlayer) {
                    PlayerOverlayView overlay = activity.playerView;
                    if (overlay != null) {
                        overlay.showBanner(message);
                        return;
                    }
                }
                ChannelGuideView guide = activity.liveView;
                if (guide != null) {
                    guide.showChannelNumber(message);
                }
            } else {
                // Lock flags are recomputed with the current parental state, so switchChannel or
                // previewChannel sees an up-to-date locked value and asks for the PIN when needed.
                ContentUtils.updateVisibility(channel, activity.contentManager.store.getPlayerSettings(),
                        activity.contentManager.store.isParentalUnlocked());
                // The label shown to the user has the form number · channel name, for example 12 ·
                // name.
                String label = new StringBuilder(String.valueOf(number)).append(" \u00b7 ").append(channel.name)
                        .toString();
                if (fromPlayer) {
                    PlayerOverlayView overlay = activity.playerView;
                    if (overlay != null) {
                        overlay.showBanner(label);
                    }
                    // From the player, the banner shows the label and the switch happens full
                    // screen. From the guide, the row is selected and the channel previewed.
                    activity.switchChannel(channel, false);
                } else {
                    ChannelGuideView guide = activity.liveView;
                    if (guide != null) {
                        guide.showChannelNumber(label);
                        activity.liveView.selectChannel(channel.id);
                    }
                    activity.previewChannel(channel);
                }
            }
        }
    }

    /**
     * Returns the position of an episode within season.related by comparing slugs, or -1 when
     * either argument is null or no slug matches.
     */
    public static int indexOfEpisode(MediaGroup season, EpisodeInfo episode) {
        if (season != null && episode != null) {
            int index = 0;
            while (true) {
                ArrayList episodes = season.related;
                if (index >= episodes.size()) {
                    return -1;
                }
                if (((EpisodeInfo) episodes.get(index)).slug.equals(episode.slug)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    /**
     * Opens the live guide, optionally filtered by search text. A live stream already in the full
     * player keeps playing and moves into the guide preview with the contain aspect and identity
     * zoom. A stream that is not live is stopped, with its progress saved. Group and sort are
     * reset, and the list reloads behind a loading message.
     */
    public final void openLive(String search) {
        StreamInfo stream;
        VideoPlayerView player;
        if ("player".equals(screenMode) && (stream = currentStream) != null && stream.isLive
                && (player = this.videoPlayer) != null) {
            PlayerOverlayView overlay = playerView;
            if (overlay != null) {
                overlay.detachPlayerView(player);
            }
            this.videoPlayer.setAspect("contain");
            this.videoPlayer.setVideoTransform(1.0F, 1.0F, 0);
            ChannelGuideView guide = liveView;
            if (guide != null) {
                guide.showPreviewView(this.videoPlayer);
                CatalogItem channel = currentChannel;
                if (channel != null) {
                    boolean favorite = contentManager.isFavorite(channel);
                    PlaybackState state = lastPlaybackState;
                    // The preview is marked paused only when a snapshot exists and says not
                    // playing. With no snapshot, the state text is empty.
                    liveView.updateChannelInfo(channel, favorite, state != null && !state.playing,
                            state != null ? state.state : "");
                }
            }
        } else {
            StreamInfo current = currentStream;
            // A live stream outside the player is left running for the preview.
            if (current != null && !current.isLive) {
                stopPlayback();
            }
        }
        liveGroup = "";
        if (search == null) {
            search = "";
        }
        liveSearch = search;
        liveSort = "default";
        liveView.resetState("", search);
        liveView.setLoading("Carregando canais ao vivo...");
        showScreen("live");
        loadLiveChannels(liveGroup, liveSearch, liveSort, false, false);
    }

    /**
     * Builds and shows the match schedule dialog entirely in code. Mutable state (day offset,
     * category filter, search text, loaded flags, errors and the team schedule) lives in
     * one-element arrays handed to the listener and runnable objects, so each of them can read and
     * change the same values after this method returns. With favoritesOnly, the dialog opens on
     * the Meu Time category with its chip focused; otherwise it opens on all categories with Hoje
     * focused.
     */
    public final void showMatchSchedule(boolean favoritesOnly) {
        PlayerOverlayMenus dialogs = this.menus;
        MainActivityEventListener listener = new MainActivityEventListener(this, 13);
        // The dialog helper's host is this activity and serves as the context for every view built
        // here.
        Context context = (MainActivity) dialogs.host;
        boolean compact = UiUtils.isNarrowScreen(context);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int wide;
        // The wide layout needs a non-narrow landscape screen at least 820 dp across. For example,
        // 1920 px at density 2.0 is 960 dp and qualifies, while 1280 px at density 2.0 is 640 dp
        // and does not.
        if (!compact && UiUtils.isLandscape(context) && displayMetrics.widthPixels / displayMetrics.density >= 820.0F) {
            wide = 1;
        } else {
            wide = 0;
        }
        boolean landscape = !compact && UiUtils.isLandscape(context);
        ContentRepository manager = (ContentRepository) dialogs.source;
        TeamStore teamStore = manager.channelStore;
        // Any dialog the helper already tracks is dismissed before the new one becomes current.
        dialogs.dismissCurrent();
        Dialog dialog = dialogs.createDialog();
        dialogs.current = dialog;
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(UiUtils.createCardBackground(context, 18.0F));
        int padding = UiUtils.dpToPx(context, compact ? 12 : 16);
        panel.setPadding(padding, padding, padding, padding);
        // Day offset relative to today: it starts at 0, and the other tabs set -1 or +1.
        int[] dayOffset = new int[1];
        String[] filter = {favoritesOnly ? "fav" : "all"};
        String[] query = {""};
        String[] scope = {"all"};
        // True while no favorite team is stored. The team panel and the chip, refresh and key
        // listeners all receive this same array.
        boolean[] noTeam = {teamStore.getFavorite() == null};
        boolean[] teamListLoaded = new boolean[1];
        boolean[] teamScheduleLoaded = new boolean[1];
        boolean[] agendaLoaded = new boolean[1];
        String[] teamError = {""};
        String[] teamListError = {""};
        ArrayList leagues = new ArrayList<>(TeamStore.getTeams());
        SeriesGroup[] teamSchedule = new SeriesGroup[1];
        ArrayList matches = new ArrayList<>();
        ArrayList visibleMatches = new ArrayList<>();
        String[] focusKey = new String[1];
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(16);
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(16);
        TextView titleView = UiUtils.createTextView(context, compact ? "Jogos do Dia" : "Jogos do Dia e Transmiss\u00f5es",
                compact ? 16.0F : 18.0F, -460036, true);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(titleView);
        TextView statusBadge = UiUtils.createTextView(context, "Carregando...", 10.5F, -3418655, true);
        statusBadge.setBackground(UiUtils.createRoundedFill(context, -870438597, -1721465676));
        statusBadge.setPadding(UiUtils.dpToPx(context, 8.0F), UiUtils.dpToPx(context, 3.0F),
                UiUtils.dpToPx(context, 8.0F), UiUtils.dpToPx(context, 3.0F));
        statusBadge.setSingleLine(true);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
        badgeParams.leftMargin = UiUtils.dpToPx(context, 8.0F);
        titleRow.addView(statusBadge, badgeParams);
        header.addView(titleRow, new LinearLayout.LayoutParams(0, -2, 1.0F));
        LinearLayout dayTabs = new LinearLayout(context);
        dayTabs.setOrientation(LinearLayout.HORIZONTAL);
        dayTabs.setGravity(16);
        LinearLayout refreshButton = UiUtils.createLabeledButton(context, 9, !compact ? "Atualizar" : "", false);
        refreshButton.setId(View.generateViewId());
        refreshButton.setMinimumHeight(UiUtils.dpToPx(context, 32.0F));
        refreshButton.setPadding(UiUtils.dpToPx(context, 10.0F), UiUtils.dpToPx(context, 4.0F),
                UiUtils.dpToPx(context, 10.0F), UiUtils.dpToPx(context, 4.0F));
        // Wide screens put the day tabs and the refresh button in the header row. Narrow screens
        // put them on their own row above the search box, further down.
        if (wide != 0) {
            header.addView(dayTabs);
            LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(-2, -2);
            refreshParams.leftMargin = UiUtils.dpToPx(context, 6.0F);
            refreshParams.rightMargin = UiUtils.dpToPx(context, 8.0F);
            header.addView(refreshButton, refreshParams);
        }
        LinearLayout closeButton = UiUtils.createIconButton(context, 38, "Fechar", 34);
        closeButton.setId(View.generateViewId());
        closeButton.setOnClickListener(new DismissClickListener(dialog, 2));
        header.addView(closeButton);
        panel.addView(header);
        LinearLayout toolbar = new LinearLayout(context);
        // wide ^ 1 turns 1 into 0 (LinearLayout.HORIZONTAL) and 0 into 1 (VERTICAL), so the
        // toolbar stacks its rows only on narrow screens.
        toolbar.setOrientation(wide ^ 1);
        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(-1, -2);
        toolbarParams.topMargin = UiUtils.dpToPx(context, 8.0F);
        toolbarParams.bottomMargin = UiUtils.dpToPx(context, 8.0F);
        if (wide == 0) {
            LinearLayout dayRow = new LinearLayout(context);
            dayRow.setOrientation(LinearLayout.HORIZONTAL);
            dayRow.setGravity(16);
            dayRow.addView(dayTabs, new LinearLayout.LayoutParams(0, -2, 1.0F));
            dayRow.addView(refreshButton);
            LinearLayout.LayoutParams dayRowParams = new LinearLayout.LayoutParams(-1, -2);
            dayRowParams.bottomMargin = UiUtils.dpToPx(context, 6.0F);
            toolbar.addView(dayRow, dayRowParams);
        }
        LinearLayout searchBox = new LinearLayout(context);
        searchBox.setId(View.generateViewId());
        searchBox.setOrientation(LinearLayout.HORIZONTAL);
        searchBox.setGravity(16);
        searchBox.setBackground(UiUtils.createTextFieldBackground(context));
        searchBox.setPadding(UiUtils.dpToPx(context, 10.0F), 0, UiUtils.dpToPx(context, 8.0F), 0);
        ImageView searchIcon = new ImageView(context);
        int iconSize = UiUtils.dpToPx(context, 15.0F);
        searchIcon.setImageDrawable(new IconDrawable(19, iconSize, -7035976));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.rightMargin = UiUtils.dpToPx(context, 7.0F);
        searchBox.addView(searchIcon, iconParams);
        EditText searchInput = new EditText(context);
        searchInput.setId(View.generateViewId());
        searchInput.setHint("Filtrar time, liga ou canal...");
        searchInput.setHintTextColor(-7035976);
        searchInput.setTextColor(-460036);
        searchInput.setTextSize(2, 13.0F);
        searchInput.setSingleLine(true);
        searchInput.setBackgroundColor(0);
        // Keyboard action 3 is EditorInfo.IME_ACTION_SEARCH.
        searchInput.setImeOptions(3);
        searchBox.addView(searchInput, new LinearLayout.LayoutParams(0, UiUtils.dpToPx(context, 34.0F), 1.0F));
        LinearLayout clearButton = UiUtils.createIconButton(context, 38, "Limpar filtro", 24);
        clearButton.setId(View.generateViewId());
        // Hidden at first. Both SearchTextWatcher and the clear button's own listener receive it.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new ActionClickListener(dialogs, searchInput, searchBox, 1));
        searchBox.addView(clearButton,
                new LinearLayout.LayoutParams(UiUtils.dpToPx(context, 24.0F), UiUtils.dpToPx(context, 24.0F)));
        toolbar.addView(searchBox, new LinearLayout.LayoutParams(-1, -2));
        panel.addView(toolbar, toolbarParams);
        HorizontalScrollView chipScroller = new HorizontalScrollView(context);
        chipScroller.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = new LinearLayout(context);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);
        chipScroller.addView(chipRow);
        LinearLayout.LayoutParams chipScrollerParams = new LinearLayout.LayoutParams(-1, -2);
        chipScrollerParams.bottomMargin = UiUtils.dpToPx(context, 8.0F);
        panel.addView(chipScroller, chipScrollerParams);
        TextView emptyText = UiUtils.createTextView(context, "Carregando agenda esportiva...", 13.0F, -3418655, false);
        emptyText.setGravity(17);
        emptyText.setPadding(0, UiUtils.dpToPx(context, 18.0F), 0, UiUtils.dpToPx(context, 18.0F));
        panel.addView(emptyText);
        RecyclerView matchList = new RecyclerView(context);
        matchList.setId(View.generateViewId());
        matchList.setLayoutManager(new LinearLayoutManager(context));
        matchList.setItemAnimator(null);
        matchList.setItemViewCacheSize(18);
        ViewGroup chipGroup = chipRow;
        // A height of 0 with weight 1 lets the list take whatever height the header, toolbar,
        // chips and empty text leave over.
        matchList.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0F));
        panel.addView(matchList);
        ScrollView teamScroll = new ScrollView(context);
        teamScroll.setId(View.generateViewId());
        teamScroll.setFillViewport(true);
        // The team panel starts hidden and uses the same weighted space. ListRefresher receives
        // both this panel and the match list, along with the filter.
        teamScroll.setVisibility(View.GONE);
        LinearLayout teamContent = new LinearLayout(context);
        teamContent.setOrientation(LinearLayout.VERTICAL);
        teamScroll.addView(teamContent, new FrameLayout.LayoutParams(-1, -2));
        panel.addView(teamScroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        // Key and label pairs. Chip i corresponds to categories[i], and the fav entry at index 0
        // is the favorite-team view.
        String[][] categories = {{"fav", "Meu Time"}, {"all", "Todos"}, {"br_a", "S\u00e9rie A & Copa BR"},
                {"intl", "Europa & Mundo"}, {"sa", "Libertadores & Sul-Am."}, {"nba", "NBA & Basquete"},
                {"ufc", "UFC & Lutas"}, {"br_bcd", "S\u00e9rie B/C/D"}, {"other", "F1, T\u00eanis & NFL"}};
        ArrayList chips = new ArrayList<>();
        LinearLayout[] dayButtons = new LinearLayout[3];
        int logoSize = UiUtils.dpToPx(context, 28.0F);
        IconDrawable ballIcon = new IconDrawable(25, UiUtils.dpToPx(context, 16.0F), -7035976);
        ChannelAdapter adapter = new ChannelAdapter(dialogs, visibleMatches, compact, logoSize, ballIcon, dialog,
                listener, categories, chips, filter);
        matchList.setAdapter(adapter);
        // A one-element holder is needed because ListRefresher and the loaders below receive the
        // team-panel renderer before TeamPanelUpdater exists. TeamPanelUpdater itself also takes
        // this holder.
        Runnable[] renderTeamPanel = new Runnable[1];
        ChannelRepoRef countUpdater = new ChannelRepoRef(dialogs, teamStore, categories, matches, filter, teamSchedule,
                statusBadge, chips, agendaLoaded);
        FocusUpdater focusUpdater = new FocusUpdater(dialogs, filter, dayTabs, dayButtons, chips, categories, searchBox,
                searchInput, refreshButton, wide != 0, closeButton, clearButton, teamContent, visibleMatches, matchList);
        ListRefresher refreshList = new ListRefresher(filter, dayTabs, emptyText, matchList, teamScroll, countUpdater,
                renderTeamPanel, focusUpdater, visibleMatches, query, matches, adapter);
        dialogs.setupEditorActions(searchInput, refreshList);
        DeferredAction loadTeams = new DeferredAction(dialogs, teamListLoaded, teamListError, leagues, filter,
                renderTeamPanel, dialog);
        // The same holder pattern is used for the team-list and team-schedule loaders, which the
        // chips and the team panel call later.
        Runnable[] teamListLoader = new Runnable[1];
        teamListLoader[0] = loadTeams;
        ResultLoader scheduleLoader = new ResultLoader(dialogs, teamStore, teamSchedule, teamScheduleLoaded, filter,
                refreshList, teamError, renderTeamPanel, dialog, listener);
        Runnable[] teamScheduleLoader = new Runnable[1];
        teamScheduleLoader[0] = scheduleLoader;
        renderTeamPanel[0] = new TeamPanelUpdater(dialogs, teamContent, teamStore, query, chips, noTeam, leagues,
                teamListLoaded, teamListError, teamListLoader, compact, scope, landscape, ballIcon, teamScheduleLoaded,
                teamSchedule, teamError, logoSize, dialog, listener, focusUpdater, focusKey, teamScroll, countUpdater,
                renderTeamPanel, filter, teamScheduleLoader, refreshList);
        // Flag shared between the refresh button and the day-loaded callback.
        boolean[] refreshing = new boolean[1];
        MatchDayCallback dayLoadedCallback = new MatchDayCallback(dialog, agendaLoaded, refreshing, refreshButton,
                compact, matches, refreshList, countUpdater, filter, statusBadge, emptyText, matchList);
        Runnable[] dayLoader = {new DeferredAction(dialogs, filter, refreshList, emptyText, matchList, dayOffset,
                dayLoadedCallback)};
        refreshButton.setOnClickListener(new RefreshClickListener(dialogs, filter, teamStore, noTeam, teamScheduleLoaded,
                renderTeamPanel, refreshing, refreshButton, compact, emptyText, dayOffset, dayLoadedCallback, dialog,
                teamSchedule, listener, refreshList, teamError, leagues));
        searchInput.addTextChangedListener(new SearchTextWatcher(query, clearButton, refreshList));
        searchInput.setOnEditorActionListener(new EditorActionHandler(dialogs, searchInput, searchBox));
        // On TV the text field cannot take focus directly. The search box becomes the focusable
        // target, and clicking it opens the keyboard on the field. The field gets its own key and
        // focus listeners.
        if (UiUtils.isTelevision(context)) {
            searchInput.setFocusable(false);
            searchInput.setFocusableInTouchMode(false);
            searchBox.setFocusable(true);
            searchBox.setClickable(true);
            searchBox.setOnClickListener(new ShowKeyboardClickListener(dialogs, searchInput, 1));
            searchInput.setOnFocusChangeListener(new FocusHideKeyboardListener(dialogs, searchInput));
            searchInput.setOnKeyListener(new SearchKeyListener(dialogs, searchInput, chips, categories, filter, searchBox));
        }
        // The offsets for Ontem, Hoje and Amanhã are -1, 0 and 1; index 1 keeps the array's
        // default 0.
        String[] dayLabels = {"Ontem", "Hoje", "Amanh\u00e3"};
        int[] dayOffsets = new int[3];
        dayOffsets[0] = -1;
        dayOffsets[2] = 1;
        for (int index = 0; index < 3; index++) {
            // A day tab starts selected when its offset equals dayOffset[0], which is 0, so Hoje
            // is selected first.
            LinearLayout dayButton = UiUtils.createLabeledButton(context, 0, dayLabels[index], dayOffset[0] == dayOffsets[index]);
            dayButton.setId(View.generateViewId());
            dayButton.setMinimumHeight(UiUtils.dpToPx(context, 32.0F));
            dayButton.setPadding(UiUtils.dpToPx(context, 11.0F), UiUtils.dpToPx(context, 4.0F),
                    UiUtils.dpToPx(context, 11.0F), UiUtils.dpToPx(context, 4.0F));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
            buttonParams.rightMargin = UiUtils.dpToPx(context, 6.0F);
            dayButton.setLayoutParams(buttonParams);
            dayButton.setOnClickListener(new ChoiceClickListener(dialogs, dayOffset, dayOffsets, index, dayButtons,
                    dayLoader));
            dayButtons[index] = dayButton;
            dayTabs.addView(dayButton);
        }
        // Nine chips, one per category. The first shows an icon and its plain label; the others
        // show their label with a (0) count suffix. A chip starts selected when its key equals the
        // starting filter.
        for (int index = 0; index < 9; index++) {
            String[] category = categories[index];
            View chip = UiUtils.createLabeledButton(context, index == 0 ? 25 : 0,
                    index == 0 ? category[1] : String.valueOf(category[1]).concat(" (0)"),
                    category[0].equals(filter[0]));
            chip.setId(View.generateViewId());
            chip.setMinimumHeight(UiUtils.dpToPx(context, 32.0F));
            chip.setPadding(UiUtils.dpToPx(context, 11.0F), UiUtils.dpToPx(context, 4.0F),
                    UiUtils.dpToPx(context, 11.0F), UiUtils.dpToPx(context, 4.0F));
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
            chipParams.rightMargin = UiUtils.dpToPx(context, 6.0F);
            chip.setLayoutParams(chipParams);
            chips.add(chip);
            chip.setOnClickListener(new FavoriteClickListener(filter, category, teamStore, noTeam, leagues,
                    teamListLoader, teamSchedule, teamScheduleLoaded, teamScheduleLoader, refreshList, matches,
                    agendaLoaded, countUpdater, focusUpdater, dayLoader));
            chipGroup.addView(chip);
        }
        dialog.setOnKeyListener(new DialogKeyListener(filter, noTeam, teamStore, focusKey, refreshList, dialog,
                teamContent, chips, categories));
        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundColor(-1207695600);
        // The panel takes 94% of the screen width, capped at 1040 dp, and 92% of the height. For
        // 1920 px at density 2.0, that is min(1805, 2080) = 1805 px wide.
        int width = Math.min(Math.round(displayMetrics.widthPixels * 0.94F), UiUtils.dpToPx(context, 1040.0F));
        int height = Math.round(displayMetrics.heightPixels * 0.92F);
        overlay.addView(panel, new FrameLayout.LayoutParams(width, height, 17));
        dialog.setContentView(overlay);
        Window window = dialog.getWindow();
        if (window != null) {
            // The window is stretched to the full screen so the tinted overlay covers it, with the
            // panel centred by gravity 17 (Gravity.CENTER).
            window.setLayout(-1, -1);
        }
        // Shown through showIfAlive. focusUpdater then wires the focus links before the initial
        // focus request is posted.
        dialogs.showIfAlive(dialog);
        focusUpdater.run();
        LinearLayout initialFocus;
        if (favoritesOnly) {
            initialFocus = (LinearLayout) chips.get(0);
        } else {
            initialFocus = dayButtons[1];
        }
        if (initialFocus != null) {
            initialFocus.post(new FocusOnShowRunnable(dialog, initialFocus, 2));
        }
        // A stored favorite team loads its schedule straight away. Without one, the team list is
        // loaded only when the dialog opens on the Meu Time category.
        if (teamStore.getFavorite() != null) {
            teamScheduleLoader[0].run();
        } else if (favoritesOnly) {
            teamListLoader[0].run();
        }
        // In favorites mode, the list is rendered at once and the day's matches load in the
        // background into dayLoadedCallback. Otherwise, the day loader runs.
        if (favoritesOnly) {
            refreshList.run();
            manager.loadMatches(dayOffset[0], false, dayLoadedCallback);
        } else {
            dayLoader[0].run();
        }
    }

    /**
     * Signs in with a user and password, trimming only the user name. The result goes to the same
     * callback as submitLogin.
     */
    public final void loginWithAccount(String user, String password) {
        LoginPanel panel = loginView;
        if (panel != null) {
            panel.setError("");
            loginView.setBusy(true);
        }
        ContentRepository manager = contentManager;
        MainActivityEventListener callback = new MainActivityEventListener(this, 7);
        String trimmedUser = user == null ? "" : user.trim();
        String pass = password == null ? "" : password;
        LoginTask task = new LoginTask(manager, trimmedUser, pass, 0);
        manager.client.submitTask(task, callback);
    }

    /**
     * Plays a live channel in the full player. A locked channel, or a PIN demanded during
     * resolution, leads to the PIN dialog instead. On success, the channel becomes current, the
     * overlay is bound with the live list, the stream opens with the stored fit and zoom, and the
     * channel's EPG is requested in the background.
     */
    public final void switchChannel(CatalogItem channel, boolean showBadge) {
        if (channel == null) {
            return;
        }
        // The locked flag is checked before resolving, so a locked channel leads only to the PIN
        // dialog, with ChannelPlayRunnable as the follow-up.
        if (channel.locked) {
            requestParentalPin(new ChannelPlayRunnable(this, channel, showBadge, 0));
            return;
        }
        try {
            StreamInfo stream = contentManager.resolveLiveStream(channel, null);
            CatalogItem current = currentChannel;
            if (current != null && !current.id.equals(channel.id)) {
                CatalogItem previous = currentChannel;
                if (!previous.locked && !previous.hidden && !previous.adult && !previous.flagged) {
                    previousChannel = previous;
                }
            }
            currentChannel = channel;
            currentSeries = null;
            currentSeason = null;
            currentEpisode = null;
            currentStream = stream;
            contentManager.ensureLiveEntry(channel);
            playerView.setSubtitles(Collections.emptyList(), null);
            // The previous-channel control is enabled only while a previous channel is remembered.
            playerView.setHasPreviousChannel(previousChannel != null);
            playerView.bind(stream, liveChannels, false, false, contentManager.store.getPlayerSettings().fitMode);
            playerView.attachPlayerView(videoPlayer);
            // showBadge hides the HUD and shows the channel name for 2.6 s, except in
            // picture-in-picture or for an empty name. Removing the pending hide first restarts
            // the 2.6 s during rapid zapping.
            if (showBadge) {
                PlayerOverlayView overlay = playerView;
                String title = channel.name;
                overlay.setHudVisible(false);
                TextView badge = overlay.numberBanner;
                if (badge != null && !overlay.inPip && title != null && !title.isEmpty()) {
                    badge.setText(title);
                    badge.setVisibility(View.VISIBLE);
                    Handler handler = overlay.handler;
                    DeferredPlayerAction hideBadge = overlay.channelHideTask;
                    handler.removeCallbacks(hideBadge);
                    handler.postDelayed(hideBadge, 2600L);
                }
            }
            // The old channel's programme end no longer applies; the EPG request below supplies a
            // new list.
            nextProgramEndMillis = 0L;
            // Passing showInfo as true applies the stored fit mode and zoom and shows the HUD.
            openStream(stream, 0L, true);
            ContentRepository manager = contentManager;
            ListResultCallback callback = new ListResultCallback(this, channel, 1);
            ContentTask task = new ContentTask(manager, channel, 2);
            manager.client.submitTask(task, callback);
        } catch (LoadException e) {
            if ("PARENTAL_PIN_REQUIRED".equals(e.reason)) {
                requestParentalPin(new ChannelPlayRunnable(this, channel, showBadge, 1));
            } else {
                Toast.makeText(this, e.getMessage(), 1).show();
            }
        }
    }

    /**
     * Plays an episode of a series. The episode becomes a CatalogItem named after the series and
     * is resolved together with the season's episode list. On success, the series, season and
     * episode become current, and the choice is remembered unless the series is restricted. The
     * previous and next controls follow the episode's position, and playback starts at the
     * stream's startTime.
     */
    public final void playEpisode(CatalogItem series, MediaGroup season, EpisodeInfo episode) {
        try {
            CatalogItem item = episode.toMediaItem(series.name);
            StreamInfo stream = contentManager.resolveLiveStream(item, season != null ? season.episodes : null);
            mainHandler.removeCallbacks(autoNextRunnable);
            autoNextScheduled = false;
            lastPlaybackState = null;
            currentChannel = null;
            currentSeries = series;
            currentSeason = season;
            currentEpisode = episode;
            currentStream = stream;
            // Restricted series are not recorded as the last selection.
            if (!ContentRepository.isRestricted(series, contentManager.store.getPlayerSettings())) {
                contentManager.store.saveSeriesSelection(series.providerId, series.id, episode.season, episode.slug);
            }
            // The return target follows the same rule as playMovie: home from home, catalog from
            // any other non-player screen.
            if (!"player".equals(screenMode)) {
                fallbackScreen = !"home".equals(screenMode) ? "catalog" : "home";
            }
            // Example: in a season of 3 episodes, the episode at index 2 has hasPrevious true and
            // hasNext false. An episode not found in the list (index -1) disables both.
            int index = indexOfEpisode(season, episode);
            boolean hasPrevious = index > 0;
            boolean hasNext = season != null && index >= 0 && index + 1 < season.related.size();
            liveView.clearPreview();
            previousChannel = null;
            playerView.setHasPreviousChannel(false);
            playerView.setSubtitles(Collections.emptyList(), contentManager.store.getSubtitleStyle());
            playerView.bind(stream, Collections.emptyList(), hasPrevious, hasNext,
                    contentManager.store.getPlayerSettings().fitMode);
            playerView.attachPlayerView(this.videoPlayer);
            showScreen("player");
            // Resumes at the stream's startTime; unlike playMovie, there is no start-over flag.
            long startMs = Math.round(stream.startTime * 1000.0);
            int generation = ++playbackGeneration;
            playerView.post(new PlaybackRetryRunnable(this, generation, stream, startMs, 1));
        } catch (LoadException e) {
            if ("PARENTAL_PIN_REQUIRED".equals(e.reason)) {
                // After the PIN, DeferredTask replays the same series, episode and season.
                requestParentalPin(new DeferredTask(this, series, episode, season, 9));
            } else {
                Toast.makeText(this, e.getMessage(), 1).show();
            }
        }
    }

    /**
     * Reloads data for the current screen. The home view is rebound whenever it exists and a
     * session is active. After that, the live list reloads silently on the live and player
     * screens, or the catalog search repeats with its current type, group, text and sort.
     */
    public final void refreshCurrentScreen() {
        ContentRepository manager = contentManager;
        if (manager == null) {
            return;
        }
        PlayerSettings prefs = manager.store.getPlayerSettings();
        if (homeView != null && contentManager.hasSession()) {
            homeView.setSession(contentManager.session, isCatchupAvailable(), prefs.showSubtitles, prefs.showTimeline);
            refreshContinueWatching();
        }
        // The player screen is treated like the live screen here, as long as liveView exists.
        if (!"live".equals(screenMode) && !"player".equals(screenMode) || liveView == null) {
            if ("catalog".equals(screenMode)) {
                SearchLayout catalog = catalogView;
                if (catalog != null) {
                    String type = currentCategory;
                    String group = catalog.activeQuery;
                    searchCatalog(type, group == null ? "" : group, catalog.getQuery(), catalogView.sortOrder, false);
                }
            }
        } else {
            loadLiveChannels(liveGroup, liveSearch, liveSort, false, true);
        }
    }

    /**
     * Updates the favorite-team alerts. With a favorite team whose id is not blank, the home view
     * is bound at once with the last known schedule and the team reloads in the background.
     * Otherwise, the schedule is dropped, the home card cleared and MatchAlarmHelper cancels the
     * scheduled alarms.
     */
    public final void refreshFavoriteAlerts() {
        ContentRepository manager = contentManager;
        if (manager == null) {
            return;
        }
        FavTeam team = manager.channelStore.getFavorite();
        if (team != null) {
            String teamId = team.id;
            if (teamId != null && !teamId.trim().isEmpty()) {
                HomeLayout home = homeView;
                if (home != null) {
                    SeriesGroup schedule = this.favoriteSchedule;
                    // The third argument marks the card as loading while no schedule is known yet.
                    home.bindFavoriteTeam(team, schedule, schedule == null);
                }
                contentManager.loadTeam(team.id, false, new MultiTaskHandler(this, team, 3));
                return;
            }
        }
        this.favoriteSchedule = null;
        HomeLayout home = homeView;
        if (home != null) {
            home.bindFavoriteTeam(null, null, false);
        }
        MatchAlarmHelper.cancelAlarms(this);
    }

    /**
     * Fills the login panel's device details from the stored identity. It then fetches the device
     * QR data in the background and submits task 3, whose result reaches MultiTaskHandler together
     * with the identity.
     */
    public final void refreshLoginInfo() {
        if (loginView != null) {
            ContentRepository manager = contentManager;
            if (manager != null) {
                // The identity object's cache and buffer fields hold the two strings shown on the
                // panel; the third value is left empty here.
                FocusLayoutListener deviceInfo = manager.store.loadDeviceIdentity();
                loginView.setDeviceInfo((String) deviceInfo.cache, (String) deviceInfo.buffer, "");
                String deviceCode = contentManager.getDeviceQrUrl();
                contentManager.client.executeInBackground(new CallbackRunner(this, deviceCode, 22));
                ContentRepository current = contentManager;
                MultiTaskHandler handler = new MultiTaskHandler(this, deviceInfo, 2);
                TaskCallable task = new TaskCallable(3, current);
                current.client.submitTask(task, handler);
            }
        }
    }

    /**
     * Shows the parental PIN dialog, with the given runnable wrapped in a CallbackRunner for the
     * dialog's result.
     */
    public final void requestParentalPin(Runnable onGranted) {
        menus.showPinDialog("Digite o PIN parental", new CallbackRunner(this, onGranted, 23));
    }

    /**
     * -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, which hands brightness back to
     * the system. The attributes are written only when an override is still set.
     */
    public final void resetScreenBrightness() {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        if (attributes != null && attributes.screenBrightness != -1.0F) {
            attributes.screenBrightness = -1.0F;
            getWindow().setAttributes(attributes);
        }
    }

    /**
     * Records the playback position of an on-demand stream so it can be resumed. Live streams,
     * catch-up streams and streams without a media item are skipped. Pending seeks from the
     * overlay are applied first. A fresh player snapshot then replaces lastPlaybackState when the
     * engine allows it, and the position is stored, in seconds, on the stream and in the
     * repository.
     */
    public final void saveProgress() {
        if (contentManager != null) {
            StreamInfo stream = currentStream;
            if (stream != null && stream.mediaItem != null && !stream.isLive && !"catchup".equals(stream.kind)) {
                PlayerOverlayView overlay = playerView;
                if (overlay != null) {
                    // Commit any seek the overlay has not applied yet
                    Handler handler = overlay.handler;
                    handler.removeCallbacks(overlay.seekHideTask);
                    handler.removeCallbacks(overlay.dismissTask);
                    long seekDelta = overlay.seekAccumMs;
                    overlay.seekAccumMs = 0L;
                    MainActivityEventListener listener = overlay.host;
                    // An accumulated relative seek is applied before the absolute one. A
                    // pendingSeekMs of -1 means no absolute seek is waiting.
                    if (seekDelta != 0L && listener != null) {
                        listener.seekRelative(seekDelta);
                    }
                    long seekPosition = overlay.pendingSeekMs;
                    overlay.pendingSeekMs = -1L;
                    if (seekPosition >= 0L && listener != null) {
                        listener.seekTo(seekPosition);
                    }
                }
                PlaybackState state = lastPlaybackState;
                VideoPlayerView player = this.videoPlayer;
                if (player != null) {
                    try {
                        // checkState can throw IllegalStateException; the last known snapshot is
                        // used in that case.
                        player.checkState();
                        state = player.snapshotState();
                        lastPlaybackState = state;
                    } catch (IllegalStateException e) {
                    }
                }
                if (state != null) {
                    long durationMs = state.durationMs;
                    // Nothing is saved without a known positive duration, in the idle state, or
                    // while loading at position 0.
                    if (durationMs > 0L) {
                        String status = state.state;
                        if (!"idle".equals(status)) {
                            boolean loading = "loading".equals(status);
                            long positionMs = state.positionMs;
                            if (!loading || positionMs > 0L) {
                                // A resume that is still loading towards a start past 15 s, with a
                                // position under 2 s, is skipped. A stored point of, say, 600 s is
                                // then not replaced by 1 s before the seek lands.
                                if ("loading".equals(status) && currentStream.startTime > 15.0
                                        && positionMs < 2000L) {
                                    return;
                                }
                                // Converts milliseconds to seconds: 754300 ms is stored as 754.3.
                                double position = positionMs / 1000.0;
                                double duration = durationMs / 1000.0;
                                StreamInfo current = currentStream;
                                // Writing startTime back makes a later reopen of this StreamInfo,
                                // such as the one in onResume, start here.
                                current.startTime = position;
                                current.endTime = duration;
                                contentManager.saveWatchPosition(current.mediaItem, position, duration);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-arms the 5 s login refresh while the login screen is shown and the activity is not
     * finishing. Removing first keeps at most one post pending.
     */
    public final void scheduleLoginRefresh() {
        Handler handler = this.mainHandler;
        MainActivityActionRunnable refresh = this.loginRefreshRunnable;
        handler.removeCallbacks(refresh);
        if (!isFinishing() && "login".equals(screenMode)) {
            handler.postDelayed(refresh, 5000L);
        }
    }

    /**
     * Sets the sleep timer: 0 turns it off, a negative value stops at the end of the episode, and
     * a positive value stops after that many minutes. Any previous countdown post is cancelled and
     * the overlay label updated. announce matters only when turning the timer off.
     */
    public final void setSleepTimer(int minutes, boolean announce) {
        int previousMinutes = sleepMinutes;
        Handler handler = this.mainHandler;
        MainActivityActionRunnable timer = this.sleepTimerRunnable;
        handler.removeCallbacks(timer);
        sleepTriggered = false;
        sleepMinutes = minutes;
        if (minutes == 0) {
            sleepDeadlineMillis = 0L;
            PlayerOverlayView overlay = playerView;
            if (overlay != null) {
                overlay.setSleepTimerLabel("");
            }
            // The off message is shown only when requested and only if a timer was set before.
            if (announce && previousMinutes != 0) {
                Toast.makeText(this, "Despertador desligado.", 0).show();
            }
            return;
        }
        // A negative value stops playback at the end of the current episode
        if (minutes < 0) {
            sleepDeadlineMillis = 0L;
            PlayerOverlayView overlay = playerView;
            if (overlay != null) {
                overlay.setSleepTimerLabel("Parar ao fim");
            }
            Toast.makeText(this, "Despertador definido para o fim do epis\u00f3dio.", 0).show();
            return;
        }
        // Example: 30 minutes sets the deadline to now plus 1,800,000 ms.
        sleepDeadlineMillis = minutes * 60000L + System.currentTimeMillis();
        PlayerOverlayView overlay = playerView;
        if (overlay != null) {
            overlay.setSleepTimerLabel("Parar em " + minutes + "m");
        }
        Toast.makeText(this, "Despertador ajustado para " + minutes + " minutos.", 0).show();
        // The first check runs 15 s later. The end-of-episode and off modes post nothing.
        handler.postDelayed(timer, 15000L);
    }

    /**
     * True only while the parental lock is open and either the keepScreenOn preference is set or
     * recentIds is not empty. The home view receives the result through setSession.
     */
    public final boolean isCatchupAvailable() {
        ContentRepository manager = contentManager;
        if (manager != null && manager.store.isParentalUnlocked()) {
            PlayerSettings prefs = contentManager.store.getPlayerSettings();
            return prefs.keepScreenOn || !prefs.recentIds.isEmpty();
        }
        return false;
    }

    /**
     * Enters the home screen for a loaded session, or the login screen for null. Home receives the
     * session, the DNS bridge state when a bridge exists, highlights, continue-watching entries
     * and favorite-team data. A favorite-team open requested before login is posted to run after
     * this method, and an update check is requested last.
     */
    public final void onAccountLoaded(MediaInfo2 session) {
        if (session == null) {
            showScreen("login");
            return;
        }
        PlayerSettings prefs = contentManager.store.getPlayerSettings();
        homeView.setSession(session, isCatchupAvailable(), prefs.showSubtitles, prefs.showTimeline);
        NativeDnsBridgeImpl bridge = dnsBridge;
        if (bridge != null) {
            homeView.setAccountStatus(bridge.state, bridge.selectedMode);
        }
        showScreen("home");
        refreshLoginState();
        refreshContinueWatching();
        refreshFavoriteAlerts();
        if (openFavoriteTeamPending) {
            openFavoriteTeamPending = false;
            mainHandler.post(new MainActivityActionRunnable(this, 4));
        }
        AppUtils.requestUpdateCheck(this, contentManager.client, false);
    }

    /**
     * Switches the visible screen and records it in screenMode. Outside TV, focus is cleared first
     * so a view about to be hidden does not keep it. The login screen starts its info refresh, its
     * 5 s refresh cycle and the saved-access count; every other screen cancels the login refresh.
     */
    public final void showScreen(String mode) {
        screenMode = mode;
        if (!isTv) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
        View login = loginView;
        // Exactly one of the five screens is VISIBLE. The rest are GONE.
        login.setVisibility("login".equals(mode) ? View.VISIBLE : View.GONE);
        homeView.setVisibility("home".equals(mode) ? View.VISIBLE : View.GONE);
        liveView.setVisibility("live".equals(mode) ? View.VISIBLE : View.GONE);
        catalogView.setVisibility("catalog".equals(mode) ? View.VISIBLE : View.GONE);
        playerView.setVisibility("player".equals(mode) ? View.VISIBLE : View.GONE);
        homeView.setScreenVisible("home".equals(mode));
        // System bars are hidden only on the player screen.
        applyImmersiveMode("player".equals(mode));
        if ("login".equals(mode)) {
            refreshLoginInfo();
            scheduleLoginRefresh();
            LoginPanel panel = loginView;
            if (panel != null) {
                ContentRepository manager = contentManager;
                // Without a repository, the saved-access count shows 0.
                panel.setSavedAccessCount(manager != null ? manager.store.loadSavedAccesses(null).size() : 0);
                loginView.post(new MainActivityActionRunnable(this, 2));
            }
        } else {
            mainHandler.removeCallbacks(loginRefreshRunnable);
        }
    }

    /**
     * Loads a stream into the cast session when one is connected, otherwise into the local player.
     * If the URL is rejected, the method retries once with the alternate address held in
     * stream.language, which then replaces stream.url. A failure shows in the overlay when
     * showInfo is set and the overlay exists, and as a Toast otherwise. Before loading, the
     * player's aspect, zoom, subtitle style, preferred tracks and overlay state are set from
     * stored preferences.
     */
    public final void openStream(StreamInfo stream, long startMs, boolean showInfo) {
        if (stream != null && !stream.url.isEmpty() && !sandboxed) {
            PlayerSettings prefs = contentManager.store.getPlayerSettings();
            // A live stream opens with low latency while Modo Futebol (stored as autoplay) is on.
            boolean lowLatency = stream.isLive && prefs.autoplay;
            HeroSlide spec;
            try {
                String url = stream.url;
                HashMap headers = new HashMap<>();
                headers.put("User-Agent", appConfig.userAgent);
                boolean live = stream.isLive;
                // Negative start positions are raised to 0.
                long start = Math.max(0L, startMs);
                spec = new HeroSlide(url, headers, live, lowLatency, start, false);
            } catch (IllegalArgumentException e) {
                // Only an alternate address that is non-empty and different from the failing URL
                // is tried.
                if (stream.language.isEmpty() || stream.language.equals(stream.url)) {
                    if (showInfo) {
                        PlayerOverlayView overlay = playerView;
                        if (overlay != null) {
                            overlay.showError("Endere\u00e7o de m\u00eddia inv\u00e1lido.");
                            return;
                        }
                    }
                    Toast.makeText(this, "Endere\u00e7o de m\u00eddia inv\u00e1lido.", 0).show();
                    return;
                }
                // The alternate becomes the stream's URL and is then cleared, so a later reopen
                // uses it directly and there is no second fallback.
                String fallbackUrl = stream.url = stream.language;
                stream.language = "";
                try {
                    HashMap headers = new HashMap<>();
                    headers.put("User-Agent", appConfig.userAgent);
                    boolean live = stream.isLive;
                    long start = Math.max(0L, startMs);
                    spec = new HeroSlide(fallbackUrl, headers, live, lowLatency, start, false);
                } catch (IllegalArgumentException e1) {
                    if (showInfo) {
                        PlayerOverlayView overlay = playerView;
                        if (overlay != null) {
                            overlay.showError("Endere\u00e7o de m\u00eddia inv\u00e1lido.");
                            return;
                        }
                    }
                    Toast.makeText(this, "Endere\u00e7o de m\u00eddia inv\u00e1lido.", 0).show();
                    return;
                }
            }
            Dimensions zoom = contentManager.store.getVideoTransform();
            // The stored fit mode and zoom apply only to a full-screen start outside PIP. Previews
            // and PIP use contain with identity zoom.
            if (showInfo && !this.inPipMode) {
                this.videoPlayer.setAspect(prefs.fitMode);
                this.videoPlayer.setVideoTransform(zoom.width, zoom.height, zoom.density);
            } else {
                this.videoPlayer.setAspect("contain");
                this.videoPlayer.setVideoTransform(1.0F, 1.0F, 0);
            }
            // Subtitle styling is applied only to on-demand streams.
            if (!stream.isLive) {
                applySubtitleStyle(contentManager.store.getSubtitleStyle());
            }
            VideoPlayerView player = this.videoPlayer;
            // The player's preferred language and subtitle choice come from the preference fields
            // named userAgent and referer, trimmed, with null becoming empty.
            String audioLanguage = prefs.userAgent;
            String subtitleLanguage = prefs.referer;
            player.checkState();
            player.preferredLanguage = audioLanguage == null ? "" : audioLanguage.trim();
            player.subtitleSelection = subtitleLanguage == null ? "" : subtitleLanguage.trim();
            lastPlaybackError = "";
            // A new stream resets the double-Back timer of the video screen.
            lastPlayerBackMillis = 0L;
            PlayerOverlayView overlay = playerView;
            if (overlay != null) {
                overlay.setPlayerBrightness(prefs.brightness);
                playerView.setVideoTransform(prefs.fitMode, zoom.width, zoom.height, zoom.density);
                playerView.hideError();
            }
            CastSession2 cast = this.castSession;
            // With a connected cast session, the receiver gets the media: a new cast, or a swap
            // when one is already active. The local engine is not touched. A closed or restricted
            // session receives nothing.
            if (cast != null && cast.isConnected()) {
                CastSession2 remote = this.castSession;
                String title = stream.title;
                long start = Math.max(0L, startMs);
                CastSession2.checkMainThread();
                if (!remote.closed && !remote.restricted) {
                    if (!remote.active) {
                        remote.startCast(spec, title, start);
                    } else {
                        remote.swapMedia(spec, title, start);
                    }
                }
                return;
            }
            VideoPlayerView engine = this.videoPlayer;
            engine.checkState();
            // A new serial makes any retry scheduled for the previous load stale.
            RetryCounters retryState = engine.retryCounters;
            retryState.a = 0;
            retryState.b++;
            // The engine's per-load flags, subtitles and speed are reset, and its aspect returns
            // to 16:9 (1.7777778) before the layout is refreshed.
            engine.mediaPreparing = false;
            engine.exoRetryCount = 0;
            engine.subtitleCues = Collections.emptyList();
            engine.subtitleLayer.removeAllViews();
            engine.mediaPlayerReady = false;
            engine.pendingState = null;
            engine.playbackSpeed = 1.0F;
            engine.videoAspectRatio = 1.7777778F;
            engine.refreshVideoLayout();
            // open() cancels the previous load, bumps the generation, resets the state to
            // "loading" and prepares the spec. A LinkageError from prepare is reported as
            // ENGINE_UNAVAILABLE and any other RuntimeException as FORMAT; either way the load
            // watchdog is posted again, and at most one stays queued however many times a stream
            // is opened.
            engine.open(spec, Math.max(0L, startMs));
            if (showInfo) {
                playerView.setHudVisible(true);
            }
            // Refreshes the PIP parameters for the new stream.
            updatePipParams();
        }
    }

    /**
     * Moves to the next channel (direction > 0) or the previous one (direction < 0) in
     * liveChannels, wrapping around and skipping locked channels. The player switches with a name
     * badge, the guide previews and selects the channel, and other screens do nothing. When every
     * channel is locked, a Toast says so.
     */
    public final void zapChannel(int direction) {
        List channels = liveChannels;
        if (channels != null && !channels.isEmpty() && direction != 0) {
            int size = liveChannels.size();
            int currentIndex;
            search: {
                if (currentChannel != null) {
                    for (currentIndex = 0; currentIndex < size; currentIndex++) {
                        if (((CatalogItem) liveChannels.get(currentIndex)).id.equals(currentChannel.id)) {
                            break search;
                        }
                    }
                }
                // -1 when there is no current channel or it is not in the list.
                currentIndex = -1;
            }
            PlayerSettings prefs = contentManager.store.getPlayerSettings();
            boolean unlocked = contentManager.store.isParentalUnlocked();
            int step = 1;
            CatalogItem next;
            // Walk the list in the given direction, skipping PIN-locked channels
            while (true) {
                // After size steps, every channel has been tried once.
                if (step > size) {
                    next = null;
                    break;
                }
                // Examples with 5 channels: going forward from index 4 at step 1 gives (1 + 4) % 5
                // = 0; going back from index 0 gives ((-1 + 0) % 5 + 5) % 5 = 4. Without a current
                // channel, forward starts at 0 and backward at index 4.
                int index = currentIndex < 0 ? (direction > 0 ? step - 1 : size - step) % size
                        : (((direction > 0 ? step : -step) + currentIndex) % size + size) % size;
                next = (CatalogItem) liveChannels.get(index);
                if (next != null) {
                    // Lock flags are recomputed with the current preferences before the locked
                    // test.
                    ContentUtils.updateVisibility(next, prefs, unlocked);
                    if (!next.locked) {
                        break;
                    }
                }
                step++;
            }
            if (next == null) {
                Toast.makeText(this, "Todos os canais desta lista est\u00e3o bloqueados por PIN.", 0).show();
                return;
            }
            if ("player".equals(screenMode)) {
                switchChannel(next, true);
            } else if ("live".equals(screenMode)) {
                previewChannel(next);
                ChannelGuideView guide = liveView;
                if (guide != null) {
                    guide.selectChannel(next.id);
                }
            }
            return;
        }
    }

    /**
     * Stops playback and clears all playback state. The generation is bumped first, so it no
     * longer equals the value held by any PlaybackRetryRunnable already posted. Progress is saved
     * before the player stops. Auto-next, the sleep timer, the preview, subtitles, the error
     * panel, the keep-screen-on flag and brightness are reset, and the PIP parameters follow.
     */
    public final void stopPlayback() {
        playbackGeneration++;
        saveProgress();
        mainHandler.removeCallbacks(autoNextRunnable);
        autoNextScheduled = false;
        setSleepTimer(0, false);
        nextProgramEndMillis = 0L;
        endOfMediaHandled = false;
        VideoPlayerView player = this.videoPlayer;
        if (player != null) {
            player.stop();
        }
        ChannelGuideView guide = liveView;
        if (guide != null) {
            guide.clearPreview();
        }
        PlayerOverlayView overlay = playerView;
        if (overlay != null) {
            overlay.detachPlayerView(this.videoPlayer);
            playerView.setSubtitles(Collections.emptyList(), null);
            playerView.hideError();
        }
        lastPlaybackError = "";
        currentStream = null;
        lastPlaybackState = null;
        currentChannel = null;
        previousChannel = null;
        currentSeries = null;
        currentSeason = null;
        currentEpisode = null;
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.
        getWindow().clearFlags(128);
        resetScreenBrightness();
        updatePipParams();
    }

    /**
     * Toggles pause on the cast receiver when one is connected, based on its reported state, or on
     * the local player otherwise. A local toggle also saves progress.
     */
    public final void togglePlayPause() {
        if (sandboxed) {
            return;
        }
        CastSession2 cast = this.castSession;
        if (cast != null && cast.isConnected()) {
            if ("playing".equalsIgnoreCase(this.castSession.status().optString("state", ""))) {
                this.castSession.sendCommand(1, 0L);
            } else {
                this.castSession.sendCommand(0, 0L);
            }
            return;
        }
        VideoPlayerView player = this.videoPlayer;
        if (player != null) {
            // Passing playWhenReady flips the state: a playing player is paused and a paused one
            // resumed.
            player.setPaused(player.playWhenReady);
            saveProgress();
        }
    }

    /**
     * Keeps the system PIP parameters current: the aspect comes from the video, and automatic
     * entry is allowed only on the player screen while canEnterPip holds. Exceptions from the
     * platform are ignored.
     */
    public final void updatePipParams() {
        if (pipSupported && Build.VERSION.SDK_INT >= 26) {
            try {
                PipHelper.update(this, "player".equals(screenMode) && canEnterPip(), getVideoAspectRatio());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Routes keys in priority order: the player overlay on the player screen, then Escape as Back,
     * then live-screen channel and media keys, then play keys on the catalog and home screens, and
     * finally arrow keys when nothing has focus.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        if ("player".equals(screenMode)) {
            PlayerOverlayView overlay = playerView;
            if (overlay != null && overlay.dispatchKeyEvent(event)) {
                return true;
            }
        }
        // 111 is KEYCODE_ESCAPE. The key-down is swallowed, and the key-up acts as Back.
        if (keyCode == 111) {
            if (action == 0) {
                return true;
            }
            if (action == 1) {
                handleBack();
                return true;
            }
        }
        if ("live".equals(screenMode)) {
            // 166 and 87 are KEYCODE_CHANNEL_UP and KEYCODE_MEDIA_NEXT; 167 and 88 are
            // KEYCODE_CHANNEL_DOWN and KEYCODE_MEDIA_PREVIOUS. Only the first key-down zaps;
            // repeats and key-ups are consumed without effect.
            if (keyCode == 166 || keyCode == 87) {
                if (action == 0 && event.getRepeatCount() == 0) {
                    zapChannel(1);
                }
                return true;
            }
            if (keyCode == 167 || keyCode == 88) {
                if (action == 0 && event.getRepeatCount() == 0) {
                    zapChannel(-1);
                }
                return true;
            }
            // 85, 127 and 126 are KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_MEDIA_PAUSE and
            // KEYCODE_MEDIA_PLAY. With a current channel, PLAY only resumes, PAUSE only pauses and
            // PLAY_PAUSE toggles.
            if (keyCode == 85 || keyCode == 127 || keyCode == 126) {
                if (currentChannel != null) {
                    if (action == 0 && event.getRepeatCount() == 0) {
                        VideoPlayerView player = this.videoPlayer;
                        boolean playing = player != null && player.playWhenReady;
                        if (keyCode == 126) {
                            if (!playing) {
                                togglePlayPause();
                            }
                        } else if (keyCode == 127) {
                            if (playing) {
                                togglePlayPause();
                            }
                        } else {
                            togglePlayPause();
                        }
                    }
                    return true;
                }
                // With no current channel, PLAY and PLAY_PAUSE click the focused row unless it is
                // a text field, and PAUSE falls through to the checks below.
                if (keyCode != 127 && !(getCurrentFocus() instanceof EditText)) {
                    if (action == 0 && event.getRepeatCount() == 0 && getCurrentFocus() != null) {
                        getCurrentFocus().performClick();
                    }
                    return true;
                }
            }
        }
        // Outside the catalog and home play-key case, arrow keys (19 to 22, the D-pad codes)
        // pressed while nothing has focus give focus to the decor view; every other key goes to
        // the superclass.
        if (!"catalog".equals(screenMode) && !"home".equals(screenMode) || keyCode != 85 && keyCode != 126
                || getCurrentFocus() instanceof EditText) {
            if (action == 0 && (keyCode == 19 || keyCode == 20 || keyCode == 21 || keyCode == 22)
                    && getCurrentFocus() == null) {
                View decorView;
                if (getWindow() != null) {
                    decorView = getWindow().getDecorView();
                } else {
                    decorView = null;
                }
                if (decorView != null && decorView.requestFocus()) {
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }
        // On the catalog and home screens, PLAY and PLAY_PAUSE click the focused view, except when
        // it is a text field.
        if (action == 0 && event.getRepeatCount() == 0 && getCurrentFocus() != null) {
            getCurrentFocus().performClick();
        }
        return true;
    }

    /**
     * API 30 and later hide and show the status and navigation bars through the insets controller.
     * Older versions set legacy system UI visibility flags, and 0 restores the bars.
     */
    public final void applyImmersiveMode(boolean immersive) {
        if (Build.VERSION.SDK_INT >= 30) {
            SystemBars.setHidden(this, immersive);
            return;
        }
        View decorView = getWindow().getDecorView();
        if (immersive) {
            decorView.setSystemUiVisibility(5382);
        } else {
            decorView.setSystemUiVisibility(0);
        }
    }

    /**
     * Runtime exceptions from the player while applying the style are ignored.
     */
    public final void applySubtitleStyle(OverlayStyle style) {
        VideoPlayerView player = this.videoPlayer;
        if (player != null) {
            try {
                player.setSubtitleStyle(new CaptionStyle(style.alpha, style.textColor, style.backgroundColor));
            } catch (RuntimeException e) {
            }
        }
    }

    /**
     * Returns the video aspect for PIP as a ratio with denominator 1000. It returns 16:9 when
     * there is no player, when the value is not a positive finite number, or when reading it
     * throws.
     */
    public final Rational getVideoAspectRatio() {
        VideoPlayerView player = this.videoPlayer;
        if (player == null) {
            return new Rational(16, 9);
        }
        try {
            player.checkState();
            float aspect = player.videoAspectRatio;
            if (!Float.isNaN(aspect) && !Float.isInfinite(aspect) && aspect > 0.0F) {
                // Clamp to the range accepted for picture-in-picture
                float clamped = Math.max(0.42F, Math.min(2.39F, aspect));
                // Example: 1.7777778 gives 1778/1000; 2.5 is clamped to 2.39 and gives 2390/1000.
                return new Rational(Math.round(clamped * 1000.0F), 1000);
            }
        } catch (RuntimeException e) {
        }
        return new Rational(16, 9);
    }

    /**
     * Brings the current stream back to the full player, typically from the guide preview; without
     * a stream nothing happens. The return target becomes live, and the overlay is rebound with
     * the live list. The EPG is taken from the guide or requested again, and the stored
     * brightness, fit and zoom are applied. attach decides whether the player surface moves into
     * the overlay here.
     */
    public final void returnToPlayer(boolean attach) {
        if (currentStream == null) {
            return;
        }
        fallbackScreen = "live";
        liveView.clearPreview();
        playerView.setSubtitles(Collections.emptyList(), null);
        playerView.setHasPreviousChannel(previousChannel != null);
        playerView.bind(currentStream, liveChannels, false, false, contentManager.store.getPlayerSettings().fitMode);
        if (currentStream.isLive && currentChannel != null) {
            ChannelGuideView guide = liveView;
            List<WatchProgress> lastEpgList;
            if (guide != null) {
                lastEpgList = guide.getLastEpgList();
            } else {
                lastEpgList = Collections.emptyList();
            }
            // The guide's last EPG list is reused when it has entries; otherwise a fresh request
            // goes out.
            if (lastEpgList != null && !lastEpgList.isEmpty()) {
                playerView.setEpg(lastEpgList);
            } else {
                ContentRepository manager = contentManager;
                if (manager != null) {
                    CatalogItem channel = currentChannel;
                    ListResultCallback callback = new ListResultCallback(this, channel, 2);
                    ContentTask task = new ContentTask(manager, channel, 2);
                    manager.client.submitTask(task, callback);
                }
            }
        }
        Dimensions zoom = contentManager.store.getVideoTransform();
        playerView.setPlayerBrightness(contentManager.store.getPlayerSettings().brightness);
        playerView.setVideoTransform(contentManager.store.getPlayerSettings().fitMode, zoom.width, zoom.height, zoom.density);
        VideoPlayerView player = this.videoPlayer;
        if (player != null) {
            player.setAspect(contentManager.store.getPlayerSettings().fitMode);
            this.videoPlayer.setVideoTransform(zoom.width, zoom.height, zoom.density);
        }
        if (attach) {
            playerView.attachPlayerView(this.videoPlayer);
        }
        showScreen("player");
        updatePipParams();
    }

    /**
     * Enters picture-in-picture when it is supported and allowed: not sandboxed, not finishing,
     * not casting, and canEnterPip true. The integrity check runs first. Another screen is swapped
     * back to the player before entering, so the small window shows the video. Exceptions from the
     * platform are ignored.
     */
    public final void enterPipIfPossible() {
        IntegrityMonitor monitor = integrityMonitor;
        if (monitor != null) {
            monitor.check();
        }
        if (pipSupported && Build.VERSION.SDK_INT >= 26 && !sandboxed && !isFinishing()) {
            CastSession2 cast = this.castSession;
            if ((cast == null || !cast.isConnected()) && canEnterPip()) {
                try {
                    if (!"player".equals(screenMode)) {
                        returnToPlayer(true);
                    }
                    PipHelper.enter(this, true, getVideoAspectRatio());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Result code -1 is Activity.RESULT_OK. The DNS controller handles request 4303: RESULT_OK
     * starts its VPN, and any other result clears its pending mode and refreshes its status.
     * Without a DNS bridge, every result goes to the superclass.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        NativeDnsBridgeImpl bridge = dnsBridge;
        if (bridge != null) {
            TurboDnsDialog controller = bridge.dialog;
            if (requestCode == 4303) {
                if (resultCode == -1) {
                    controller.startVpn();
                } else {
                    controller.pendingMode = 0;
                    controller.refreshStatus();
                }
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onBackPressed() {
        handleBack();
    }

    /**
     * Rebuilds the views in place after a configuration change. Home is rebuilt from its own
     * remembered values, and focus returns to the view with the same id if that view is still
     * visible. The catalog's filter, group, sort, search text and empty message are saved, its
     * views rebuilt and the values restored. The overlay's side panels are resized for narrow or
     * wide screens.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        HomeLayout home = homeView;
        if (home != null) {
            View focused = home.findFocus();
            int focusedId;
            if (focused != null) {
                focusedId = focused.getId();
            } else {
                focusedId = -1;
            }
            home.buildLayout();
            home.setSession(home.currentSession, home.lockVisible, home.available, home.autoRotate);
            home.setContinueItems(home.continueItems);
            home.setAccountStatus(home.accountStatus, home.statusMode);
            home.setRefreshBusy(home.refreshBusy);
            home.bindFavoriteTeam(home.favoriteTeam, home.nextGame, home.nextGameLoading);
            if (!home.highlights.isEmpty()) {
                home.backdropContainer.setVisibility(home.available ? View.VISIBLE : View.GONE);
                home.updateHighlight();
            } else {
                home.backdropContainer.setVisibility(View.GONE);
            }
            home.requestApplyInsets();
            // When no visible view with the old id exists after the rebuild, focus is left where
            // the system puts it.
            if (focusedId != -1) {
                View restored = home.findViewById(focusedId);
                if (restored != null && restored.getVisibility() == View.VISIBLE) {
                    restored.requestFocus();
                }
            }
        }
        ChannelGuideView guide = liveView;
        if (guide != null) {
            guide.refreshView();
        }
        SearchLayout catalog = catalogView;
        if (catalog != null) {
            String type = catalog.filter;
            String group = catalog.activeQuery;
            String sort = catalog.sortOrder;
            String sortLabel = catalog.sortLabel;
            String searchText = catalog.getQuery();
            View emptyView = catalog.emptyState;
            boolean emptyShown = emptyView != null && emptyView.getVisibility() == View.VISIBLE;
            TextView emptyLabel = catalog.messageView;
            CharSequence emptyMessage;
            if (emptyLabel != null) {
                emptyMessage = emptyLabel.getText();
            } else {
                emptyMessage = "";
            }
            catalog.buildViews();
            catalog.filter = type;
            catalog.activeQuery = group;
            catalog.sortOrder = sort;
            catalog.sortLabel = sortLabel;
            String title = "movie".equals(type) ? "Filmes"
                    : "series".equals(type) ? "S\u00e9ries"
                    : "favorites".equals(type) ? "Favoritos" : "Continuar assistindo";
            catalog.titleView.setText(title);
            boolean personal = "favorites".equals(type) || "history".equals(type);
            // Unlike openCatalog, the group list here is shown only on the wide layout.
            catalog.groupList.setVisibility(!personal && catalog.wideLayout ? View.VISIBLE : View.GONE);
            LinearLayout sortButton = catalog.sortButton;
            String label = catalog.sortLabel;
            UiUtils.setIconAndText(sortButton, 0, label == null ? "Ordenar" : label);
            // The search text is restored with the dirty flag held, the same pattern openCatalog
            // and handleBack use.
            catalog.dirty = true;
            catalog.searchInput.setText(searchText);
            catalog.dirty = false;
            // The empty-state message is restored only when it was visible, had text, and the
            // catalog holds no sections or items. Otherwise, the saved result page, or the last
            // items and sections, are rebound.
            if (emptyShown && emptyMessage != null && emptyMessage.length() > 0 && catalog.lastSections.isEmpty()
                    && catalog.lastItems.isEmpty()) {
                catalog.messageView.setText(emptyMessage);
                catalog.emptyState.setVisibility(View.VISIBLE);
            } else {
                ListPage result = catalog.currentResult;
                if (result != null) {
                    catalog.bindResult(result);
                } else {
                    catalog.updateResults(catalog.lastItems, catalog.lastSections);
                }
            }
        }
        PlayerOverlayView overlay = playerView;
        if (overlay != null) {
            Context context = overlay.getContext();
            boolean compact = UiUtils.isNarrowScreen(context);
            FrameLayout.LayoutParams sideParams = overlay.sideLayoutParams;
            if (sideParams != null) {
                // Narrow screens get a 310 dp error panel and a 270 dp channel panel; other
                // screens get 440 dp and 340 dp.
                sideParams.width = UiUtils.dpToPx(context, compact ? 310 : 440);
                overlay.errorPanel.setLayoutParams(sideParams);
            }
            FrameLayout.LayoutParams epgParams = overlay.channelPanelParams;
            if (epgParams != null) {
                epgParams.width = UiUtils.dpToPx(context, compact ? 270 : 340);
                overlay.channelPanel.setLayoutParams(epgParams);
            }
            overlay.requestLayout();
        }
        updatePipParams();
    }

    /**
     * Builds the activity. It detects TV, then creates the client, image loader, repository,
     * dialog helper, integrity monitor, optional DNS bridge, player and cast session. It then
     * assembles the five screens and the favorite banner in one FrameLayout. The stored session
     * decides between the home and login screens, and the connectivity, back and signature checks
     * are registered last.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // 1 is Window.FEATURE_NO_TITLE; window features have to be requested before
        // setContentView.
        requestWindowFeature(1);
        boolean television;
        try {
            PackageManager packageManager = getPackageManager();
            // A device counts as TV when it has the leanback or television feature, or when the UI
            // mode type is 4 (UI_MODE_TYPE_TELEVISION). Any exception means not TV.
            if (packageManager == null || !packageManager.hasSystemFeature("android.software.leanback")
                    && !packageManager.hasSystemFeature("android.hardware.type.television")) {
                UiModeManager uiModeManager = (UiModeManager) getSystemService("uimode");
                if (uiModeManager == null || uiModeManager.getCurrentModeType() != 4) {
                    television = false;
                } else {
                    television = true;
                }
            } else {
                television = true;
            }
        } catch (Exception e) {
            television = false;
        }
        isTv = television;
        // Picture-in-picture is not offered on TV.
        pipSupported = !television && Build.VERSION.SDK_INT >= 26
                && getPackageManager().hasSystemFeature("android.software.picture_in_picture");
        if (Build.VERSION.SDK_INT >= 28) {
            CutoutHelper.apply(this);
        }
        ApiClient client = appConfig = new ApiClient(this, isTv);
        imageCache = new ImageLoader(this, client);
        ContentRepository manager = contentManager = new ContentRepository(appConfig, new AppPrefs(this),
                new MainActivityEventListener(this, 17));
        menus = new PlayerOverlayMenus(this, manager, imageCache);
        (integrityMonitor = new IntegrityMonitor(this, new MainActivityEventListener(this, 18))).start();
        IntegrityMonitor monitor = integrityMonitor;
        // The monitor is started before sandboxed is read, so its state right after start decides
        // the flag; this method is the only place that assigns sandboxed.
        sandboxed = monitor.enforced && (monitor.stopped || monitor.tripped);
        MainActivityEventListener dnsListener = new MainActivityEventListener(this, 19);
        NativeDnsBridgeImpl bridge = null;
        try {
            // The DNS bridge is built reflectively, and any Throwable leaves it null. HomeLayout
            // is told whether the bridge exists, and later uses check for null.
            bridge = (NativeDnsBridgeImpl) NativeDnsBridgeImpl.class.getConstructor(Activity.class, Host.class)
                    .newInstance(this, dnsListener);
        } catch (Throwable e) {
        }
        dnsBridge = bridge;
        videoPlayer = new VideoPlayerView(this, new MainActivityEventListener(this, 20));
        CastSession2 cast = castSession = new CastSession2(this, new MainActivityEventListener(this, 0));
        // A sandboxed run restricts the cast session; openStream checks that flag before starting
        // or swapping media.
        if (sandboxed) {
            cast.setRestricted(true);
        }
        rootLayout = new FrameLayout(this);
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{-15071472, -16249832, -16117728});
        rootLayout.setBackground(drawable);
        loginView = new LoginPanel(this, imageCache, new MainActivityEventListener(this, 1));
        // Runs as soon as loginView exists, before the other screens are built.
        refreshLoginInfo();
        homeView = new HomeLayout(this, imageCache, dnsBridge != null, new MainActivityEventListener(this, 2));
        liveView = new ChannelGuideView(this, imageCache, new MainActivityEventListener(this, 3));
        catalogView = new SearchLayout(this, imageCache, new MainActivityEventListener(this, 4));
        playerView = new PlayerOverlayView(this, new MainActivityEventListener(this, 5));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        // The add order sets the drawing order: login lowest, player highest, and the banner,
        // added later, above all five.
        rootLayout.addView(loginView, params);
        rootLayout.addView(homeView, params);
        rootLayout.addView(liveView, params);
        rootLayout.addView(catalogView, params);
        rootLayout.addView(playerView, params);
        (favoriteBanner = new LinearLayout(this)).setOrientation(LinearLayout.HORIZONTAL);
        favoriteBanner.setGravity(16);
        favoriteBanner.setFocusable(false);
        favoriteBanner.setFocusableInTouchMode(false);
        favoriteBanner.setClickable(false);
        favoriteBanner.setBackground(UiUtils.createStateBackground(this, -224456135, -233892054, -33644, 14.0F, false));
        favoriteBanner.setPadding(UiUtils.dpToPx(this, 14.0F), UiUtils.dpToPx(this, 10.0F),
                UiUtils.dpToPx(this, 14.0F), UiUtils.dpToPx(this, 10.0F));
        favoriteBanner.setVisibility(View.GONE);
        ImageView bannerIcon = new ImageView(this);
        int iconSize = UiUtils.dpToPx(this, 20.0F);
        bannerIcon.setImageDrawable(new IconDrawable(25, iconSize, -1));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.rightMargin = UiUtils.dpToPx(this, 10.0F);
        favoriteBanner.addView(bannerIcon, iconParams);
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        (favoriteTitleText = UiUtils.createTextView(this, "", 13.5F, -1, true)).setSingleLine(true);
        TextView title = favoriteTitleText;
        TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
        title.setEllipsize(truncateAt);
        textColumn.addView(favoriteTitleText);
        (favoriteSubtitleText = UiUtils.createTextView(this, "", 11.5F, -1906448, false)).setSingleLine(true);
        favoriteSubtitleText.setEllipsize(truncateAt);
        textColumn.addView(favoriteSubtitleText);
        favoriteBanner.addView(textColumn, new LinearLayout.LayoutParams(-2, -2));
        // Gravity 49 is TOP | CENTER_HORIZONTAL. The top margin is 34 dp on phones and 18 dp on
        // TV.
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(-2, -2, 49);
        bannerParams.topMargin = UiUtils.dpToPx(this, !isTv ? 34 : 18);
        bannerParams.leftMargin = UiUtils.dpToPx(this, 16.0F);
        bannerParams.rightMargin = UiUtils.dpToPx(this, 16.0F);
        rootLayout.addView(favoriteBanner, bannerParams);
        setContentView(rootLayout);
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 33) {
            // On API 33 and later, Back arrives through an OnBackInvokedCallback that runs action
            // 0 of MainActivityActionRunnable.
            backInvokedCallback = BackCallbacks.register(this, new MainActivityActionRunnable(this, 0));
        }
        Intent intent = getIntent();
        // A launch asking to open the favorite team is deferred until onAccountLoaded.
        if (intent != null && intent.getBooleanExtra("dal_open_fav_team", false)) {
            openFavoriteTeamPending = true;
        }
        MediaInfo2 session = contentManager.store.loadSessionInfo();
        // A stored session counts only when extra is non-null and the token is non-empty; anything
        // else shows the login screen.
        if (session != null && session.extra != null && !session.token.isEmpty()) {
            onAccountLoaded(session);
        } else {
            showScreen("login");
        }
        ContentRepository current = contentManager;
        MainActivityEventListener callback = new MainActivityEventListener(this, 6);
        // onResume submits task 1 again while the login screen is shown.
        TaskCallable task = new TaskCallable(1, current);
        current.client.submitTask(task, callback);
        if (sdk >= 24) {
            // PauseStateListener receives availability and loss of the default network.
            connectivityCallback = NetworkCallbacks.register(this, new PauseStateListener(this));
        }
        // The check from onCreate passes true with action 1; onResume passes false with action 8.
        DalPanelSignatureGuard.enforceAsync(this, appConfig, true, new MainActivityActionRunnable(this, 1));
    }

    /**
     * Tears everything down in this order: progress is saved while the player still exists, and
     * dialogs are dismissed. Every handler post is dropped and platform callbacks are
     * unregistered. The DNS controller and integrity watcher are stopped and the cast session
     * closed. The player and its surface are released, and the executors are shut down last.
     */
    @Override
    public final void onDestroy() {
        saveProgress();
        PlayerOverlayMenus dialogs = this.menus;
        if (dialogs != null) {
            dialogs.dismissCurrent();
            int index = 0;
            while (true) {
                // Dialogs are held by weak references, so collected ones come back null and are
                // skipped; the list is cleared after the walk.
                ArrayList openDialogs = (ArrayList) dialogs.extra;
                if (index >= openDialogs.size()) {
                    openDialogs.clear();
                    break;
                }
                Dialog dialog = (Dialog) ((WeakReference) openDialogs.get(index)).get();
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                index++;
            }
        }
        // The static dialog reference in AppUtils is cleared as it is read, then the dialog is
        // dismissed if it is still showing.
        Reference updateDialogRef = AppUtils.activityRef;
        if (updateDialogRef != null) {
            Dialog dialog = (AlertDialog) updateDialogRef.get();
            AppUtils.activityRef = null;
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
        DalPanelSignatureGuard.dismissFor(this);
        mainHandler.removeCallbacks(loginRefreshRunnable);
        // Removing with a null token drops every pending callback and message on the handler, not
        // only the login refresh removed just above.
        mainHandler.removeCallbacksAndMessages(null);
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 24) {
            Object callback = connectivityCallback;
            if (callback != null) {
                NetworkCallbacks.unregister(this, callback);
                connectivityCallback = null;
            }
        }
        if (sdk >= 33) {
            Object callback = backInvokedCallback;
            if (callback != null) {
                BackCallbacks.unregister(this, callback);
                backInvokedCallback = null;
            }
        }
        NativeDnsBridgeImpl bridge = dnsBridge;
        if (bridge != null) {
            TurboDnsDialog controller = bridge.dialog;
            if (!controller.dismissed) {
                controller.pendingMode = 0;
                Dialog progressDialog = controller.dialog;
                controller.dialog = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                controller.dismissed = true;
                ControllerRef statusListener = controller.controllerRef;
                TurboDnsVpnService.listeners.remove(statusListener);
                Activity owner = controller.activity;
                // The DNS VPN service is stopped only on a real finish, not during a configuration
                // change.
                if (!owner.isChangingConfigurations()) {
                    TurboDnsVpnService.stop(owner);
                }
            }
        }
        IntegrityMonitor monitor = integrityMonitor;
        if (monitor != null && !monitor.stopped) {
            monitor.stopped = true;
            IntegrityWatcher watcher = monitor.watcher;
            if (watcher != null) {
                watcher.stop();
            }
            monitor.watcher = null;
        }
        CastSession2 cast = this.castSession;
        if (cast != null) {
            cast.close();
        }
        VideoPlayerView player = this.videoPlayer;
        if (player != null) {
            // The released flag prevents a second release; the surface is released and cleared
            // along with it.
            if (!player.released) {
                player.checkState();
                player.stop();
                player.released = true;
                Surface surface = player.surface;
                if (surface != null) {
                    surface.release();
                    player.surface = null;
                }
                Collections.emptyList();
            }
            this.videoPlayer = null;
        }
        ImageLoader loader = imageCache;
        if (loader != null) {
            // The loader and the client are flagged, and their main-thread posts dropped, before
            // shutdownNow interrupts running tasks and discards queued ones.
            loader.cancelled = true;
            loader.mainHandler.removeCallbacksAndMessages(null);
            loader.executor.shutdownNow();
        }
        ApiClient client = appConfig;
        if (client != null) {
            client.shutdown = true;
            client.mainHandler.removeCallbacksAndMessages(null);
            client.executor.shutdownNow();
        }
        ContentRepository manager = contentManager;
        if (manager != null) {
            manager.executor.shutdownNow();
        }
        super.onDestroy();
    }

    /**
     * setIntent makes getIntent return the new intent. With an active session and the dialog
     * helper, the favorite-team schedule opens at once; otherwise it waits for onAccountLoaded.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra("dal_open_fav_team", false)) {
            ContentRepository manager = contentManager;
            if (manager != null && manager.hasSession()) {
                PlayerOverlayMenus dialogs = this.menus;
                if (dialogs != null) {
                    dialogs.dismissCurrent();
                    showMatchSchedule(true);
                    return;
                }
            }
            openFavoriteTeamPending = true;
        }
    }

    /**
     * Cancels the login-refresh, favorite-check, banner-hide and auto-next posts, saves progress
     * and hides home. Local playback is paused unless the activity is entering or already in PIP,
     * or a cast session is connected. resumePlaybackPending records whether it was playing.
     */
    @Override
    public final void onPause() {
        boolean wasPlaying = false;
        resumed = false;
        super.onPause();
        Handler handler = this.mainHandler;
        handler.removeCallbacks(loginRefreshRunnable);
        handler.removeCallbacks(favoriteCheckRunnable);
        handler.removeCallbacks(hideFavoriteBannerRunnable);
        handler.removeCallbacks(autoNextRunnable);
        autoNextScheduled = false;
        saveProgress();
        HomeLayout home = homeView;
        if (home != null) {
            home.setScreenVisible(false);
        }
        // When PIP is reported as active here, playback keeps running for the small window.
        boolean enteringPip = pipSupported && Build.VERSION.SDK_INT >= 26 && PipHelper.isActive(this);
        if (!enteringPip && !this.inPipMode) {
            CastSession2 cast = this.castSession;
            if (cast == null || !cast.isConnected()) {
                VideoPlayerView player = this.videoPlayer;
                if (player != null && player.playWhenReady) {
                    wasPlaying = true;
                }
            }
        }
        resumePlaybackPending = wasPlaying;
        if (!enteringPip && !this.inPipMode) {
            CastSession2 cast = this.castSession;
            if (cast == null || !cast.isConnected()) {
                VideoPlayerView player = this.videoPlayer;
                if (player != null) {
                    if (Build.VERSION.SDK_INT < 24) {
                        player.pause();
                    } else {
                        player.setPaused(true);
                    }
                }
            }
        }
    }

    /**
     * Entering PIP drops the brightness override and shows the video uncropped with identity zoom.
     * Leaving PIP while on the player screen restores the stored fit and zoom. The overlay is told
     * about the change either way.
     */
    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, configuration);
        this.inPipMode = isInPictureInPictureMode;
        PlayerOverlayView overlay = playerView;
        if (overlay != null) {
            overlay.setInPipMode(isInPictureInPictureMode);
        }
        if (isInPictureInPictureMode) {
            resetScreenBrightness();
        }
        VideoPlayerView player = this.videoPlayer;
        if (player != null && contentManager != null) {
            if (isInPictureInPictureMode) {
                player.setAspect("contain");
                this.videoPlayer.setVideoTransform(1.0F, 1.0F, 0);
            } else if ("player".equals(screenMode)) {
                Dimensions zoom = contentManager.store.getVideoTransform();
                this.videoPlayer.setAspect(contentManager.store.getPlayerSettings().fitMode);
                this.videoPlayer.setVideoTransform(zoom.width, zoom.height, zoom.density);
            }
        }
    }

    /**
     * 0 is PackageManager.PERMISSION_GRANTED. Request 4421 reports the notification permission for
     * Meu Time alerts and refreshes the alerts on success. Request 4102 warns when local-network
     * access was denied, then continues a pending cast whatever the answer.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4421) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == 0) {
                Toast.makeText(this, "Notifica\u00e7\u00f5es do Meu Time habilitadas.", 0).show();
                refreshFavoriteAlerts();
            } else {
                Toast.makeText(this,
                        "Sem permiss\u00e3o do sistema. Voc\u00ea continuar\u00e1 vendo alertas dentro do app.", 1)
                        .show();
            }
        } else if (requestCode == 4102) {
            boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == 0;
            boolean castRequested = this.nearbyPermissionRequested;
            this.nearbyPermissionRequested = false;
            if (!granted) {
                Toast.makeText(this, "Permiss\u00e3o de rede local negada; busca de dispositivos pode ficar limitada.",
                        0).show();
            }
            if (castRequested) {
                castCurrentStream();
            }
        }
    }

    /**
     * Restores state on return. It runs the integrity check and clears a DNS pending mode older
     * than 1.5 s. It refreshes home and closes locked content, then resumes playback paused by
     * onPause or onStop. It reloads lists while the parental lock is closed and restarts login
     * polling, and when a session exists it posts a favorite-team check 500 ms later.
     */
    @Override
    public final void onResume() {
        resumed = true;
        super.onResume();
        IntegrityMonitor monitor = integrityMonitor;
        if (monitor != null) {
            monitor.check();
        }
        NativeDnsBridgeImpl bridge = dnsBridge;
        if (bridge != null) {
            TurboDnsDialog controller = bridge.dialog;
            if (!controller.dismissed && controller.pendingMode != 0
                    && SystemClock.elapsedRealtime() - controller.startTime > 1500L) {
                controller.pendingMode = 0;
                controller.refreshStatus();
            }
            HomeLayout home = homeView;
            if (home != null) {
                NativeDnsBridgeImpl current = dnsBridge;
                home.setAccountStatus(current.state, current.selectedMode);
            }
        }
        if ("home".equals(screenMode)) {
            HomeLayout home = homeView;
            if (home != null) {
                home.setScreenVisible(true);
                ContentRepository manager = contentManager;
                if (manager != null && manager.hasSession()) {
                    PlayerSettings prefs = contentManager.store.getPlayerSettings();
                    homeView.setSession(contentManager.session, isCatchupAvailable(), prefs.showSubtitles,
                            prefs.showTimeline);
                    refreshContinueWatching();
                }
            }
        }
        StreamInfo stream = currentStream;
        ContentRepository lockManager;
        // A current stream flagged isAudioOnly is torn down while the parental lock is closed, and
        // the user is taken home when a session exists.
        if (stream != null && stream.isAudioOnly && (lockManager = contentManager) != null
                && !lockManager.store.isParentalUnlocked()) {
            resumePlaybackPending = false;
            if ("player".equals(screenMode)) {
                closePlayer(true);
            } else {
                stopPlayback();
            }
            ContentRepository sessionManager = contentManager;
            if (sessionManager != null && sessionManager.hasSession()) {
                onAccountLoaded(contentManager.session);
            }
        } else if (resumePlaybackPending && !sandboxed && !inPipMode && currentStream != null) {
            CastSession2 cast = this.castSession;
            if ((cast == null || !cast.isConnected()) && videoPlayer != null) {
                resumePlaybackPending = false;
                if ("player".equals(screenMode)) {
                    PlaybackState state = lastPlaybackState;
                    // With no snapshot or an idle player, the stream reopens at its saved
                    // startTime; otherwise the paused player simply resumes.
                    if (state == null || "idle".equals(state.state)) {
                        long resumeMs = Math.round(currentStream.startTime * 1000.0);
                        openStream(currentStream, resumeMs, true);
                    } else {
                        videoPlayer.setPaused(false);
                    }
                } else {
                    videoPlayer.setPaused(false);
                }
            }
        }
        ContentRepository refreshManager = contentManager;
        // Catalog and live lists are reloaded only while a session exists and the parental lock is
        // closed.
        if (refreshManager != null && refreshManager.hasSession() && !contentManager.store.isParentalUnlocked()) {
            if ("catalog".equals(screenMode) && catalogView != null) {
                refreshCurrentScreen();
            } else if ("live".equals(screenMode) && liveView != null) {
                refreshCurrentScreen();
            }
        }
        if ("player".equals(screenMode)) {
            PlayerOverlayView overlay = playerView;
            if (overlay != null && !inPipMode) {
                overlay.setHudVisible(true);
            }
        }
        if ("login".equals(screenMode)) {
            refreshLoginInfo();
            ContentRepository loginManager = contentManager;
            MainActivityEventListener callback = new MainActivityEventListener(this, 6);
            TaskCallable task = new TaskCallable(1, loginManager);
            loginManager.client.submitTask(task, callback);
            scheduleLoginRefresh();
        }
        updatePipParams();
        DalPanelSignatureGuard.enforceAsync(this, appConfig, false, new MainActivityActionRunnable(this, 8));
        Handler handler = this.mainHandler;
        MainActivityActionRunnable favoriteCheck = this.favoriteCheckRunnable;
        // Removing first keeps a single favorite check pending.
        handler.removeCallbacks(favoriteCheck);
        ContentRepository checkManager = contentManager;
        if (checkManager != null && checkManager.hasSession()) {
            handler.postDelayed(favoriteCheck, 500L);
        }
    }

    /**
     * Outside PIP and when not casting, saves progress and pauses the local player. Its playing
     * state is OR-ed into any value onPause already recorded.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if ((!pipSupported || Build.VERSION.SDK_INT < 26 || !PipHelper.isActive(this)) && !inPipMode) {
            CastSession2 cast = this.castSession;
            if ((cast == null || !cast.isConnected()) && videoPlayer != null) {
                saveProgress();
                resumePlaybackPending = resumePlaybackPending || videoPlayer.playWhenReady;
                videoPlayer.pause();
            }
        }
    }

    /**
     * Level 10 (TRIM_MEMORY_RUNNING_LOW) and every higher level empty the in-memory image cache.
     */
    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level >= 10 || level >= 20) {
            ImageLoader loader = imageCache;
            if (loader != null) {
                loader.memoryCache.evictAll();
            }
        }
    }

    /**
     * Below API 31, PIP is entered by hand when the user leaves from the player screen. On API 31
     * and later, updatePipParams already passes the auto-enter choice to PipAutoEnter.
     */
    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        IntegrityMonitor monitor = integrityMonitor;
        if (monitor != null) {
            monitor.check();
        }
        if (pipSupported && "player".equals(screenMode) && canEnterPip() && Build.VERSION.SDK_INT < 31) {
            enterPipIfPossible();
        }
    }

    /**
     * Each time the window regains focus, the system bars are hidden again on the player screen
     * and shown on the others.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode("player".equals(screenMode));
        }
    }

    /**
     * Leaves the player. Without force, a live stream whose return target is live keeps playing in
     * the guide preview with its channel info and EPG. Anything else is fully stopped, as in
     * stopPlayback, and the user goes to fallbackScreen; the home case goes through
     * onAccountLoaded.
     */
    public final void closePlayer(boolean force) {
        StreamInfo stream = currentStream;
        if (stream != null && stream.isLive && !force && "live".equals(fallbackScreen)) {
            // Keep the live stream running in the channel guide preview
            playerView.detachPlayerView(this.videoPlayer);
            resetScreenBrightness();
            showScreen("live");
            VideoPlayerView player = this.videoPlayer;
            if (player != null) {
                player.setAspect("contain");
                this.videoPlayer.setVideoTransform(1.0F, 1.0F, 0);
            }
            liveView.showPreviewView(this.videoPlayer);
            CatalogItem channel = currentChannel;
            if (channel != null) {
                ChannelGuideView guide = liveView;
                boolean favorite = contentManager.isFavorite(channel);
                PlaybackState state = lastPlaybackState;
                // The preview is marked paused only when a snapshot exists and is not playing.
                guide.updateChannelInfo(channel, favorite, state == null || state.playing ? false : true,
                        state != null ? state.state : "");
                // The EPG is requested only when the guide holds none.
                if (liveView.getLastEpgList().isEmpty()) {
                    CatalogItem epgChannel = currentChannel;
                    ContentRepository manager = contentManager;
                    if (manager != null && epgChannel != null) {
                        ListResultCallback callback = new ListResultCallback(this, epgChannel, 3);
                        ContentTask task = new ContentTask(manager, epgChannel, 2);
                        manager.client.submitTask(task, callback);
                    }
                }
                liveView.selectChannel(currentChannel.id);
            }
            updatePipParams();
            return;
        }
        saveProgress();
        StreamInfo current = currentStream;
        boolean wasLive = current != null && current.isLive;
        playbackGeneration++;
        mainHandler.removeCallbacks(autoNextRunnable);
        autoNextScheduled = false;
        setSleepTimer(0, false);
        getWindow().clearFlags(128);
        resetScreenBrightness();
        VideoPlayerView player = this.videoPlayer;
        if (player != null) {
            player.stop();
        }
        currentStream = null;
        lastPlaybackState = null;
        currentChannel = null;
        previousChannel = null;
        currentSeries = null;
        currentSeason = null;
        currentEpisode = null;
        playerView.detachPlayerView(this.videoPlayer);
        playerView.setSubtitles(Collections.emptyList(), null);
        playerView.hideError();
        ChannelGuideView guide = liveView;
        if (guide != null) {
            guide.clearPreview();
            liveView.updateChannelInfo(null, false, false, "");
        }
        if ("live".equals(fallbackScreen)) {
            showScreen("live");
        } else if ("catalog".equals(fallbackScreen)) {
            showScreen("catalog");
            // Returning to the catalog after on-demand playback repeats the catalog search.
            if (!wasLive) {
                SearchLayout catalog = catalogView;
                if (catalog != null) {
                    catalog.submitSearch();
                }
            }
        } else {
            onAccountLoaded(contentManager.session);
        }
        updatePipParams();
    }

    /**
     * Handles Back one layer at a time. In the player, it clears typed digits, closes the channel
     * list, next-episode panel or settings, or hides the HUD during playback. An on-demand video
     * needs a second press within 2.5 s unless the error panel is up, and then the player closes.
     * The live screen lets the guide handle Back first, then stops and goes home. The catalog
     * clears its search, then handles the group list, then goes home. Home and login need a second
     * press; other screens finish at once.
     */
    public final void handleBack() {
        boolean inPlayer = "player".equals(screenMode);
        if (inPlayer) {
            PlayerOverlayView overlay = playerView;
            if (overlay != null) {
                if (overlay.digitBuffer.length() > 0) {
                    overlay.clearChannelInput();
                    return;
                }
                View menuPanel = overlay.channelPanel;
                if (menuPanel != null && menuPanel.getVisibility() == View.VISIBLE) {
                    overlay.setChannelListVisible(false);
                    return;
                }
                if (overlay.isNextEpisodePanelVisible()) {
                    overlay.hideNextEpisodePanel();
                    return;
                }
                if (overlay.inSettingsPanel) {
                    overlay.setSettingsPanelVisible(false);
                    return;
                }
                if (overlay.hudVisible && overlay.errorPanel.getVisibility() != View.VISIBLE) {
                    PlaybackState state = overlay.playback;
                    if (state != null && state.playing) {
                        overlay.setHudVisible(false);
                        return;
                    }
                }
            }
            StreamInfo stream = currentStream;
            if (stream != null && !stream.isLive) {
                PlayerOverlayView current = playerView;
                View sidePanel;
                if (current == null || (sidePanel = current.errorPanel) == null || sidePanel.getVisibility() != View.VISIBLE) {
                    // Require a second press to leave a video
                    long now = System.currentTimeMillis();
                    long lastPress = this.lastPlayerBackMillis;
                    // Example: presses at t and t+3000 ms both show the hint, because 3000 > 2500;
                    // presses at t and t+1200 ms close the video.
                    if (lastPress == 0L || now - lastPress > 2500L) {
                        this.lastPlayerBackMillis = now;
                        Toast.makeText(this, "Pressione Voltar novamente para sair do v\u00eddeo.", 0).show();
                        return;
                    }
                    this.lastPlayerBackMillis = 0L;
                }
            }
            StreamInfo playing = currentStream;
            // A live stream closes without force so it can return to the guide preview; other
            // streams close with force.
            closePlayer(playing != null && playing.isLive ? false : true);
            return;
        }
        if ("live".equals(screenMode)) {
            ChannelGuideView guide = liveView;
            if (guide != null && guide.handleBack()) {
                return;
            }
            stopPlayback();
            onAccountLoaded(contentManager.session);
            return;
        }
        if ("catalog".equals(screenMode)) {
            SearchLayout catalog = catalogView;
            if (catalog != null) {
                EditText searchInput = catalog.searchInput;
                // Clearing a non-empty search reruns the unfiltered search instead of leaving the
                // screen.
                if (searchInput != null && searchInput.getText() != null && catalog.searchInput.getText().length() > 0) {
                    catalog.cancelPendingSearch();
                    catalog.dirty = true;
                    catalog.searchInput.setText("");
                    catalog.dirty = false;
                    catalog.pendingSearch = null;
                    catalog.updateFocusLinks();
                    catalog.submitSearch();
                    return;
                }
                View groupPanel = catalog.groupList;
                if (groupPanel != null && groupPanel.getVisibility() == View.VISIBLE) {
                    // On narrow layouts, Back hides the group list and moves focus to the grid.
                    if (!catalog.wideLayout) {
                        catalog.groupList.setVisibility(View.GONE);
                        catalog.updateFocusLinks();
                        View gridView = catalog.gridList;
                        if (gridView != null) {
                            gridView.requestFocus();
                        }
                        return;
                    }
                    // On wide layouts, Back from the group list, empty state, sort button,
                    // category button or search field moves focus to the group list. From anywhere
                    // else, or when that focus request fails, it goes home.
                    View groupList = catalog.groupList;
                    if (groupList == null || !groupList.hasFocus()) {
                        View emptyView = catalog.emptyState;
                        if (emptyView == null || !emptyView.hasFocus()) {
                            View sortButton = catalog.sortButton;
                            if (sortButton == null || !sortButton.hasFocus()) {
                                View filterButton = catalog.categoryButton;
                                if (filterButton == null || !filterButton.hasFocus()) {
                                    View input = catalog.searchInput;
                                    if (input == null || !input.hasFocus()) {
                                        onAccountLoaded(contentManager.session);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    if (catalog.groupList.requestFocus()) {
                        return;
                    }
                }
            }
            onAccountLoaded(contentManager.session);
            return;
        }
        if (!"home".equals(screenMode) && !"login".equals(screenMode)) {
            finish();
            return;
        }
        long now = System.currentTimeMillis();
        long lastPress = this.lastBackPressMillis;
        // The same 2.5 s window as the video screen applies: a second press within it finishes;
        // otherwise the hint is shown and the time stored.
        if (lastPress != 0L && now - lastPress <= 2500L) {
            this.lastBackPressMillis = 0L;
            finish();
            return;
        }
        this.lastBackPressMillis = now;
        Toast.makeText(this, "Pressione Voltar novamente para sair.", 0).show();
    }

    /**
     * Opens a catalog item after clearing its locked flag. Live items open the guide filtered by
     * the item's name; all other items show the details dialog.
     */
    public final void openItem(CatalogItem item) {
        item.locked = false;
        if ("live".equals(item.kind)) {
            openLive(item.name);
            return;
        }
        menus.showTitleDetails(item, new MainActivityEventListener(this, 12));
    }

    /**
     * Plays a live channel in the guide preview. A locked channel asks for the PIN first. Choosing
     * the channel that is already live sends it to the full player instead. Otherwise, the channel
     * becomes current, the stream opens in the preview without the HUD, and its EPG is requested.
     */
    public final void previewChannel(CatalogItem channel) {
        if (channel == null) {
            return;
        }
        if (channel.locked) {
            requestParentalPin(new ChannelSwitchRunnable(this, channel, 0));
            return;
        }
        CatalogItem current = currentChannel;
        if (current != null && channel.id.equals(current.id)) {
            StreamInfo stream = currentStream;
            if (stream != null && stream.isLive) {
                returnToPlayer(true);
                return;
            }
        }
        try {
            StreamInfo stream = contentManager.resolveLiveStream(channel, null);
            CatalogItem active = currentChannel;
            if (active != null && !active.id.equals(channel.id)) {
                CatalogItem previous = currentChannel;
                if (!previous.locked && !previous.hidden && !previous.adult && !previous.flagged) {
                    previousChannel = previous;
                }
            }
            currentChannel = channel;
            currentSeries = null;
            currentSeason = null;
            currentEpisode = null;
            currentStream = stream;
            contentManager.ensureLiveEntry(channel);
            playerView.detachPlayerView(videoPlayer);
            liveView.showPreviewView(videoPlayer);
            playerView.setSubtitles(Collections.emptyList(), null);
            liveView.updateChannelInfo(channel, contentManager.isFavorite(channel), false, "loading");
            nextProgramEndMillis = 0L;
            openStream(stream, 0L, false);
            ContentRepository manager = contentManager;
            ListResultCallback callback = new ListResultCallback(this, channel, 0);
            ContentTask task = new ContentTask(manager, channel, 2);
            manager.client.submitTask(task, callback);
        } catch (LoadException e) {
            if ("PARENTAL_PIN_REQUIRED".equals(e.reason)) {
                requestParentalPin(new ChannelSwitchRunnable(this, channel, 1));
            } else {
                Toast.makeText(this, e.getMessage(), 1).show();
            }
        }
    }

    /**
     * PIP is allowed only when not sandboxed, with a stream loaded, a last snapshot that says
     * playing, and no connected cast session.
     */
    public final boolean canEnterPip() {
        if (!sandboxed && currentStream != null) {
            PlaybackState state = lastPlaybackState;
            if (state != null && state.playing) {
                CastSession2 cast = this.castSession;
                if (cast == null || !cast.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the current stream to the cast session. An on-demand stream resumes from the last
     * snapshot position, and a live one starts at 0; low latency stays off for casting.
     */
    public final void castCurrentStream() {
        if (castSession != null) {
            StreamInfo stream = currentStream;
            if (stream != null && !stream.url.isEmpty() && !sandboxed) {
                PlayerSettings prefs = contentManager.store.getPlayerSettings();
                PlaybackState state = lastPlaybackState;
                long positionMs;
                if (state != null && !currentStream.isLive) {
                    positionMs = state.positionMs;
                } else {
                    positionMs = 0L;
                }
                String url = currentStream.url;
                HashMap headers = new HashMap<>();
                headers.put("User-Agent", appConfig.userAgent);
                boolean live = currentStream.isLive;
                HeroSlide spec = new HeroSlide(url, headers, live, false, positionMs, false);
                castSession.startCast(spec, currentStream.title, positionMs);
            }
        }
    }

    /**
     * Starts a catalog load tagged with a fresh request id; the callback receives the id and the
     * type.
     */
    public final void searchCatalog(String type, String group, String query, String sort, boolean force) {
        int requestId = ++catalogRequestId;
        ContentRepository manager = contentManager;
        CatalogLoadCallback callback = new CatalogLoadCallback(this, requestId, type, 9);
        SectionLoadTask task = new SectionLoadTask(manager, force, type, query, sort, group);
        manager.client.submitTask(task, callback);
    }

    /**
     * Loads the home highlights in the background when prefs.showSubtitles is set and the session
     * is absent or has tmdbAvailable. Otherwise the highlight strip is emptied.
     */
    public final void refreshLoginState() {
        PlayerSettings prefs = contentManager.store.getPlayerSettings();
        if (prefs.showSubtitles) {
            ContentRepository manager = contentManager;
            MediaInfo2 session = manager.session;
            if (session == null || session.tmdbAvailable) {
                MainActivityEventListener callback = new MainActivityEventListener(this, 9);
                TaskCallable task = new TaskCallable(2, manager);
                manager.client.submitTask(task, callback);
                return;
            }
        }
        homeView.setHighlights(Collections.emptyList(), false, prefs.showTimeline);
    }

    /**
     * Builds the home continue-watching row from the active profile's saved progress. Entries are
     * sorted and kept only when they are a movie or episode, started past 2 s, not nearly
     * complete, the first for their series, available, not excluded by key and not restricted. At
     * most 12 candidates are gathered, restricted ones are moved last, and the first 4 are shown.
     * A background task with callback 10 runs afterwards.
     */
    public final void refreshContinueWatching() {
        HomeLayout home = homeView;
        if (home == null) {
            return;
        }
        ContentRepository manager = contentManager;
        List items;
        if (manager.session != null) {
            String profileKey = manager.getCacheKey();
            AppPrefs store = manager.store;
            LinkedHashMap history = store.snapshotPlayProgress(profileKey);
            ArrayList entries = new ArrayList<>(history.values());
            Collections.sort(entries, new EpisodeOrderComparator(8));
            PlayerSettings prefs = store.getPlayerSettings();
            boolean unlocked = store.isParentalUnlocked();
            ArrayList candidates = new ArrayList<>();
            Set seenSeries = new LinkedHashSet<>();
            for (WatchEntry entry : (ArrayList<WatchEntry>) entries) {
                if (!"movie".equals(entry.kind) && !"episode".equals(entry.kind)) {
                    continue;
                }
                // Because the entries are sorted first, the first episode of each series seen in
                // that order wins; LinkedHashSet.add returns false for the later ones.
                double position = entry.positionSeconds;
                // Skip barely started or finished items, and older episodes of the same series
                if (position <= 2.0 || ContentRepository.isNearlyComplete(position, entry.durationSeconds)
                        || "episode".equals(entry.kind) && !entry.parentId.isEmpty() && !seenSeries.add(entry.parentId)) {
                    continue;
                }
                String section;
                if ("episode".equals(entry.kind)) {
                    section = "series";
                } else {
                    section = entry.kind;
                }
                // An uncached section is skipped only while the keepScreenOn preference is set and
                // the parental lock is closed.
                if (!manager.hasCachedCatalog(section) && prefs.keepScreenOn && !unlocked) {
                    continue;
                }
                CatalogItem item = manager.resolveWatchItem(entry);
                String key = ContentUtils.buildKey(item.providerId, section, item.categoryId);
                if (prefs.favoriteIds.contains(key)) {
                    continue;
                }
                ContentUtils.updateVisibility(item, prefs, unlocked);
                if (entry.restricted || ContentRepository.isRestricted(item, prefs)) {
                    continue;
                }
                item.resumePosition = entry.positionSeconds;
                item.resumeDuration = entry.durationSeconds;
                candidates.add(item);
                if (candidates.size() >= 12) {
                    break;
                }
            }
            ContentRepository.reorderRestrictedLast(candidates, prefs);
            // Example: 7 candidates show the first 4; 3 candidates show all 3.
            items = candidates.size() > 4 ? new ArrayList<>(candidates.subList(0, 4)) : candidates;
        } else {
            items = Collections.emptyList();
        }
        home.setContinueItems(items);
        ContentRepository current = contentManager;
        MainActivityEventListener callback = new MainActivityEventListener(this, 10);
        TaskCallable task = new TaskCallable(0, current);
        current.client.submitTask(task, callback);
    }

    /**
     * Starts a live-list load tagged with a fresh request id; the callback receives silent and the
     * filter values.
     */
    public final void loadLiveChannels(String group, String search, String sort, boolean force, boolean silent) {
        int requestId = ++liveRequestId;
        ContentRepository manager = contentManager;
        LiveLoadCallback callback = new LiveLoadCallback(this, requestId, group, search, sort, silent);
        SectionLoadTask task = new SectionLoadTask(manager, force, "live", search, sort, group);
        manager.client.submitTask(task, callback);
    }

    /**
     * Wraps ConnectivityManager's default-network callback behind a two-method listener and
     * returns it as a plain Object handle. register returns null below API 24, when the activity
     * or listener is null, when there is no connectivity manager, or on any exception.
     */
    public static final class NetworkCallbacks {
        public static Object register(Activity activity, Listener listener) {
            if (Build.VERSION.SDK_INT >= 24 && activity != null && listener != null) {
                try {
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) activity.getSystemService("connectivity");
                    if (connectivityManager == null) {
                        return null;
                    }
                    ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            listener.onAvailable();
                        }

                        @Override
                        public void onLost(Network network) {
                            listener.onLost();
                        }
                    };
                    connectivityManager.registerDefaultNetworkCallback(callback);
                    return callback;
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

        /**
         * Ignores any handle that is not a network callback, null included, and swallows errors
         * from unregistering.
         */
        public static void unregister(Activity activity, Object callback) {
            if (Build.VERSION.SDK_INT >= 24 && activity != null
                    && callback instanceof ConnectivityManager.NetworkCallback) {
                try {
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) activity.getSystemService("connectivity");
                    if (connectivityManager != null) {
                        connectivityManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) callback);
                    }
                } catch (Exception e) {
                }
            }
        }

        private NetworkCallbacks() {}

        public interface Listener {
            void onAvailable();

            void onLost();
        }
    }

    /**
     * Builds PictureInPictureParams with the given aspect (16:9 for null) and, on API 31 and
     * later, the auto-enter flag. enter starts PIP; update only stores the parameters on the
     * activity.
     */
    public static final class PipHelper {
        public static void enter(Activity activity, boolean autoEnter, Rational rational) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < 26) {
                return;
            }
            Rational aspectRatio = rational == null ? new Rational(16, 9) : rational;
            PictureInPictureParams.Builder builder = PlatformCompat.newPipParamsBuilder().setAspectRatio(aspectRatio);
            if (sdk >= 31) {
                PipAutoEnter.apply(builder, autoEnter);
            }
            PipCompat.enter(activity, builder.build());
        }

        public static boolean isActive(Activity activity) {
            return Build.VERSION.SDK_INT >= 26 && activity.isInPictureInPictureMode();
        }

        public static void update(Activity activity, boolean autoEnter, Rational rational) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < 26) {
                return;
            }
            Rational aspectRatio = rational == null ? new Rational(16, 9) : rational;
            PictureInPictureParams.Builder builder = PlatformCompat.newPipParamsBuilder().setAspectRatio(aspectRatio);
            if (sdk >= 31) {
                PipAutoEnter.apply(builder, autoEnter);
            }
            activity.setPictureInPictureParams(builder.build());
        }

        private PipHelper() {}
    }

    /**
     * Applies the cutout setting from CutoutCompat to the window attributes on API 28 and later.
     */
    public static final class CutoutHelper {
        public static void apply(Activity activity) {
            if (Build.VERSION.SDK_INT < 28) {
                return;
            }
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            CutoutCompat.apply(attributes);
            activity.getWindow().setAttributes(attributes);
        }

        private CutoutHelper() {}
    }

    /**
     * Hides or shows the status and navigation bars together on API 30 and later. A missing window
     * or controller makes the call a no-op, and InsetsCompat configures the controller before
     * hiding.
     */
    public static final class SystemBars {
        public static void setHidden(Activity activity, boolean hidden) {
            if (Build.VERSION.SDK_INT < 30) {
                return;
            }
            Window window = activity.getWindow();
            if (window == null) {
                return;
            }
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController == null) {
                return;
            }
            int types = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
            if (hidden) {
                InsetsCompat.configure(insetsController);
                insetsController.hide(types);
            } else {
                insetsController.show(types);
            }
        }

        private SystemBars() {}
    }

    public static final class PipAutoEnter {
        public static void apply(PictureInPictureParams.Builder builder, boolean enabled) {
            if (Build.VERSION.SDK_INT >= 31) {
                PipParamsCompat.apply(builder, enabled);
            }
        }

        private PipAutoEnter() {}
    }

    /**
     * Registers an OnBackInvokedCallback that runs the given action on API 33 and later.
     * unregister ignores any object that is not such a callback.
     */
    public static final class BackCallbacks {
        public static Object register(Activity activity, Runnable action) {
            if (Build.VERSION.SDK_INT < 33) {
                return null;
            }
            OnBackInvokedCallback callback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    action.run();
                }
            };
            BackCompat.register(activity.getOnBackInvokedDispatcher(), callback);
            return callback;
        }

        public static void unregister(Activity activity, Object callback) {
            if (Build.VERSION.SDK_INT >= 33 && callback instanceof OnBackInvokedCallback) {
                activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
            }
        }

        private BackCallbacks() {}
    }
}
