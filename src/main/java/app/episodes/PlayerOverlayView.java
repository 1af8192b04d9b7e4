/*
 * Builds and drives the full-screen player overlay: a black FrameLayout that stacks the video
 * container, a dimming layer, a cue label, toast and channel banners, loading and error cards, a
 * next-episode card, the auto-hiding control HUD, a live channel list and a video-adjustment
 * panel. Button presses go to the host MainActivityEventListener and its activity, while the
 * activity pushes state back through bind, setEpg, setSubtitles, setCastState, showError and the
 * transform setters. dispatchKeyEvent routes keys according to which panel is open. Several panels
 * share controlsRoot's descendant focusability, so each close path restores it only when no other
 * panel still owns focus. Delayed work runs as DeferredPlayerAction tasks on one main-thread
 * Handler, and each delayed post first removes the pending copy, so repeated input restarts the
 * timer.
 */
package app.episodes;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.iptv.AppPrefs;
import app.iptv.CatalogItem;
import app.iptv.OverlayStyle;
import app.iptv.PlayerSettings;
import app.iptv.StreamInfo;
import app.iptv.TimeRange;
import app.iptv.UiTask;
import app.iptv.WatchProgress;
import app.media2.HeroSlide;
import app.media2.PlaybackState;
import app.media2.VideoPlayerView;
import app.proxy.CallbackRunner;
import app.ui.UiUtils;

import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * Child order sets the stacking: views added later in the constructor draw above earlier ones, so
 * the error, channel and settings panels sit over the HUD, which sits over the video. Most fields
 * are public, and the listener and task objects built here each receive this instance.
 */
public final class PlayerOverlayView extends FrameLayout {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Error text held while in picture-in-picture: showError stores it here instead of showing the
     * card, and setInPipMode(false) shows it and clears it. bind and hideError drop it.
     */
    public String pendingErrorMessage;
    public StreamInfo stream;
    /**
     * Latest playback snapshot. bind resets it to null, so each reader checks for null before use.
     */
    public PlaybackState playback;
    /**
     * True while a cast session is active; it keeps the loading panel and the preview button
     * hidden in bind.
     */
    public boolean casting;
    public boolean overlayFlag;
    public boolean inChannelList;
    public boolean inSettingsPanel;
    public boolean inPip;
    /**
     * Whether an earlier or a later episode exists; bind sets both, and the episode keys step only
     * when the matching flag is true.
     */
    public boolean canPrevChannel;
    public boolean canNextChannel;
    /**
     * Set by setHasPreviousChannel and read by bind; the previous-channel button shows only on
     * live streams while it is true.
     */
    public boolean hasPreviousChannel;
    /**
     * Program chosen by setEpg; updateProgramProgress uses its positionMs as the start time and
     * its durationMs as the end time.
     */
    public WatchProgress currentProgram;
    public float touchStartX;
    public float touchStartY;
    public int lastTouchAction;
    public int touchStartValue;
    public long touchStartTime;
    public boolean gestureActive;
    /**
     * Last values drawn into the play, favorite and football buttons and the aspect label. A null
     * value forces refreshButtons to redraw, which is why bind clears all four.
     */
    public Boolean cachedPlaying;
    public Boolean cachedFavorite;
    public Boolean cachedFootball;
    public String cachedAspect;
    /**
     * Sum of the seek steps in the current run. Zero means no run is active, so the next seekBy
     * reads a fresh base position.
     */
    public long seekAccumMs;
    /**
     * Playback position captured when a seek run starts; the target shown is this base plus
     * seekAccumMs.
     */
    public long seekBaseMs;
    /**
     * Net channel steps from stepChannel, shown in the banner as 'Canal +2' or 'Canal -1'. bind
     * and detachPlayerView reset it to zero.
     */
    public int channelDelta;
    /**
     * Main-looper handler for every delayed task here; onDetachedFromWindow clears all its
     * callbacks at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TrackListAdapter channelAdapter = new TrackListAdapter(this);
    /**
     * Aspect buttons of the settings panel, in ASPECT_OPTIONS order, so index i in one list
     * matches index i in the other.
     */
    public final ArrayList topButtons = new ArrayList();
    /**
     * The ten adjustment buttons of the settings panel's second row, in display order: width,
     * height, zoom, position and brightness pairs.
     */
    public final ArrayList sideButtons = new ArrayList();
    /**
     * Each entry pairs the aspect key stored in aspectMode with its button label; refreshButtons
     * maps the same keys back to the same labels.
     */
    public final String[][] ASPECT_OPTIONS = {new String[]{"contain", "Original"}, new String[]{"fill", "Tela Inteira"}, new String[]{"cover", "Zoom"}, new String[]{"16:9", "16:9"}, new String[]{"4:3", "4:3"}, new String[]{"21:9", "21:9"}};
    /**
     * Cue list of TimeRange objects, replaced by setSubtitles and searched by updateSubtitle. The
     * binary search there needs the cues in ascending, non-overlapping order.
     */
    public List epgEntries = Collections.emptyList();
    /**
     * Cue styling: updateSubtitle reads opacity as a timing shift in seconds, alpha as the text
     * size, and the text and background colors.
     */
    public OverlayStyle epgStyle = new OverlayStyle();
    /**
     * Channels for the live stream. It is never null, because bind swaps a null argument for an
     * empty list.
     */
    public List channels = Collections.emptyList();
    /**
     * Whether the HUD should be showing. With it false and no panel open, dispatchKeyEvent treats
     * the navigation keys as quick controls.
     */
    public boolean hudVisible = true;
    /**
     * Last percent drawn in the program bar; -1 forces the next update to redraw.
     */
    public int programProgress = -1;
    /**
     * Program start and end clock times use the device's default locale.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public float defaultBias = 0.5f;
    public long lastShownMs = -1;
    /**
     * Active aspect key from ASPECT_OPTIONS; every setter turns a null input into 'contain'.
     */
    public String aspectMode = "contain";
    /**
     * Horizontal and vertical video scale; applyVideoTransform snaps both to multiples of 0.05.
     */
    public float zoomX = 1.0f;
    public float zoomY = 1.0f;
    /**
     * Vertical video offset in dp, kept within -80..80 by both transform setters.
     */
    public int offsetDp = 0;
    /**
     * Brightness percent. Below 100 the dim overlay shows, with alpha (100 - brightness) / 100.
     */
    public int brightness = 100;
    public long pendingSeekMs = -1;
    /**
     * Key code whose key-down was consumed here. Its key-up is swallowed once, and this field then
     * resets to 0.
     */
    public int lastKeyCode = 0;
    /**
     * Index of the last cue found by updateSubtitle, or -1 when there is none; bind and
     * setSubtitles reset it.
     */
    public int epgIndex = -1;
    /**
     * Digits typed toward a channel number, capped at four characters.
     */
    public final StringBuilder digitBuffer = new StringBuilder();
    /**
     * Reposted 1400 ms after each digit or backspace; commitChannelInput and clearChannelInput
     * remove it.
     */
    public final DeferredPlayerAction commitTask = new DeferredPlayerAction(this, 0);
    /**
     * Hide timer for the number banner. showBanner posts it for 1200 ms, and digit entry cancels
     * it.
     */
    public final DeferredPlayerAction channelHideTask = new DeferredPlayerAction(this, 1);
    /**
     * Hide timer for the toast, reposted 800 ms after each toast or seek step.
     */
    public final DeferredPlayerAction infoHideTask = new DeferredPlayerAction(this, 2);
    /**
     * Posted 250 ms after each stepChannel call and restarted by every further step.
     */
    public final DeferredPlayerAction deltaHideTask = new DeferredPlayerAction(this, 3);
    /**
     * Posted 220 ms after each seekBy call, so a burst of seek keys leaves only one task pending.
     */
    public final DeferredPlayerAction seekHideTask = new DeferredPlayerAction(this, 7);
    /**
     * Removed together with the other timers by bind and detachPlayerView.
     */
    public final DeferredPlayerAction dismissTask = new DeferredPlayerAction(this, 10);
    /**
     * Posted 5000 ms after the HUD shows or a key passes through. Hiding the HUD, PiP, showError
     * and opening the channel list cancel it.
     */
    public final DeferredPlayerAction hudHideTask = new DeferredPlayerAction(this, 11);
    /**
     * Receives button actions and gives access to the activity, its content manager and its
     * player.
     */
    public final MainActivityEventListener host;
    public final FrameLayout videoContainer;
    public final View dimOverlay;
    public final TextView centerLabel;
    public final TextView toastLabel;
    public final LinearLayout loadingPanel;
    public final LinearLayout errorPanel;
    public final TextView errorText;
    public final LinearLayout retryButton;
    public final LinearLayout toggleButton;
    public final LinearLayout backButton;
    /**
     * Centered card size: 310 dp wide on narrow screens and 440 dp otherwise. The error panel uses
     * it.
     */
    public final FrameLayout.LayoutParams sideLayoutParams;
    public final TextView numberBanner;
    public final LinearLayout nextEpisodePanel;
    public final TextView nextEpisodeTitle;
    public final TextView nextEpisodeName;
    public final LinearLayout nextNowButton;
    public final LinearLayout cancelButton;
    public final FrameLayout controlsRoot;
    public final LinearLayout topBar;
    public final LinearLayout aspectButton;
    public final TextView liveBadge;
    public final TextView footballBadge;
    public final TextView sleepTimerLabel;
    public final TextView titleText;
    public final TextView subtitleText;
    public final LinearLayout epgProgressRow;
    public final ProgressBar epgProgressBar;
    public final TextView epgTimeText;
    public final LinearLayout previewButton;
    public final LinearLayout castButton;
    public final LinearLayout castPanel;
    public final TextView castStatusText;
    public final LinearLayout playLocalButton;
    public final LinearLayout disconnectButton;
    public final LinearLayout bottomBar;
    public final LinearLayout seekRow;
    public final TextView positionText;
    public final SeekBar seekBar;
    public final TextView durationText;
    public final FlowLayout actionGrid;
    public final LinearLayout prevChannelButton;
    public final LinearLayout rewindButton;
    public final LinearLayout playPauseButton;
    public final LinearLayout forwardButton;
    public final LinearLayout nextChannelButton;
    public final LinearLayout previousButton;
    public final LinearLayout previousEpisodeButton;
    public final LinearLayout nextEpisodeButton;
    public final LinearLayout favoriteButton;
    public final LinearLayout channelsButton;
    public final LinearLayout guideButton;
    public final LinearLayout footballButton;
    public final LinearLayout gamesButton;
    public final LinearLayout subtitlesButton;
    public final LinearLayout aspectModeButton;
    public final LinearLayout pipButton;
    public final LinearLayout audioButton;
    public final FrameLayout channelPanel;
    public final LinearLayout closeChannelsButton;
    public final RecyclerView channelList;
    public final FrameLayout.LayoutParams channelPanelParams;
    public final LinearLayout settingsPanel;
    public final TextView settingsInfoText;
    public final LinearLayout resetButton;
    public final LinearLayout closeSettingsButton;
    public final FlowLayout settingsRow1;
    public final FlowLayout settingsRow2;

    /**
     * Builds the whole view tree once; after this only visibility, text and focus links change,
     * and only attachPlayerView adds a child. Every view that takes part in an explicit focus link
     * gets a generated id, because the links refer to views by id.
     */
    public PlayerOverlayView(final MainActivity activity, final MainActivityEventListener host) {
        super(activity);
        this.host = host;
        setBackgroundColor(-16777216);
        setFocusable(true);
        // isNarrowScreen chooses the smaller widths, margins and text sizes used throughout the
        // layout.
        boolean isNarrowScreen = UiUtils.isNarrowScreen(activity);
        this.videoContainer = new FrameLayout(activity);
        this.videoContainer.setBackgroundColor(-16777216);
        this.videoContainer.setClickable(true);
        // On a TV the video area reacts only to clicks. On touch devices a gesture detector and a
        // touch listener take over, given a 24 dp distance and the system touch slop.
        if (UiUtils.isTelevision(activity)) {
            this.videoContainer.setOnClickListener(new PlayerClickListener(this, 16));
        } else {
            int scaledTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
            int dpToPx = UiUtils.dpToPx(activity, 24.0f);
            GestureDetector gestureDetector = new GestureDetector(activity, new PlayerGestureListener(this, host));
            this.videoContainer.setOnTouchListener(new PlayerTouchListener(this, gestureDetector, dpToPx, scaledTouchSlop, host));
        }
        // Added first, so the video sits beneath every other layer.
        addView(this.videoContainer, new FrameLayout.LayoutParams(-1, -1));
        // Dim layer over the video. It starts transparent and gone, and takes no clicks or focus;
        // setPlayerBrightness sets its alpha.
        this.dimOverlay = new View(activity);
        this.dimOverlay.setBackgroundColor(-16777216);
        this.dimOverlay.setClickable(false);
        this.dimOverlay.setFocusable(false);
        this.dimOverlay.setImportantForAccessibility(2);
        this.dimOverlay.setAlpha(0.0f);
        this.dimOverlay.setVisibility(View.GONE);
        addView(this.dimOverlay, new FrameLayout.LayoutParams(-1, -1));
        // Non-interactive wrapper for centerLabel, the bottom-centered line that updateSubtitle
        // fills with cue text.
        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setClickable(false);
        frameLayout.setFocusable(false);
        this.centerLabel = new TextView(activity);
        this.centerLabel.setGravity(17);
        this.centerLabel.setTextColor(-1);
        this.centerLabel.setShadowLayer(4.0f, 1.0f, 2.0f, -16777216);
        this.centerLabel.setVisibility(View.GONE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2, 81);
        layoutParams.leftMargin = UiUtils.dpToPx(activity, 24.0f);
        layoutParams.rightMargin = UiUtils.dpToPx(activity, 24.0f);
        layoutParams.bottomMargin = UiUtils.dpToPx(activity, 48.0f);
        frameLayout.addView(this.centerLabel, layoutParams);
        addView(frameLayout, new FrameLayout.LayoutParams(-1, -1));
        // Toast used by showToast and seekBy. It cannot take focus, so showing it never moves
        // D-pad focus.
        this.toastLabel = UiUtils.createTextView(activity, "", 18.0f, -1, true);
        this.toastLabel.setBackground(UiUtils.createCardBackground(activity, 18.0f));
        this.toastLabel.setPadding(UiUtils.dpToPx(activity, 18.0f), UiUtils.dpToPx(activity, 10.0f), UiUtils.dpToPx(activity, 18.0f), UiUtils.dpToPx(activity, 10.0f));
        this.toastLabel.setClickable(false);
        this.toastLabel.setFocusable(false);
        this.toastLabel.setFocusableInTouchMode(false);
        this.toastLabel.setVisibility(View.GONE);
        addView(this.toastLabel, new FrameLayout.LayoutParams(-2, -2, 17));
        // Loading card with a spinner and the 'Conectando stream...' line. bind shows it unless
        // casting or in PiP; showError and setCastState hide it.
        this.loadingPanel = new LinearLayout(activity);
        this.loadingPanel.setOrientation(LinearLayout.VERTICAL);
        this.loadingPanel.setGravity(17);
        this.loadingPanel.setBackground(UiUtils.createCardBackground(activity, 18.0f));
        int dpToPx2 = UiUtils.dpToPx(activity, 22.0f);
        this.loadingPanel.setPadding(dpToPx2, dpToPx2, dpToPx2, dpToPx2);
        this.loadingPanel.setVisibility(View.GONE);
        ProgressBar progressBar = new ProgressBar(activity);
        // The spinner uses the same color value as the seek bar and the program bar.
        progressBar.getIndeterminateDrawable().setColorFilter(-51624, PorterDuff.Mode.SRC_IN);
        this.loadingPanel.addView(progressBar);
        TextView createTextView = UiUtils.createTextView(activity, "Conectando stream...", 13.0f, -3418655, true);
        createTextView.setPadding(0, UiUtils.dpToPx(activity, 10.0f), 0, 0);
        this.loadingPanel.addView(createTextView);
        addView(this.loadingPanel, new FrameLayout.LayoutParams(-2, -2, 17));
        // Error card: a fixed heading, the message in errorText and three actions. It starts
        // hidden, and showError fills it in.
        this.errorPanel = new LinearLayout(activity);
        this.errorPanel.setOrientation(LinearLayout.VERTICAL);
        this.errorPanel.setGravity(1);
        this.errorPanel.setBackground(UiUtils.createCardBackground(activity, 20.0f));
        int dpToPx3 = UiUtils.dpToPx(activity, 22.0f);
        this.errorPanel.setPadding(dpToPx3, dpToPx3, dpToPx3, dpToPx3);
        this.errorPanel.setVisibility(View.GONE);
        this.errorPanel.addView(UiUtils.createTextView(activity, "Falha na reprodução", 16.0f, -460036, true));
        this.errorText = UiUtils.createTextView(activity, "", 13.0f, -3418655, false);
        this.errorText.setGravity(17);
        this.errorText.setPadding(0, UiUtils.dpToPx(activity, 8.0f), 0, UiUtils.dpToPx(activity, 14.0f));
        this.errorPanel.addView(this.errorText);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(17);
        // Each PlayerActionListener gets a distinct action number and the host.
        this.retryButton = UiUtils.createLabeledButton(activity, 9, "Tentar novamente", true);
        this.retryButton.setId(View.generateViewId());
        this.retryButton.setOnClickListener(new PlayerActionListener(0, host));
        linearLayout.addView(this.retryButton);
        this.toggleButton = UiUtils.createLabeledButton(activity, 23, "Alternar HLS/TS", false);
        this.toggleButton.setId(View.generateViewId());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams2.leftMargin = UiUtils.dpToPx(activity, 10.0f);
        this.toggleButton.setLayoutParams(layoutParams2);
        this.toggleButton.setOnClickListener(new PlayerActionListener(1, host));
        linearLayout.addView(this.toggleButton);
        this.backButton = UiUtils.createLabeledButton(activity, 15, "Voltar", false);
        this.backButton.setId(View.generateViewId());
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams3.leftMargin = UiUtils.dpToPx(activity, 10.0f);
        this.backButton.setLayoutParams(layoutParams3);
        this.backButton.setOnClickListener(new PlayerActionListener(2, host));
        linearLayout.addView(this.backButton);
        this.errorPanel.addView(linearLayout);
        // Up and down loop on each error button, so focus cannot leave the card; left and right
        // walk retry, toggle, back. showError relinks retry and back when the toggle is hidden.
        this.retryButton.setNextFocusUpId(this.retryButton.getId());
        this.retryButton.setNextFocusDownId(this.retryButton.getId());
        this.retryButton.setNextFocusLeftId(this.retryButton.getId());
        this.retryButton.setNextFocusRightId(this.toggleButton.getId());
        this.toggleButton.setNextFocusUpId(this.toggleButton.getId());
        this.toggleButton.setNextFocusDownId(this.toggleButton.getId());
        this.toggleButton.setNextFocusLeftId(this.retryButton.getId());
        this.toggleButton.setNextFocusRightId(this.backButton.getId());
        this.backButton.setNextFocusUpId(this.backButton.getId());
        this.backButton.setNextFocusDownId(this.backButton.getId());
        this.backButton.setNextFocusRightId(this.backButton.getId());
        this.sideLayoutParams = new FrameLayout.LayoutParams(UiUtils.dpToPx(activity, isNarrowScreen ? 310 : 440), -2, 17);
        // Top-right banner for typed channel digits, channel steps and program titles.
        this.numberBanner = UiUtils.createTextView(activity, "", 24.0f, -1, true);
        this.numberBanner.setBackground(UiUtils.createStateBackground(activity, -333962696, -267710176, -51624, 14.0f, false));
        this.numberBanner.setPadding(UiUtils.dpToPx(activity, 20.0f), UiUtils.dpToPx(activity, 10.0f), UiUtils.dpToPx(activity, 20.0f), UiUtils.dpToPx(activity, 10.0f));
        this.numberBanner.setFocusable(false);
        this.numberBanner.setClickable(false);
        this.numberBanner.setVisibility(View.GONE);
        FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(-2, -2, 8388661);
        layoutParams5.topMargin = UiUtils.dpToPx(activity, isNarrowScreen ? 48 : 68);
        layoutParams5.rightMargin = UiUtils.dpToPx(activity, isNarrowScreen ? 16 : 28);
        addView(this.numberBanner, layoutParams5);
        // Bottom-right card; showNextEpisode fills its heading, title and button labels.
        this.nextEpisodePanel = new LinearLayout(activity);
        this.nextEpisodePanel.setOrientation(LinearLayout.VERTICAL);
        this.nextEpisodePanel.setBackground(UiUtils.createCardBackground(activity, 16.0f));
        int dpToPx4 = UiUtils.dpToPx(activity, 14.0f);
        this.nextEpisodePanel.setPadding(dpToPx4, dpToPx4, dpToPx4, dpToPx4);
        this.nextEpisodePanel.setVisibility(View.GONE);
        // Initial heading; showNextEpisode rewrites it with the real countdown.
        this.nextEpisodeTitle = UiUtils.createTextView(activity, "PRÓXIMO EPISÓDIO EM 10s", 11.5f, -33644, true);
        this.nextEpisodePanel.addView(this.nextEpisodeTitle);
        this.nextEpisodeName = UiUtils.createTextView(activity, "", 14.0f, -460036, true);
        this.nextEpisodeName.setMaxLines(2);
        this.nextEpisodeName.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams6.topMargin = UiUtils.dpToPx(activity, 4.0f);
        layoutParams6.bottomMargin = UiUtils.dpToPx(activity, 10.0f);
        this.nextEpisodePanel.addView(this.nextEpisodeName, layoutParams6);
        LinearLayout linearLayout2 = new LinearLayout(activity);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        this.nextNowButton = UiUtils.createLabeledButton(activity, 13, "Próximo agora", true);
        this.nextNowButton.setId(View.generateViewId());
        this.nextNowButton.setOnClickListener(new PlayerActionListener(3, host));
        linearLayout2.addView(this.nextNowButton);
        this.cancelButton = UiUtils.createLabeledButton(activity, 0, "Cancelar", false);
        this.cancelButton.setId(View.generateViewId());
        LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams7.leftMargin = UiUtils.dpToPx(activity, 8.0f);
        this.cancelButton.setLayoutParams(layoutParams7);
        this.cancelButton.setOnClickListener(new PlayerActionListener(4, host));
        linearLayout2.addView(this.cancelButton);
        // Focus is boxed inside the card: only left and right move between its two buttons.
        this.nextNowButton.setNextFocusUpId(this.nextNowButton.getId());
        this.nextNowButton.setNextFocusDownId(this.nextNowButton.getId());
        this.nextNowButton.setNextFocusLeftId(this.nextNowButton.getId());
        this.nextNowButton.setNextFocusRightId(this.cancelButton.getId());
        this.cancelButton.setNextFocusUpId(this.cancelButton.getId());
        this.cancelButton.setNextFocusDownId(this.cancelButton.getId());
        this.cancelButton.setNextFocusLeftId(this.nextNowButton.getId());
        this.cancelButton.setNextFocusRightId(this.cancelButton.getId());
        this.nextEpisodePanel.addView(linearLayout2);
        FrameLayout.LayoutParams layoutParams8 = new FrameLayout.LayoutParams(UiUtils.dpToPx(activity, isNarrowScreen ? 290 : 340), -2, 8388693);
        layoutParams8.rightMargin = UiUtils.toTouchTargetPx(activity, isNarrowScreen ? 14 : 24);
        layoutParams8.bottomMargin = UiUtils.toCompactTouchPx(activity, isNarrowScreen ? 74 : 96);
        addView(this.nextEpisodePanel, layoutParams8);
        // Holds the top and bottom bars. setHudVisible fades this one view, and open panels change
        // its descendant focusability to keep focus out of the HUD.
        this.controlsRoot = new FrameLayout(activity);
        this.controlsRoot.setClickable(false);
        addView(this.controlsRoot, new FrameLayout.LayoutParams(-1, -1));
        this.topBar = new LinearLayout(activity);
        this.topBar.setOrientation(LinearLayout.VERTICAL);
        this.topBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-435812078, -1727657710, 395538}));
        // Paddings are kept in locals because the insets listener later receives these same base
        // values.
        int touchTargetPx = UiUtils.toTouchTargetPx(activity, isNarrowScreen ? 12 : 22);
        int compactTouchPx = UiUtils.toCompactTouchPx(activity, isNarrowScreen ? 10 : 16);
        int dpToPx5 = UiUtils.dpToPx(activity, 20.0f);
        this.topBar.setPadding(touchTargetPx, compactTouchPx, touchTargetPx, dpToPx5);
        LinearLayout linearLayout3 = new LinearLayout(activity);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout3.setGravity(16);
        // aspectButton carries the 'Voltar' label (none on narrow screens) and icon 15, and sends
        // action 5. updateFocusOrder uses it as the leftmost top-bar control.
        this.aspectButton = UiUtils.createLabeledButton(activity, 15, isNarrowScreen ? "" : "Voltar", false);
        this.aspectButton.setOnClickListener(new PlayerActionListener(5, host));
        linearLayout3.addView(this.aspectButton);
        LinearLayout linearLayout4 = new LinearLayout(activity);
        linearLayout4.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams layoutParams9 = this.sideLayoutParams;
        LinearLayout.LayoutParams layoutParams10 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams10.leftMargin = UiUtils.dpToPx(activity, 12.0f);
        layoutParams10.rightMargin = UiUtils.dpToPx(activity, 12.0f);
        linearLayout4.setLayoutParams(layoutParams10);
        LinearLayout linearLayout5 = new LinearLayout(activity);
        linearLayout5.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout5.setGravity(16);
        View view = this.aspectButton;
        // bind relabels this badge 'REPLAY' and recolors it for streams whose isDrm flag is set.
        this.liveBadge = UiUtils.createTextView(activity, "AO VIVO", 10.5f, -1, true);
        this.liveBadge.setBackground(UiUtils.createRoundedFill(activity, -2024120, -33644));
        int dpToPx6 = UiUtils.dpToPx(activity, 7.0f);
        int dpToPx7 = UiUtils.dpToPx(activity, 2.0f);
        // viewGroup refers to controlsRoot; the finished top bar is added to it.
        ViewGroup viewGroup = this.controlsRoot;
        this.liveBadge.setPadding(dpToPx6, dpToPx7, UiUtils.dpToPx(activity, 7.0f), UiUtils.dpToPx(activity, 2.0f));
        LinearLayout.LayoutParams layoutParams11 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams11.rightMargin = UiUtils.dpToPx(activity, 8.0f);
        this.liveBadge.setLayoutParams(layoutParams11);
        linearLayout5.addView(this.liveBadge);
        // refreshButtons shows this badge only on live streams while the football setting is on.
        this.footballBadge = UiUtils.createTextView(activity, "FUTEBOL", 10.0f, -1, true);
        this.footballBadge.setBackground(UiUtils.createRoundedFill(activity, -15368131, -11870592));
        this.footballBadge.setPadding(UiUtils.dpToPx(activity, 7.0f), UiUtils.dpToPx(activity, 2.0f), UiUtils.dpToPx(activity, 7.0f), UiUtils.dpToPx(activity, 2.0f));
        LinearLayout.LayoutParams layoutParams12 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams12.rightMargin = UiUtils.dpToPx(activity, 8.0f);
        this.footballBadge.setLayoutParams(layoutParams12);
        this.footballBadge.setVisibility(View.GONE);
        linearLayout5.addView(this.footballBadge);
        // Sleep-timer chip, filled and shown by setSleepTimerLabel.
        this.sleepTimerLabel = UiUtils.createTextView(activity, "", 10.0f, -1, true);
        this.sleepTimerLabel.setBackground(UiUtils.createRoundedFill(activity, -864277230, -148876));
        this.sleepTimerLabel.setPadding(UiUtils.dpToPx(activity, 7.0f), UiUtils.dpToPx(activity, 2.0f), UiUtils.dpToPx(activity, 7.0f), UiUtils.dpToPx(activity, 2.0f));
        LinearLayout.LayoutParams layoutParams13 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams13.rightMargin = UiUtils.dpToPx(activity, 8.0f);
        this.sleepTimerLabel.setLayoutParams(layoutParams13);
        this.sleepTimerLabel.setVisibility(View.GONE);
        linearLayout5.addView(this.sleepTimerLabel);
        // The title follows the badges on one line and is cut with an ellipsis.
        this.titleText = UiUtils.createTextView(activity, "", isNarrowScreen ? 15.0f : 18.0f, -460036, true);
        this.titleText.setSingleLine(true);
        this.titleText.setEllipsize(TextUtils.TruncateAt.END);
        linearLayout5.addView(this.titleText);
        linearLayout4.addView(linearLayout5);
        // Shows the referer or a live/on-demand line from bind, and 'Agora: <program>' after
        // setEpg.
        this.subtitleText = UiUtils.createTextView(activity, "", 12.0f, -3418655, false);
        this.subtitleText.setSingleLine(true);
        this.subtitleText.setEllipsize(TextUtils.TruncateAt.END);
        linearLayout4.addView(this.subtitleText);
        // Program progress row: a 0–100 bar and a start–end time text. updateProgramProgress
        // decides when it shows.
        this.epgProgressRow = new LinearLayout(activity);
        this.epgProgressRow.setOrientation(LinearLayout.HORIZONTAL);
        this.epgProgressRow.setGravity(16);
        this.epgProgressRow.setFocusable(false);
        this.epgProgressRow.setVisibility(View.GONE);
        LinearLayout.LayoutParams layoutParams14 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams14.topMargin = UiUtils.dpToPx(activity, 4.0f);
        this.epgProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        this.epgProgressBar.setMax(100);
        // The tint is applied only when a progress drawable is present.
        if (this.epgProgressBar.getProgressDrawable() != null) {
            this.epgProgressBar.getProgressDrawable().setColorFilter(-51624, PorterDuff.Mode.SRC_IN);
        }
        // The bar is 130 dp wide on narrow screens and 210 dp otherwise, and 4 dp tall.
        LinearLayout.LayoutParams layoutParams15 = new LinearLayout.LayoutParams(UiUtils.dpToPx(activity, isNarrowScreen ? 130 : 210), UiUtils.dpToPx(activity, 4.0f));
        layoutParams15.rightMargin = UiUtils.dpToPx(activity, 8.0f);
        this.epgProgressRow.addView(this.epgProgressBar, layoutParams15);
        this.epgTimeText = UiUtils.createTextView(activity, "", 10.5f, -7035976, true);
        this.epgTimeText.setSingleLine(true);
        this.epgProgressRow.addView(this.epgTimeText);
        linearLayout4.addView(this.epgProgressRow, layoutParams14);
        linearLayout3.addView(linearLayout4);
        // bind and setCastState show this button only for live streams while not casting.
        this.previewButton = UiUtils.createLabeledButton(activity, 22, isNarrowScreen ? "Prévia" : "Voltar à prévia", false);
        LinearLayout.LayoutParams layoutParams16 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams16.rightMargin = UiUtils.dpToPx(activity, 8.0f);
        this.previewButton.setLayoutParams(layoutParams16);
        this.previewButton.setOnClickListener(new PlayerActionListener(6, host));
        linearLayout3.addView(this.previewButton);
        // setCastState swaps this button's icon, label and background when a session starts or
        // ends.
        this.castButton = UiUtils.createLabeledButton(activity, 32, "Transmitir", false);
        this.castButton.setOnClickListener(new PlayerButtonListener(this, host, 0));
        linearLayout3.addView(this.castButton);
        this.topBar.addView(linearLayout3);
        // Cast status card under the top row, aligned to the end side. setCastState shows it while
        // casting and outside PiP.
        this.castPanel = new LinearLayout(activity);
        this.castPanel.setOrientation(LinearLayout.HORIZONTAL);
        this.castPanel.setGravity(16);
        this.castPanel.setBackground(UiUtils.createCardBackground(activity, 14.0f));
        int dpToPx8 = UiUtils.dpToPx(activity, 10.0f);
        this.castPanel.setPadding(dpToPx8, dpToPx8, dpToPx8, dpToPx8);
        LinearLayout.LayoutParams layoutParams17 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams17.topMargin = UiUtils.dpToPx(activity, 10.0f);
        layoutParams17.gravity = 8388613;
        this.castPanel.setLayoutParams(layoutParams17);
        this.castPanel.setVisibility(View.GONE);
        this.castStatusText = UiUtils.createTextView(activity, "Transmitindo", 12.5f, -460036, true);
        this.castPanel.addView(this.castStatusText);
        this.playLocalButton = UiUtils.createLabeledButton(activity, 13, "Reproduzir aqui", false);
        this.playLocalButton.setId(View.generateViewId());
        LinearLayout.LayoutParams layoutParams18 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams18.leftMargin = UiUtils.dpToPx(activity, 10.0f);
        this.playLocalButton.setLayoutParams(layoutParams18);
        this.playLocalButton.setOnClickListener(new PlayerActionListener(7, host));
        this.castPanel.addView(this.playLocalButton);
        this.disconnectButton = UiUtils.createLabeledButton(activity, 38, "Desconectar", false);
        this.disconnectButton.setId(View.generateViewId());
        LinearLayout.LayoutParams layoutParams19 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams19.leftMargin = UiUtils.dpToPx(activity, 8.0f);
        this.disconnectButton.setLayoutParams(layoutParams19);
        this.disconnectButton.setOnClickListener(new PlayerActionListener(8, host));
        this.castPanel.addView(this.disconnectButton);
        this.topBar.addView(this.castPanel);
        // The top bar is pinned to the top of controlsRoot.
        viewGroup.addView(this.topBar, new FrameLayout.LayoutParams(-1, -2, 48));
        // Bottom bar: the seek row above a wrapping grid of action buttons.
        this.bottomBar = new LinearLayout(activity);
        this.bottomBar.setOrientation(LinearLayout.VERTICAL);
        this.bottomBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{-335148782, -1207564014, 395538}));
        int dpToPx9 = UiUtils.dpToPx(activity, 20.0f);
        int compactTouchPx2 = UiUtils.toCompactTouchPx(activity, isNarrowScreen ? 10 : 14);
        this.bottomBar.setPadding(touchTargetPx, dpToPx9, touchTargetPx, compactTouchPx2);
        // bind hides this row for live streams.
        this.seekRow = new LinearLayout(activity);
        this.seekRow.setOrientation(LinearLayout.HORIZONTAL);
        this.seekRow.setGravity(16);
        LinearLayout.LayoutParams layoutParams20 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams20.bottomMargin = UiUtils.dpToPx(activity, 10.0f);
        this.seekRow.setLayoutParams(layoutParams20);
        this.positionText = UiUtils.createTextView(activity, "00:00", 12.0f, -3418655, true);
        this.seekRow.addView(this.positionText);
        this.seekBar = new SeekBar(activity);
        // The range is 0–1000, so seekBy maps position to a thousandth of the duration. A key
        // press moves 20 steps, 2% of the range.
        this.seekBar.setMax(1000);
        this.seekBar.setKeyProgressIncrement(20);
        this.seekBar.getProgressDrawable().setColorFilter(-51624, PorterDuff.Mode.SRC_IN);
        this.seekBar.getThumb().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams layoutParams21 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams21.leftMargin = UiUtils.dpToPx(activity, 10.0f);
        layoutParams21.rightMargin = UiUtils.dpToPx(activity, 10.0f);
        this.seekBar.setLayoutParams(layoutParams21);
        // Drag changes go to ProgressSeekListener, which gets both this view and the host.
        this.seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this, host));
        this.seekRow.addView(this.seekBar);
        this.durationText = UiUtils.createTextView(activity, "00:00", 12.0f, -3418655, true);
        this.seekRow.addView(this.durationText);
        this.bottomBar.addView(this.seekRow);
        // The grid wraps buttons into rows with 6 dp gaps both ways. updateFocusOrder tells the
        // rows apart by their top edges.
        this.actionGrid = new FlowLayout(activity, UiUtils.dpToPx(activity, 6.0f), UiUtils.dpToPx(activity, 6.0f));
        // Buttons are created in one order, but their order in the grid comes from the array
        // below.
        this.prevChannelButton = createChannelButton(activity, 17, "Canal ant.", false, new PlayerButtonListener(this, host, 1));
        this.rewindButton = createChannelButton(activity, 30, "-10s", false, new PlayerClickListener(this, 0));
        this.playPauseButton = createChannelButton(activity, 14, "Pausar", true, new PlayerButtonListener(this, host, 2));
        this.forwardButton = createChannelButton(activity, 31, "+10s", false, new PlayerClickListener(this, 1));
        this.nextChannelButton = createChannelButton(activity, 18, "Próx. canal", false, new PlayerButtonListener(this, host, 3));
        this.previousButton = createChannelButton(activity, 9, "Anterior", false, new PlayerButtonListener(this, host, 4));
        this.previousEpisodeButton = createChannelButton(activity, 17, "Ep. ant.", false, new PlayerButtonListener(this, host, 5));
        this.nextEpisodeButton = createChannelButton(activity, 18, "Próx. ep.", false, new PlayerButtonListener(this, host, 6));
        this.favoriteButton = createChannelButton(activity, 5, "Favorito", false, new PlayerButtonListener(this, host, 7));
        this.channelsButton = createChannelButton(activity, 26, "Canais", false, new PlayerClickListener(this, 2));
        this.guideButton = createChannelButton(activity, 27, "Guia", false, new PlayerButtonListener(this, host, 8));
        this.footballButton = createChannelButton(activity, 25, "Futebol", false, new PlayerButtonListener(this, host, 9));
        this.gamesButton = createChannelButton(activity, 35, "Jogos", false, new PlayerButtonListener(this, host, 10));
        this.subtitlesButton = createChannelButton(activity, 37, "Legendas", false, new PlayerButtonListener(this, host, 11));
        this.aspectModeButton = createChannelButton(activity, 23, "Original", false, new PlayerClickListener(this, 3));
        // The PiP button sends action 9 straight to the host. bind shows it only when the activity
        // supports PiP on API 26 or later.
        this.pipButton = createChannelButton(activity, 24, "PiP", false, new PlayerActionListener(9, host));
        this.audioButton = createChannelButton(activity, 10, "Áudio / Vel.", false, new PlayerButtonListener(this, host, 12));
        // This array fixes the grid order, and with it the visual and focus order of the actions.
        // It has 17 entries, which the loop bound below must match.
        LinearLayout[] linearLayoutArr = {this.prevChannelButton, this.previousEpisodeButton, this.rewindButton, this.playPauseButton, this.forwardButton, this.nextChannelButton, this.previousButton, this.nextEpisodeButton, this.favoriteButton, this.channelsButton, this.guideButton, this.footballButton, this.gamesButton, this.subtitlesButton, this.aspectModeButton, this.pipButton, this.audioButton};
        // The top-bar controls and the seek bar get ids now because updateFocusOrder links them by
        // id.
        view.setId(View.generateViewId());
        this.previewButton.setId(View.generateViewId());
        this.castButton.setId(View.generateViewId());
        this.seekBar.setId(View.generateViewId());
        // Each button gets an id for focus links and is added at wrap-content size.
        for (int i = 0; i < 17; i++) {
            linearLayoutArr[i].setId(View.generateViewId());
            this.actionGrid.addView(linearLayoutArr[i], new ViewGroup.LayoutParams(-2, -2));
        }
        this.bottomBar.addView(this.actionGrid, new FrameLayout.LayoutParams(-1, -2));
        // updateFocusOrder reads each grid child's top edge, which is only known after layout, so
        // the bar watches its own layout changes.
        this.bottomBar.addOnLayoutChangeListener(new LayoutChangeListener2(this, 1));
        this.controlsRoot.addView(this.bottomBar, new FrameLayout.LayoutParams(-1, -2, 80));
        // The error card is added after controlsRoot, so it draws above the HUD.
        addView(this.errorPanel, layoutParams9);
        // From API 28 the insets listener gets the base paddings computed above, and
        // requestApplyInsets starts a first pass.
        if (Build.VERSION.SDK_INT >= 28) {
            setOnApplyWindowInsetsListener(new InsetsPaddingListener2(this, touchTargetPx, compactTouchPx, dpToPx5, dpToPx9, compactTouchPx2));
            requestApplyInsets();
        }
        // Channel list card docked to the end side; setChannelListVisible toggles it.
        this.channelPanel = new FrameLayout(activity);
        this.channelPanel.setBackground(UiUtils.createCardBackground(activity, 18.0f));
        this.channelPanel.setVisibility(View.GONE);
        int dpToPx10 = UiUtils.dpToPx(activity, 14.0f);
        this.channelPanel.setPadding(dpToPx10, dpToPx10, dpToPx10, dpToPx10);
        LinearLayout linearLayout6 = new LinearLayout(activity);
        linearLayout6.setOrientation(LinearLayout.VERTICAL);
        LinearLayout linearLayout7 = new LinearLayout(activity);
        linearLayout7.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout7.setGravity(16);
        TextView createTextView2 = UiUtils.createTextView(activity, "Canais ao vivo", 15.0f, -460036, true);
        createTextView2.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        linearLayout7.addView(createTextView2);
        // The close button leads down into the list, and the list leads up to it and loops left
        // and right onto itself, so D-pad focus stays inside the card.
        this.closeChannelsButton = UiUtils.createIconButton(activity, 38, "Fechar canais", 34);
        this.closeChannelsButton.setId(View.generateViewId());
        this.closeChannelsButton.setOnClickListener(new PlayerClickListener(this, 4));
        linearLayout7.addView(this.closeChannelsButton);
        linearLayout6.addView(linearLayout7);
        // Rows come from channelAdapter, which is built with this view; bind calls
        // notifyDataSetChanged after swapping channels.
        this.channelList = new RecyclerView(activity);
        this.channelList.setId(View.generateViewId());
        this.channelList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // With no item animator, item changes apply at once; up to 20 detached item views are
        // cached.
        this.channelList.setItemAnimator(null);
        this.channelList.setItemViewCacheSize(20);
        this.channelList.setAdapter(this.channelAdapter);
        LinearLayout.LayoutParams layoutParams22 = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        layoutParams22.topMargin = UiUtils.dpToPx(activity, 10.0f);
        this.channelList.setLayoutParams(layoutParams22);
        linearLayout6.addView(this.channelList);
        this.closeChannelsButton.setNextFocusUpId(this.closeChannelsButton.getId());
        this.closeChannelsButton.setNextFocusLeftId(this.closeChannelsButton.getId());
        this.closeChannelsButton.setNextFocusRightId(this.closeChannelsButton.getId());
        this.closeChannelsButton.setNextFocusDownId(this.channelList.getId());
        this.channelList.setNextFocusUpId(this.closeChannelsButton.getId());
        this.channelList.setNextFocusRightId(this.channelList.getId());
        this.channelList.setNextFocusLeftId(this.channelList.getId());
        this.channelPanel.addView(linearLayout6, new FrameLayout.LayoutParams(-1, -1));
        // Full-height card, 270 or 340 dp wide, at the end edge with touch-sized margins.
        FrameLayout.LayoutParams layoutParams23 = new FrameLayout.LayoutParams(UiUtils.dpToPx(activity, isNarrowScreen ? 270 : 340), -1, 8388613);
        layoutParams23.topMargin = UiUtils.toCompactTouchPx(activity, 16.0f);
        layoutParams23.bottomMargin = UiUtils.toCompactTouchPx(activity, 16.0f);
        layoutParams23.rightMargin = UiUtils.toTouchTargetPx(activity, 16.0f);
        this.channelPanelParams = layoutParams23;
        addView(this.channelPanel, layoutParams23);
        // Settings card: a header row, a row of aspect buttons and a row of adjustment buttons.
        this.settingsPanel = new LinearLayout(activity);
        this.settingsPanel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gradientDrawable2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-653256661, -351793637});
        gradientDrawable2.setCornerRadius(UiUtils.dpToPx(activity, 16.0f));
        gradientDrawable2.setStroke(UiUtils.dpToPx(activity, 1.0f), -1722057810);
        this.settingsPanel.setBackground(gradientDrawable2);
        int dpToPx11 = UiUtils.dpToPx(activity, isNarrowScreen ? 10 : 12);
        this.settingsPanel.setPadding(dpToPx11, dpToPx11, dpToPx11, dpToPx11);
        this.settingsPanel.setVisibility(View.GONE);
        LinearLayout linearLayout8 = new LinearLayout(activity);
        linearLayout8.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout8.setGravity(16);
        TextView createTextView3 = UiUtils.createTextView(activity, "Controle de Vídeo", isNarrowScreen ? 13.5f : 14.5f, -460036, true);
        LinearLayout.LayoutParams layoutParams24 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams24.rightMargin = UiUtils.dpToPx(activity, 10.0f);
        linearLayout8.addView(createTextView3, layoutParams24);
        // Placeholder text; updateSettingsInfo replaces it with the real scale, offset and
        // brightness.
        this.settingsInfoText = UiUtils.createTextView(activity, "Largura 100% · Altura 100% · V 0dp", isNarrowScreen ? 11.0f : 12.0f, -3418655, true);
        this.settingsInfoText.setSingleLine(true);
        this.settingsInfoText.setEllipsize(TextUtils.TruncateAt.END);
        linearLayout8.addView(this.settingsInfoText, new LinearLayout.LayoutParams(0, -2, 1.0f));
        // Reset and close share the header row; updateChannelFocus makes them the top of the
        // settings focus grid.
        this.resetButton = createCompactButton(activity, "Resetar", false, new PlayerButtonListener(this, host, 13));
        this.resetButton.setId(View.generateViewId());
        LinearLayout.LayoutParams layoutParams25 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams25.rightMargin = UiUtils.dpToPx(activity, 6.0f);
        linearLayout8.addView(this.resetButton, layoutParams25);
        this.closeSettingsButton = createCompactButton(activity, "Fechar", false, new PlayerClickListener(this, 5));
        this.closeSettingsButton.setId(View.generateViewId());
        linearLayout8.addView(this.closeSettingsButton);
        LinearLayout.LayoutParams layoutParams26 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams26.bottomMargin = UiUtils.dpToPx(activity, 8.0f);
        this.settingsPanel.addView(linearLayout8, layoutParams26);
        this.settingsRow1 = new FlowLayout(activity, UiUtils.dpToPx(activity, 6.0f), UiUtils.dpToPx(activity, 6.0f));
        // One button per ASPECT_OPTIONS entry, marked selected when its key equals aspectMode at
        // build time. A click passes the key to an ItemClickListener.
        for (int i2 = 0; i2 < this.ASPECT_OPTIONS.length; i2++) {
            final String str = this.ASPECT_OPTIONS[i2][0];
            LinearLayout createCompactButton = createCompactButton(activity, this.ASPECT_OPTIONS[i2][1], str.equals(this.aspectMode), new ItemClickListener(this, str, 10));
            createCompactButton.setId(View.generateViewId());
            this.topButtons.add(createCompactButton);
            this.settingsRow1.addView(createCompactButton, new ViewGroup.LayoutParams(-2, -2));
        }
        LinearLayout.LayoutParams layoutParams27 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams27.bottomMargin = UiUtils.dpToPx(activity, 8.0f);
        this.settingsPanel.addView(this.settingsRow1, layoutParams27);
        this.settingsRow2 = new FlowLayout(activity, UiUtils.dpToPx(activity, 6.0f), UiUtils.dpToPx(activity, 6.0f));
        // Each adjustment button uses its own PlayerClickListener action, 6 through 15, in label
        // order.
        LinearLayout[] linearLayoutArr2 = {createCompactButton(activity, "Largura -", false, new PlayerClickListener(this, 6)), createCompactButton(activity, "Largura +", false, new PlayerClickListener(this, 7)), createCompactButton(activity, "Altura -", false, new PlayerClickListener(this, 8)), createCompactButton(activity, "Altura +", false, new PlayerClickListener(this, 9)), createCompactButton(activity, "Zoom -", false, new PlayerClickListener(this, 10)), createCompactButton(activity, "Zoom +", false, new PlayerClickListener(this, 11)), createCompactButton(activity, "Subir", false, new PlayerClickListener(this, 12)), createCompactButton(activity, "Descer", false, new PlayerClickListener(this, 13)), createCompactButton(activity, "Brilho -", false, new PlayerClickListener(this, 14)), createCompactButton(activity, "Brilho +", false, new PlayerClickListener(this, 15))};
        // The bound matches the ten-entry array; sideButtons keeps the buttons in this order for
        // focus wiring.
        for (int i3 = 0; i3 < 10; i3++) {
            linearLayoutArr2[i3].setId(View.generateViewId());
            this.sideButtons.add(linearLayoutArr2[i3]);
            this.settingsRow2.addView(linearLayoutArr2[i3], new ViewGroup.LayoutParams(-2, -2));
        }
        // Both rows share one task as their onLayoutDone callback, since the focus grid depends on
        // the row ranges each FlowLayout records.
        DeferredPlayerAction deferredPlayerAction = new DeferredPlayerAction(this, 4);
        this.settingsRow1.onLayoutDone = deferredPlayerAction;
        this.settingsRow2.onLayoutDone = deferredPlayerAction;
        this.settingsPanel.addView(this.settingsRow2, new LinearLayout.LayoutParams(-1, -2));
        // Links focus once with whatever row data exists now; with no rows reported,
        // updateChannelFocus treats each group as a single row.
        updateChannelFocus();
        // The card spans the width minus side margins and sits at the bottom center.
        FrameLayout.LayoutParams layoutParams28 = new FrameLayout.LayoutParams(-1, -2, 81);
        layoutParams28.rightMargin = layoutParams28.leftMargin = UiUtils.toTouchTargetPx(activity, isNarrowScreen ? 10 : 18);
        layoutParams28.bottomMargin = UiUtils.toCompactTouchPx(activity, isNarrowScreen ? 10 : 14);
        addView(this.settingsPanel, layoutParams28);
    }

    /**
     * Settings-panel button: no icon (icon 0), tighter padding, a 32 dp minimum height and text
     * size 11.5 in unit 2 on every TextView child. Unlike createChannelButton, it installs no
     * focus-change listener.
     */
    public static LinearLayout createCompactButton(MainActivity activity, String label, boolean selected, View.OnClickListener listener) {
        LinearLayout layout = UiUtils.createLabeledButton(activity, 0, label, selected);
        layout.setPadding(UiUtils.dpToPx(activity, 10.0f), UiUtils.dpToPx(activity, 5.0f), UiUtils.dpToPx(activity, 10.0f), UiUtils.dpToPx(activity, 5.0f));
        layout.setMinimumHeight(UiUtils.dpToPx(activity, 32.0f));
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextSize(2, 11.5f);
            }
        }
        layout.setOnClickListener(listener);
        return layout;
    }

    /**
     * Shows text in the toast and hides it 800 ms after the latest call; each call cancels the
     * pending hide first. Nothing happens in PiP or for null or empty text.
     */
    public static void showToast(PlayerOverlayView overlay, String text) {
        TextView label = overlay.toastLabel;
        if (label != null && !overlay.inPip && text != null && !text.isEmpty()) {
            label.setText(text);
            label.setVisibility(View.VISIBLE);
            Handler mainHandler = overlay.handler;
            DeferredPlayerAction hideTask = overlay.infoHideTask;
            mainHandler.removeCallbacks(hideTask);
            mainHandler.postDelayed(hideTask, 800L);
        }
    }

    /**
     * Walks the ContextWrapper chain from the view's context until it meets an Activity, and
     * returns null if the chain ends first.
     */
    public static Activity findActivity(PlayerOverlayView overlay) {
        for (Context context = overlay.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        return null;
    }

    /**
     * Adds the deltas to the current scale, then clamps and snaps each axis. It routes the result
     * through applyVideoTransform, so the values are also saved and sent to the player. Example:
     * zoomX 1.00 with deltaX 0.07 gives 1.07; times 20 that is 21.4, rounded to 21, so 1.05 when
     * clampScale leaves it unchanged.
     */
    public static void adjustZoom(PlayerOverlayView overlay, float deltaX, float deltaY) {
        // Snap the scale to 5% steps
        float scaleX = Math.round(HeroSlide.clampScale(overlay.zoomX + deltaX) * 20.0f) / 20.0f;
        float scaleY = Math.round(HeroSlide.clampScale(overlay.zoomY + deltaY) * 20.0f) / 20.0f;
        overlay.applyVideoTransform(overlay.aspectMode, scaleX, scaleY, overlay.offsetDp);
    }

    /**
     * HUD action button with the given icon and label, a 34 dp minimum height and text size 12 in
     * unit 2. It also gets a FocusChangeListener, so every grid button handles focus changes the
     * same way.
     */
    public static LinearLayout createChannelButton(MainActivity activity, int icon, String label, boolean selected, View.OnClickListener listener) {
        LinearLayout layout = UiUtils.createLabeledButton(activity, icon, label, selected);
        layout.setPadding(UiUtils.dpToPx(activity, 10.0f), UiUtils.dpToPx(activity, 6.0f), UiUtils.dpToPx(activity, 10.0f), UiUtils.dpToPx(activity, 6.0f));
        layout.setMinimumHeight(UiUtils.dpToPx(activity, 34.0f));
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextSize(2, 12.0f);
            }
        }
        layout.setOnFocusChangeListener(new FocusChangeListener(2));
        layout.setOnClickListener(listener);
        return layout;
    }

    /**
     * Formats milliseconds as H:MM:SS from one hour up and as MM:SS below; negative input prints
     * as 00:00. Example: 3 725 000 ms is 3725 s, giving 1:02:05, and 65 000 ms gives 01:05.
     * Locale.US keeps the digits ASCII.
     */
    public static String formatTime(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.US, "%d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds));
        }
        return String.format(Locale.US, "%02d:%02d", Long.valueOf(minutes), Long.valueOf(seconds));
    }

    /**
     * Opens or closes the settings card. Opening closes the channel list, locks HUD focus, hides
     * the HUD, refreshes the info text and focus links, then posts focus to the selected aspect
     * button. Closing unlocks HUD focus only when no other panel needs it, and shows the HUD again
     * only if the card was actually open.
     */
    public final void setSettingsPanelVisible(boolean show) {
        // PiP keeps the card closed even when show is true.
        boolean visible = show && !inPip;
        boolean wasVisible = inSettingsPanel;
        inSettingsPanel = visible;
        View panel = this.settingsPanel;
        if (panel == null) {
            return;
        }
        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        ViewGroup root = this.controlsRoot;
        if (visible) {
            // Opening the settings card closes the channel list first.
            if (inChannelList) {
                setChannelListVisible(false);
            }
            if (root != null) {
                root.setDescendantFocusability(393216);
            }
            setHudVisible(false);
            updateSettingsInfo();
            View selected = null;
            // Finds the button whose ASPECT_OPTIONS key matches aspectMode. Both bounds are
            // checked because topButtons and ASPECT_OPTIONS are separate lists.
            for (int i = 0; i < topButtons.size() && i < ASPECT_OPTIONS.length; i++) {
                if (ASPECT_OPTIONS[i][0].equals(aspectMode)) {
                    selected = (LinearLayout) topButtons.get(i);
                    break;
                }
            }
            // An unknown aspectMode falls back to the first aspect button.
            if (selected == null && !topButtons.isEmpty()) {
                selected = (LinearLayout) topButtons.get(0);
            }
            // Links are refreshed before the focus request, so the chosen button already has its
            // neighbors.
            updateChannelFocus();
            if (selected != null) {
                // The focus work is posted, so it runs after the visibility change has been
                // handled.
                selected.post(new CallbackRunner(this, selected, 9));
            }
            return;
        }
        // 262144 is restored only when neither the channel list, the error card nor the
        // next-episode card still owns focus.
        if (root != null && !inChannelList && errorPanel.getVisibility() != View.VISIBLE) {
            View episodePanel = this.nextEpisodePanel;
            if (episodePanel == null || episodePanel.getVisibility() != View.VISIBLE) {
                root.setDescendantFocusability(262144);
            }
        }
        // Only an open-to-closed change shows the HUD again and posts a task on the aspect-mode
        // button when it is visible. Closing an already closed card, as bind does, leaves the HUD
        // alone.
        if (wasVisible && !inPip) {
            setHudVisible(true);
            View button = this.aspectModeButton;
            if (button != null && button.getVisibility() == View.VISIBLE) {
                button.post(new DeferredPlayerAction(this, 5));
            }
        }
    }

    /**
     * Shows a cast session's state: while active, icon 33 with the device name on the cast button;
     * otherwise icon 32 with 'Transmitir'. The background matches the state. The status card shows
     * only while active and outside PiP, and focus links are rebuilt because that card changes
     * where the top bar leads down.
     */
    public final void setCastState(String deviceName, boolean active) {
        casting = active;
        LinearLayout button = castButton;
        UiUtils.setIconAndText(button, active ? 33 : 32, active && deviceName != null && !deviceName.isEmpty() ? deviceName : "Transmitir");
        button.setBackground(UiUtils.createButtonBackground(getContext(), active));
        castPanel.setVisibility(active && !inPip ? View.VISIBLE : View.GONE);
        View preview = previewButton;
        // While casting, loading and preview are hidden, and a null or empty device name reads as
        // 'TV'.
        if (active) {
            castStatusText.setText("Transmitindo para ".concat(deviceName == null || deviceName.isEmpty() ? "TV" : deviceName));
            loadingPanel.setVisibility(View.GONE);
            preview.setVisibility(View.GONE);
        } else {
            // Ending a session brings back the preview button for live streams; this branch does
            // not hide it for on-demand ones.
            StreamInfo current = stream;
            if (current != null && current.isLive) {
                preview.setVisibility(View.VISIBLE);
            }
        }
        updateFocusOrder();
    }

    /**
     * Syncs the buttons with the cache fields. Play/pause, favorite, football and the aspect label
     * are each redrawn only when the value differs from the last one drawn. The football badge is
     * recomputed on every call.
     */
    public final void refreshButtons() {
        PlaybackState state = playback;
        boolean playing = state != null && state.playing;
        Boolean lastPlaying = this.cachedPlaying;
        if (lastPlaying == null || lastPlaying.booleanValue() != playing) {
            this.cachedPlaying = playing;
            UiUtils.setIconAndText(playPauseButton, playing ? 14 : 13, playing ? "Pausar" : "Assistir");
        }
        StreamInfo current = stream;
        MainActivityEventListener listener = this.host;
        boolean favorite = true;
        CatalogItem channel;
        // Favorite is false when there is no stream or catalog item; otherwise the content manager
        // decides.
        if (current == null || (channel = current.mediaItem) == null || !listener.activity.contentManager.isFavorite(channel)) {
            favorite = false;
        }
        Boolean lastFavorite = this.cachedFavorite;
        if (lastFavorite == null || lastFavorite.booleanValue() != favorite) {
            this.cachedFavorite = favorite;
            UiUtils.setIconAndText(favoriteButton, favorite ? 6 : 5, favorite ? "Salvo" : "Favorito");
        }
        // The football toggle follows the autoplay flag of the stored player settings.
        boolean football = listener.activity.contentManager.store.getPlayerSettings().autoplay;
        Boolean lastFootball = this.cachedFootball;
        if (lastFootball == null || lastFootball.booleanValue() != football) {
            this.cachedFootball = football;
            LinearLayout button = this.footballButton;
            button.setBackground(UiUtils.createButtonBackground(getContext(), football));
            UiUtils.setIconAndText(button, 25, football ? "Futebol ON" : "Futebol");
        }
        StreamInfo shown = stream;
        // The badge shows only for a live stream while the flag is on.
        footballBadge.setVisibility(shown == null || !shown.isLive || !football ? View.GONE : View.VISIBLE);
        String lastAspect = this.cachedAspect;
        // Maps the aspect key to the same labels as ASPECT_OPTIONS; any other key, 'contain'
        // included, shows 'Original'.
        if (lastAspect == null || !lastAspect.equals(this.aspectMode)) {
            String mode = this.aspectMode;
            this.cachedAspect = mode;
            String label;
            if ("fill".equals(mode)) {
                label = "Tela Inteira";
            } else if ("cover".equals(mode)) {
                label = "Zoom";
            } else if ("16:9".equals(mode)) {
                label = "16:9";
            } else if ("4:3".equals(mode)) {
                label = "4:3";
            } else if ("21:9".equals(mode)) {
                label = "21:9";
            } else {
                label = "Original";
            }
            UiUtils.setIconAndText(this.aspectModeButton, 23, label);
        }
    }

    /**
     * For a live stream and a non-empty list, picks the program whose positionMs..durationMs
     * window contains now, falling back to the first entry. Then it updates the subtitle line, the
     * banner and the progress row. Otherwise nothing changes. Example: with 9:00–10:00 and
     * 10:00–11:00 at exactly 10:00, the first fails because its end is exclusive, so the second is
     * chosen.
     */
    public final void setEpg(List programs) {
        StreamInfo current = stream;
        if (current != null && current.isLive && programs != null && !programs.isEmpty()) {
            long now = System.currentTimeMillis();
            WatchProgress program = (WatchProgress) programs.get(0);
            for (int i = 0; i < programs.size(); i++) {
                WatchProgress candidate = (WatchProgress) programs.get(i);
                if (candidate.positionMs <= now && candidate.durationMs > now) {
                    program = candidate;
                    break;
                }
            }
            currentProgram = program;
            subtitleText.setText("Agora: " + program.title);
            TextView banner = this.numberBanner;
            // Only a banner that is already showing is rewritten, and only while the HUD is
            // hidden.
            if (banner != null && banner.getVisibility() == View.VISIBLE && !hudVisible) {
                StreamInfo shown = stream;
                if (shown != null) {
                    banner.setText(shown.title + "  •  " + program.title);
                }
            }
            updateProgramProgress();
        }
    }

    /**
     * Rebuilds the D-pad links between the top bar, the cast card, the seek bar and the action
     * grid from their current visibility and layout. From the top controls, down leads to the cast
     * card's first button when that card shows, else to the seek bar when its row shows, else to
     * play/pause.
     */
    public final void updateFocusOrder() {
        View back = aspectButton;
        if (back == null) {
            return;
        }
        ViewGroup grid = actionGrid;
        if (grid == null) {
            return;
        }
        View play = this.playPauseButton;
        if (play == null) {
            return;
        }
        View row = seekRow;
        boolean seekVisible = row != null && row.getVisibility() == View.VISIBLE;
        View seek = seekBar;
        // Without a seek row, play/pause is the way into the bottom controls.
        int controlsId = seekVisible ? seek.getId() : play.getId();
        View panel = castPanel;
        View local = playLocalButton;
        boolean castVisible = panel != null && panel.getVisibility() == View.VISIBLE && local != null;
        int topDownId = castVisible ? local.getId() : controlsId;
        View preview = previewButton;
        boolean previewVisible = preview != null && preview.getVisibility() == View.VISIBLE;
        back.setNextFocusUpId(back.getId());
        back.setNextFocusLeftId(back.getId());
        View cast = castButton;
        // A hidden preview button is skipped, so the leftmost control then leads straight to the
        // cast button.
        back.setNextFocusRightId(previewVisible ? preview.getId() : cast.getId());
        back.setNextFocusDownId(topDownId);
        if (preview != null) {
            preview.setNextFocusUpId(preview.getId());
            preview.setNextFocusLeftId(back.getId());
            preview.setNextFocusRightId(cast.getId());
            preview.setNextFocusDownId(topDownId);
        }
        cast.setNextFocusUpId(cast.getId());
        cast.setNextFocusLeftId(previewVisible ? preview.getId() : back.getId());
        cast.setNextFocusRightId(cast.getId());
        cast.setNextFocusDownId(castVisible ? local.getId() : controlsId);
        if (local != null) {
            View disconnect = disconnectButton;
            if (disconnect != null) {
                local.setNextFocusUpId(cast.getId());
                local.setNextFocusLeftId(local.getId());
                local.setNextFocusRightId(disconnect.getId());
                local.setNextFocusDownId(controlsId);
                disconnect.setNextFocusUpId(cast.getId());
                disconnect.setNextFocusLeftId(local.getId());
                disconnect.setNextFocusRightId(disconnect.getId());
                disconnect.setNextFocusDownId(controlsId);
            }
        }
        // The seek bar leads up to the cast card or the leftmost top control, and down to
        // play/pause.
        seek.setNextFocusUpId(castVisible ? local.getId() : back.getId());
        seek.setNextFocusDownId(play.getId());
        View first = null;
        View last = null;
        // The first pass finds the top edges of the highest and lowest visible rows, and the first
        // and last visible buttons.
        int minTop = Integer.MAX_VALUE;
        int maxTop = Integer.MIN_VALUE;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                minTop = Math.min(minTop, child.getTop());
                maxTop = Math.max(maxTop, child.getTop());
                if (first == null) {
                    first = child;
                }
                last = child;
            }
        }
        // A 6 dp slack absorbs small top-edge differences within one wrapped row.
        int slack = UiUtils.dpToPx(getContext(), 6.0f);
        int upId = seekVisible ? seek.getId() : castVisible ? local.getId() : back.getId();
        // Only the first row of the grid leads up, only the last row stops at itself going down
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                // -1 clears any earlier link and leaves the choice to the system focus search.
                // Example: rows at tops 0 and 60 px with an 18 px slack; a button at 0 leads up to
                // upId, while a button at 60 gets -1 up and keeps focus on itself going down.
                child.setNextFocusLeftId(-1);
                child.setNextFocusRightId(-1);
                if (minTop != Integer.MAX_VALUE && child.getTop() > minTop + slack) {
                    child.setNextFocusUpId(-1);
                } else {
                    child.setNextFocusUpId(upId);
                }
                if (maxTop != Integer.MIN_VALUE && child.getTop() < maxTop - slack) {
                    child.setNextFocusDownId(-1);
                } else {
                    child.setNextFocusDownId(child.getId());
                }
            }
        }
        // The first button's left and the last button's right are pinned, so focus cannot leave
        // the grid sideways.
        if (first != null) {
            first.setNextFocusLeftId(first.getId());
        }
        if (last != null) {
            last.setNextFocusRightId(last.getId());
        }
    }

    /**
     * Links the settings card as a grid: reset and close on top, then the aspect rows, then the
     * adjustment rows. Row ranges come from each FlowLayout's rows. Moving up or down keeps the
     * column, clamped to the end of a shorter row.
     */
    public final void updateChannelFocus() {
        View reset = this.resetButton;
        if (reset == null) {
            return;
        }
        View close = closeSettingsButton;
        if (close == null) {
            return;
        }
        FlowLayout aspectRow = this.settingsRow1;
        List aspectRows;
        if (aspectRow != null) {
            aspectRows = new ArrayList<>(aspectRow.rows);
        } else {
            aspectRows = Collections.emptyList();
        }
        ArrayList aspectButtons = this.topButtons;
        // With no rows reported, all buttons form one row from 0 to size - 1; the other entries of
        // the int[4] stay 0.
        if (aspectRows.isEmpty() && !aspectButtons.isEmpty()) {
            int[] range = new int[4];
            range[1] = aspectButtons.size() - 1;
            aspectRows = Collections.singletonList(range);
        }
        FlowLayout adjustRow = this.settingsRow2;
        List adjustRows;
        if (adjustRow != null) {
            adjustRows = new ArrayList<>(adjustRow.rows);
        } else {
            adjustRows = Collections.emptyList();
        }
        ArrayList adjustButtons = this.sideButtons;
        if (adjustRows.isEmpty() && !adjustButtons.isEmpty()) {
            int[] range = new int[4];
            range[1] = adjustButtons.size() - 1;
            adjustRows = Collections.singletonList(range);
        }
        // Down from the header goes to the first aspect button, or back to reset when there are no
        // aspect buttons.
        int firstAspectId;
        if (!aspectButtons.isEmpty()) {
            firstAspectId = ((LinearLayout) aspectButtons.get(0)).getId();
        } else {
            firstAspectId = reset.getId();
        }
        // The last aspect row leads down to the first adjustment button; without adjustment
        // buttons that target becomes firstAspectId.
        int firstAdjustId = !adjustButtons.isEmpty() ? ((LinearLayout) adjustButtons.get(0)).getId() : firstAspectId;
        int lastRowStart;
        if (!aspectRows.isEmpty()) {
            lastRowStart = ((int[]) aspectRows.get(aspectRows.size() - 1))[0];
        } else {
            lastRowStart = 0;
        }
        // Up from the first adjustment row goes to the first button of the last aspect row, or to
        // reset when that index is out of range.
        int aboveAdjustId = lastRowStart >= 0 && lastRowStart < aspectButtons.size() ? ((LinearLayout) aspectButtons.get(lastRowStart)).getId() : reset.getId();
        // Each header button loops on itself, except that reset moves right to close, close moves
        // left to reset, and both lead down.
        reset.setNextFocusUpId(reset.getId());
        reset.setNextFocusLeftId(reset.getId());
        reset.setNextFocusRightId(close.getId());
        reset.setNextFocusDownId(firstAspectId);
        close.setNextFocusUpId(close.getId());
        close.setNextFocusLeftId(reset.getId());
        close.setNextFocusRightId(close.getId());
        close.setNextFocusDownId(firstAspectId);
        // Each row entry holds the first and last button index of a wrapped row
        for (int row = 0; row < aspectRows.size(); row++) {
            int[] range = (int[]) aspectRows.get(row);
            int start = Math.max(0, range[0]);
            int end = Math.min(aspectButtons.size() - 1, range[1]);
            // Neighbor rows are clamped like the current one, and -1 marks a missing row.
            int prevStart = row > 0 ? Math.max(0, ((int[]) aspectRows.get(row - 1))[0]) : -1;
            int prevEnd = row > 0 ? Math.min(aspectButtons.size() - 1, ((int[]) aspectRows.get(row - 1))[1]) : -1;
            int next = row + 1;
            int nextStart;
            if (next < aspectRows.size()) {
                nextStart = Math.max(0, ((int[]) aspectRows.get(next))[0]);
            } else {
                nextStart = -1;
            }
            int nextEnd = next < aspectRows.size() ? Math.min(aspectButtons.size() - 1, ((int[]) aspectRows.get(next))[1]) : -1;
            for (int index = start; index <= end; index++) {
                View button = (LinearLayout) aspectButtons.get(index);
                int column = index - start;
                int leftId;
                if (index > start) {
                    leftId = ((LinearLayout) aspectButtons.get(index - 1)).getId();
                } else {
                    leftId = button.getId();
                }
                button.setNextFocusLeftId(leftId);
                button.setNextFocusRightId(index < end ? ((LinearLayout) aspectButtons.get(index + 1)).getId() : button.getId());
                if (row == 0) {
                    button.setNextFocusUpId(reset.getId());
                } else {
                    // Up keeps the column, clamped to the previous row's end. Example: with rows
                    // [0..3] and [4..5], button 5 is column 1, so up goes to min(3, 0 + 1), button
                    // 1.
                    button.setNextFocusUpId(((LinearLayout) aspectButtons.get(Math.min(prevEnd, prevStart + column))).getId());
                }
                if (nextStart >= 0) {
                    // Down keeps the column in the same way: from button 2 in row [0..3], down is
                    // min(5, 4 + 2), button 5.
                    button.setNextFocusDownId(((LinearLayout) aspectButtons.get(Math.min(nextEnd, nextStart + column))).getId());
                } else {
                    // The last aspect row leads down into the adjustment group.
                    button.setNextFocusDownId(firstAdjustId);
                }
            }
        }
        for (int row = 0; row < adjustRows.size(); row++) {
            int[] range = (int[]) adjustRows.get(row);
            int start = Math.max(0, range[0]);
            int end = Math.min(adjustButtons.size() - 1, range[1]);
            int prevStart = row > 0 ? Math.max(0, ((int[]) adjustRows.get(row - 1))[0]) : -1;
            int prevEnd = row > 0 ? Math.min(adjustButtons.size() - 1, ((int[]) adjustRows.get(row - 1))[1]) : -1;
            int next = row + 1;
            int nextStart;
            if (next < adjustRows.size()) {
                nextStart = Math.max(0, ((int[]) adjustRows.get(next))[0]);
            } else {
                nextStart = -1;
            }
            int nextEnd = next < adjustRows.size() ? Math.min(adjustButtons.size() - 1, ((int[]) adjustRows.get(next))[1]) : -1;
            for (int index = start; index <= end; index++) {
                View button = (LinearLayout) adjustButtons.get(index);
                int column = index - start;
                button.setNextFocusLeftId(index > start ? ((LinearLayout) adjustButtons.get(index - 1)).getId() : button.getId());
                button.setNextFocusRightId(index < end ? ((LinearLayout) adjustButtons.get(index + 1)).getId() : button.getId());
                if (row == 0) {
                    // The first adjustment row leads up to the start of the last aspect row, not
                    // to the same column.
                    button.setNextFocusUpId(aboveAdjustId);
                } else {
                    button.setNextFocusUpId(((LinearLayout) adjustButtons.get(Math.min(prevEnd, prevStart + column))).getId());
                }
                if (nextStart >= 0) {
                    button.setNextFocusDownId(((LinearLayout) adjustButtons.get(Math.min(nextEnd, nextStart + column))).getId());
                } else {
                    // The last adjustment row keeps focus in place going down, so focus cannot
                    // leave the card at the bottom.
                    button.setNextFocusDownId(button.getId());
                }
            }
        }
    }

    /**
     * Central key router. On key-down, keys 85, 126 and 127 work whenever no blocking card shows.
     * Next, an open settings card or channel list handles only its closing keys. Otherwise keys
     * seek, zap, step episodes, open guides and settings, collect channel digits, or act as quick
     * controls while the HUD is hidden. Each key-down consumed here records lastKeyCode, so its
     * key-up is swallowed too.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        if (action == 1) {
            // Swallow the key-up of a key whose key-down was handled here
            if (keyCode == lastKeyCode) {
                lastKeyCode = 0;
                return true;
            }
            // Key-ups of the media, seek and skip keys are consumed even without a matching
            // key-down, so they never reach children; other key-ups pass through.
            if (keyCode != 85 && keyCode != 126 && keyCode != 127 && keyCode != 90 && keyCode != 272 && keyCode != 274
                    && keyCode != 125 && keyCode != 89 && keyCode != 273 && keyCode != 275 && keyCode != 87
                    && keyCode != 88) {
                return super.dispatchKeyEvent(event);
            }
            return true;
        }
        // blocking is true while the error card or the next-episode card shows; those cards then
        // own the keys, and most shortcuts do nothing.
        if (action == 0) {
            boolean blocking;
            if (errorPanel.getVisibility() != View.VISIBLE) {
                View episodePanel = this.nextEpisodePanel;
                blocking = episodePanel != null && episodePanel.getVisibility() == View.VISIBLE;
            } else {
                blocking = true;
            }
            MainActivityEventListener listener = this.host;
            // Key 85 toggles playback. Repeats and blocked presses do nothing but are still
            // consumed.
            if (keyCode == 85) {
                if (!blocking && event.getRepeatCount() == 0) {
                    listener.activity.togglePlayPause();
                    setHudVisible(true);
                }
                lastKeyCode = keyCode;
                return true;
            }
            // Key 126 only starts playback: it toggles when not playing or when no state is known.
            if (keyCode == 126) {
                if (!blocking && event.getRepeatCount() == 0) {
                    PlaybackState state = playback;
                    if (state == null || !state.playing) {
                        listener.activity.togglePlayPause();
                    }
                    setHudVisible(true);
                }
                lastKeyCode = keyCode;
                return true;
            }
            // Key 127 only pauses: it toggles when playing, and also when no state is known.
            if (keyCode == 127) {
                if (!blocking && event.getRepeatCount() == 0) {
                    PlaybackState state = playback;
                    if (state == null || state.playing) {
                        listener.activity.togglePlayPause();
                    }
                    setHudVisible(true);
                }
                lastKeyCode = keyCode;
                return true;
            }
            // While settings are open, only keys 4 and 111 are handled, and they close the card;
            // all other keys go to the focused button.
            if (inSettingsPanel) {
                if (keyCode != 4 && keyCode != 111) {
                    return super.dispatchKeyEvent(event);
                }
                setSettingsPanelVisible(false);
                lastKeyCode = keyCode;
                return true;
            }
            // While the channel list is open, keys 21, 4 and 111 close it; other keys move through
            // the list.
            if (inChannelList) {
                if (keyCode != 21 && keyCode != 4 && keyCode != 111) {
                    return super.dispatchKeyEvent(event);
                }
                setChannelListVisible(false);
                lastKeyCode = keyCode;
                return true;
            }
            // With a blocking card, the remaining keys go through normal dispatch so the card's
            // buttons work.
            if (blocking) {
                return super.dispatchKeyEvent(event);
            }
            // These keys jump 10 s forward. seekBy ignores live streams, but the HUD still appears
            // and the key is consumed.
            if (keyCode == 90 || keyCode == 272 || keyCode == 274 || keyCode == 125) {
                seekBy(10000L);
                setHudVisible(true);
                lastKeyCode = keyCode;
                return true;
            }
            // These keys jump 10 s back, on the same terms.
            if (keyCode == 89 || keyCode == 273 || keyCode == 275) {
                seekBy(-10000L);
                setHudVisible(true);
                lastKeyCode = keyCode;
                return true;
            }
            // Key 87 zaps one channel forward on a live stream, otherwise steps to the next
            // episode when canNextChannel is set. Held repeats do nothing.
            if (keyCode == 87) {
                if (event.getRepeatCount() == 0) {
                    StreamInfo current = stream;
                    if (current != null && current.isLive) {
                        listener.activity.zapChannel(1);
                    } else if (canNextChannel) {
                        MainActivity.stepEpisode(listener.activity, 1);
                    }
                }
                lastKeyCode = keyCode;
                return true;
            }
            // Key 88 mirrors key 87 in the other direction, gated by canPrevChannel.
            if (keyCode == 88) {
                if (event.getRepeatCount() == 0) {
                    StreamInfo current = stream;
                    if (current != null && current.isLive) {
                        listener.activity.zapChannel(-1);
                    } else if (canPrevChannel) {
                        MainActivity.stepEpisode(listener.activity, -1);
                    }
                }
                lastKeyCode = keyCode;
                return true;
            }
            // Key 166 on a live stream adds a channel step, repeats included. On demand it steps
            // once per press when allowed. In any other case it falls through to the checks below.
            if (keyCode == 166) {
                StreamInfo current = stream;
                if (current != null && current.isLive) {
                    stepChannel(1);
                    lastKeyCode = keyCode;
                    return true;
                }
                if (canNextChannel && event.getRepeatCount() == 0) {
                    MainActivity.stepEpisode(listener.activity, 1);
                    lastKeyCode = keyCode;
                    return true;
                }
            }
            // Key 167 mirrors key 166 with a step of -1.
            if (keyCode == 167) {
                StreamInfo current = stream;
                if (current != null && current.isLive) {
                    stepChannel(-1);
                    lastKeyCode = keyCode;
                    return true;
                }
                if (canPrevChannel && event.getRepeatCount() == 0) {
                    MainActivity.stepEpisode(listener.activity, -1);
                    lastKeyCode = keyCode;
                    return true;
                }
            }
            // Keys 229 and 40 resume live playback through the host on a live stream; otherwise
            // they fall through.
            if ((keyCode == 229 || keyCode == 40) && event.getRepeatCount() == 0) {
                StreamInfo current = stream;
                if (current != null && current.isLive) {
                    listener.resumeLivePlayback();
                    lastKeyCode = keyCode;
                    return true;
                }
            }
            // Keys 172 and 256 open the full guide for the channel in activity.currentStream once
            // this view's stream is live. They are consumed in every case.
            if (keyCode == 172 || keyCode == 256) {
                if (event.getRepeatCount() == 0) {
                    StreamInfo current = stream;
                    if (current != null && current.isLive) {
                        setHudVisible(true);
                        MainActivity activity = listener.activity;
                        StreamInfo playing = activity.currentStream;
                        if (playing != null) {
                            CatalogItem channel = playing.mediaItem;
                            if (channel != null && playing.isLive) {
                                activity.menus.showFullGuide(channel, new MainActivityEventListener(activity, 14));
                            }
                        }
                    }
                }
                lastKeyCode = keyCode;
                return true;
            }
            // Key 175 opens playback settings on a live stream and the subtitle dialog on demand;
            // without a stream it is consumed and does nothing.
            if (keyCode == 175) {
                if (event.getRepeatCount() == 0 && stream != null) {
                    setHudVisible(true);
                    if (stream.isLive) {
                        MainActivity activity = listener.activity;
                        activity.menus.showPlaybackSettings(activity.videoPlayer, activity.currentStream, new MainActivityEventListener(activity, 15));
                    } else {
                        listener.showSubtitleDialog();
                    }
                }
                lastKeyCode = keyCode;
                return true;
            }
            // Key 222 opens playback settings for either stream type.
            if (keyCode == 222) {
                if (event.getRepeatCount() == 0) {
                    setHudVisible(true);
                    MainActivity activity = listener.activity;
                    activity.menus.showPlaybackSettings(activity.videoPlayer, activity.currentStream, new MainActivityEventListener(activity, 15));
                }
                lastKeyCode = keyCode;
                return true;
            }
            // Keys 82, 176 and 165 show the HUD and focus the audio button; key 165 instead hides
            // the HUD when it is already showing.
            if (keyCode == 82 || keyCode == 176 || keyCode == 165) {
                if (event.getRepeatCount() == 0) {
                    if (keyCode == 165 && hudVisible) {
                        setHudVisible(false);
                    } else {
                        setHudVisible(true);
                        View audio = this.audioButton;
                        if (audio != null && audio.getVisibility() == View.VISIBLE) {
                            audio.requestFocus();
                        }
                    }
                }
                lastKeyCode = keyCode;
                return true;
            }
            StreamInfo current = stream;
            TextView banner = this.numberBanner;
            Handler mainHandler = handler;
            DeferredPlayerAction commit = this.commitTask;
            StringBuilder digits = this.digitBuffer;
            // Number keys on a live stream collect a channel number of up to four digits
            if (current != null && current.isLive && (keyCode >= 7 && keyCode <= 16 || keyCode >= 144 && keyCode <= 153)) {
                // Example: key 9 gives 9 - 7 = 2, and key 146 gives 146 - 144 = 2. A fifth digit
                // is dropped, but it still refreshes the banner and restarts the timer.
                int digit = keyCode >= 144 ? keyCode - 144 : keyCode - 7;
                if (digits.length() < 4) {
                    digits.append(digit);
                }
                // Stops the banner's hide timer, so the number stays visible until it is committed
                // or cleared.
                mainHandler.removeCallbacks(channelHideTask);
                if (banner != null && !inPip) {
                    banner.setText("Canal " + digits.toString() + "_");
                    banner.setVisibility(View.VISIBLE);
                }
                // The commit runs 1400 ms after the last digit.
                mainHandler.removeCallbacks(commit);
                mainHandler.postDelayed(commit, 1400L);
                lastKeyCode = keyCode;
                return true;
            }
            // While digits are pending, keys 23 and 66 commit at once, key 67 deletes one digit,
            // and keys 4 and 111 cancel entry.
            if (digits.length() > 0) {
                if (keyCode == 23 || keyCode == 66) {
                    commitChannelInput();
                    lastKeyCode = keyCode;
                    return true;
                }
                // Deleting the last digit cancels entry. Otherwise the banner and timer are
                // refreshed only when the banner can show, so in PiP the earlier commit timer
                // keeps running.
                if (keyCode == 67) {
                    digits.setLength(digits.length() - 1);
                    if (digits.length() == 0) {
                        clearChannelInput();
                    } else if (banner != null && !inPip) {
                        banner.setText("Canal " + digits.toString() + "_");
                        mainHandler.removeCallbacks(commit);
                        mainHandler.postDelayed(commit, 1400L);
                    }
                    lastKeyCode = keyCode;
                    return true;
                }
                if (keyCode == 4 || keyCode == 111) {
                    clearChannelInput();
                    lastKeyCode = keyCode;
                    return true;
                }
            }
            // With the HUD hidden and no panel or card showing, navigation keys act as quick
            // controls instead of moving focus.
            if (!hudVisible && !inChannelList && !inSettingsPanel && !isNextEpisodePanelVisible() && errorPanel.getVisibility() != View.VISIBLE) {
                StreamInfo shown = stream;
                View play = this.playPauseButton;
                if (shown != null && shown.isLive) {
                    // On a live stream, key 19 steps the channel by -1 and key 20 by +1.
                    if (keyCode == 19) {
                        stepChannel(-1);
                        lastKeyCode = keyCode;
                        return true;
                    }
                    if (keyCode == 20) {
                        stepChannel(1);
                        lastKeyCode = keyCode;
                        return true;
                    }
                    // Key 21 opens the channel list when channels exist; otherwise it shows the
                    // HUD with play/pause focused.
                    if (keyCode == 21) {
                        if (!channels.isEmpty()) {
                            setChannelListVisible(true);
                        } else {
                            setHudVisible(true);
                            play.requestFocus();
                        }
                        lastKeyCode = keyCode;
                        return true;
                    }
                    // Key 22 shows the HUD on the next-channel button when it is shown, else on
                    // play/pause.
                    if (keyCode == 22) {
                        setHudVisible(true);
                        View nextChannel = this.nextChannelButton;
                        if (nextChannel.getVisibility() == View.VISIBLE) {
                            nextChannel.requestFocus();
                        } else {
                            play.requestFocus();
                        }
                        lastKeyCode = keyCode;
                        return true;
                    }
                    // Keys 23 and 66 show the HUD with play/pause focused.
                    if (keyCode == 23 || keyCode == 66) {
                        setHudVisible(true);
                        play.requestFocus();
                        lastKeyCode = keyCode;
                        return true;
                    }
                } else {
                    // On demand, keys 21 and 22 seek 10 s back or forward and focus play/pause;
                    // keys 23, 66, 19 and 20 only show the HUD.
                    if (keyCode == 21) {
                        setHudVisible(true);
                        seekBy(-10000L);
                        play.requestFocus();
                        lastKeyCode = keyCode;
                        return true;
                    }
                    if (keyCode == 22) {
                        setHudVisible(true);
                        seekBy(10000L);
                        play.requestFocus();
                        lastKeyCode = keyCode;
                        return true;
                    }
                    if (keyCode == 23 || keyCode == 66 || keyCode == 19 || keyCode == 20) {
                        setHudVisible(true);
                        play.requestFocus();
                        lastKeyCode = keyCode;
                        return true;
                    }
                }
            }
            // Any other key-down keeps the HUD up for five more seconds before normal dispatch.
            scheduleHudHide();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Sets aspect, scale and offset, redraws the related UI, then persists and applies the values.
     * The fit mode goes into PlayerSettings through AppPrefs.normalizeAspect. Scale and offset are
     * written as JSON under their own preference key while holding the AppPrefs lock. Last, the
     * player gets the normalized fit mode and the snapped values.
     */
    public final void applyVideoTransform(String mode, float scaleX, float scaleY, int offset) {
        this.aspectMode = mode == null ? "contain" : mode;
        // Each scale is clamped, then snapped to a 0.05 step. Example: 1.13 gives 22.6, rounded to
        // 23, so 1.15.
        this.zoomX = Math.round(HeroSlide.clampScale(scaleX) * 20.0f) / 20.0f;
        this.zoomY = Math.round(HeroSlide.clampScale(scaleY) * 20.0f) / 20.0f;
        // The offset is limited to -80..80 dp; for example, 120 becomes 80.
        this.offsetDp = Math.max(-80, Math.min(80, offset));
        refreshButtons();
        updateSettingsInfo();
        MainActivityEventListener listener = this.host;
        if (listener != null) {
            String aspect = this.aspectMode;
            float newScaleX = this.zoomX;
            float newScaleY = this.zoomY;
            int newOffset = this.offsetDp;
            PlayerSettings settings = listener.activity.contentManager.store.getPlayerSettings();
            settings.fitMode = AppPrefs.normalizeAspect(aspect);
            listener.activity.contentManager.store.savePlayerSettings(settings);
            AppPrefs prefs = listener.activity.contentManager.store;
            // Stored scales are clamped again to 0.7–1.5, and a NaN or infinite value is stored as
            // 1.0.
            synchronized (prefs) {
                boolean naN = Float.isNaN(newScaleX);
                float clampedY = 1.0f;
                float clampedX = !naN && !Float.isInfinite(newScaleX) ? Math.max(0.7f, Math.min(1.5f, newScaleX)) : 1.0f;
                if (!Float.isNaN(newScaleY) && !Float.isInfinite(newScaleY)) {
                    clampedY = Math.max(0.7f, Math.min(1.5f, newScaleY));
                }
                int clampedOffset = Math.max(-80, Math.min(80, newOffset));
                JSONObject object = new JSONObject();
                try {
                    object.put("scaleX", clampedX);
                    object.put("scaleY", clampedY);
                    object.put("offsetYDp", clampedOffset);
                } catch (Exception ignored) {
                }
                // apply() writes in the background. The JSON holds scaleX, scaleY and offsetYDp.
                prefs.prefs.edit().putString("dal_video_transform_v1", object.toString()).apply();
            }
            // The player, when present, gets the field values rather than the JSON-clamped copies.
            VideoPlayerView player = listener.activity.videoPlayer;
            if (player != null) {
                player.setAspect(settings.fitMode);
                player.setVideoTransform(newScaleX, newScaleY, newOffset);
            }
        }
    }

    /**
     * Moves the player view into videoContainer, first detaching it from any other parent, since a
     * view can have only one. It is inserted at index 0, below anything else in the container, and
     * fills it. A null player is ignored, and re-attaching to the same container adds no
     * duplicate.
     */
    public final void attachPlayerView(VideoPlayerView player) {
        if (player == null) {
            return;
        }
        ViewParent parent = player.getParent();
        FrameLayout container = this.videoContainer;
        if (parent instanceof ViewGroup && parent != container) {
            ((ViewGroup) parent).removeView(player);
        }
        if (player.getParent() != container) {
            container.addView(player, 0, new FrameLayout.LayoutParams(-1, -1));
        }
        player.requestLayout();
        container.requestLayout();
    }

    /**
     * Resets the overlay for a new stream. It cancels the pending timers, clears seek and cache
     * state, and closes panels and cards. For a non-null stream it then sets badges, texts and
     * which buttons show by stream type, refreshes buttons and focus links, and shows the HUD.
     * With a null stream it stops after the reset, and the loading panel stays shown unless
     * casting or in PiP.
     */
    public final void bind(StreamInfo info, List channelItems, boolean hasPrevious, boolean hasNext, String aspect) {
        Handler mainHandler = handler;
        mainHandler.removeCallbacks(seekHideTask);
        mainHandler.removeCallbacks(this.dismissTask);
        mainHandler.removeCallbacks(deltaHideTask);
        mainHandler.removeCallbacks(infoHideTask);
        View label = this.toastLabel;
        if (label != null) {
            label.setVisibility(View.GONE);
        }
        seekAccumMs = 0L;
        pendingSeekMs = -1L;
        channelDelta = 0;
        // Clearing the caches makes the next refreshButtons redraw every button.
        cachedPlaying = null;
        cachedFavorite = null;
        cachedFootball = null;
        cachedAspect = null;
        stream = info;
        playback = null;
        pendingErrorMessage = null;
        channels = channelItems == null ? Collections.emptyList() : channelItems;
        canPrevChannel = hasPrevious;
        canNextChannel = hasNext;
        aspectMode = aspect == null ? "contain" : aspect;
        epgIndex = -1;
        ProgressBar bar = seekBar;
        if (bar != null) {
            bar.setProgress(0);
        }
        TextView position = positionText;
        if (position != null) {
            position.setText("00:00");
        }
        TextView duration = durationText;
        if (duration != null) {
            duration.setText("00:00");
        }
        hideNextEpisodePanel();
        clearChannelInput();
        channelAdapter.notifyDataSetChanged();
        errorPanel.setVisibility(View.GONE);
        // Loading shows at once, except while casting or in PiP.
        loadingPanel.setVisibility(!casting && !inPip ? View.VISIBLE : View.GONE);
        setChannelListVisible(false);
        setSettingsPanelVisible(false);
        updateSettingsInfo();
        if (info == null) {
            return;
        }
        boolean live = info.isLive;
        // isDrm marks a replay: the badge reads 'REPLAY' in its own colors and the favorite button
        // is hidden.
        boolean replay = info.isDrm;
        TextView badge = liveBadge;
        badge.setVisibility(!live && !replay ? View.GONE : View.VISIBLE);
        badge.setText(replay ? "REPLAY" : "AO VIVO");
        badge.setBackground(UiUtils.createRoundedFill(getContext(), replay ? -14856488 : -2024120, replay ? -10443270 : -33644));
        titleText.setText(info.title);
        // The subtitle line prefers the stream's referer text when it is not empty.
        subtitleText.setText(!info.referer.isEmpty() ? info.referer : live ? "Transmissão ao vivo" : "Sob demanda");
        previewButton.setVisibility(live && !casting ? View.VISIBLE : View.GONE);
        View row = seekRow;
        int rowVisibility;
        // 0 shows and 8 hides the row. playback was cleared above, so an on-demand stream reaches
        // the null case here and shows the row, while a live stream hides it.
        if (!live) {
            PlaybackState state = playback;
            if (state == null || state.durationMs > 0L) {
                rowVisibility = 0;
            } else {
                rowVisibility = 8;
            }
        } else {
            rowVisibility = 8;
        }
        row.setVisibility(rowVisibility);
        // Channel stepping needs more than one channel; the list button needs at least one.
        prevChannelButton.setVisibility(live && channels.size() > 1 ? View.VISIBLE : View.GONE);
        nextChannelButton.setVisibility(live && channels.size() > 1 ? View.VISIBLE : View.GONE);
        previousButton.setVisibility(live && hasPreviousChannel ? View.VISIBLE : View.GONE);
        currentProgram = null;
        programProgress = -1;
        epgProgressRow.setVisibility(View.GONE);
        channelsButton.setVisibility(live && !channels.isEmpty() ? View.VISIBLE : View.GONE);
        guideButton.setVisibility(live ? View.VISIBLE : View.GONE);
        footballButton.setVisibility(live ? View.VISIBLE : View.GONE);
        gamesButton.setVisibility(live ? View.VISIBLE : View.GONE);
        previousEpisodeButton.setVisibility(!live && hasPrevious ? View.VISIBLE : View.GONE);
        nextEpisodeButton.setVisibility(!live && hasNext ? View.VISIBLE : View.GONE);
        rewindButton.setVisibility(!live ? View.VISIBLE : View.GONE);
        forwardButton.setVisibility(!live ? View.VISIBLE : View.GONE);
        subtitlesButton.setVisibility(!live ? View.VISIBLE : View.GONE);
        // Favorite needs a catalog item and is hidden for replays.
        favoriteButton.setVisibility(info.mediaItem != null && !replay ? View.VISIBLE : View.GONE);
        pipButton.setVisibility(this.host.activity.pipSupported && Build.VERSION.SDK_INT >= 26 ? View.VISIBLE : View.GONE);
        refreshButtons();
        updateFocusOrder();
        setHudVisible(true);
        // On a TV, play/pause takes focus, so the remote starts on the main control.
        if (UiUtils.isTelevision(getContext())) {
            playPauseButton.requestFocus();
        }
    }

    /**
     * Hides the error card and drops any message held during PiP. HUD focus is unlocked only when
     * settings, the channel list and the next-episode card are all closed.
     */
    public final void hideError() {
        pendingErrorMessage = null;
        errorPanel.setVisibility(View.GONE);
        ViewGroup root = this.controlsRoot;
        if (root != null && !inSettingsPanel && !inChannelList) {
            View episodePanel = this.nextEpisodePanel;
            if (episodePanel == null || episodePanel.getVisibility() != View.VISIBLE) {
                root.setDescendantFocusability(262144);
            }
        }
    }

    /**
     * Cancels digit entry: stops the commit and banner timers, empties the buffer and hides the
     * banner.
     */
    public final void clearChannelInput() {
        Handler mainHandler = handler;
        mainHandler.removeCallbacks(commitTask);
        mainHandler.removeCallbacks(channelHideTask);
        digitBuffer.setLength(0);
        View banner = this.numberBanner;
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the typed digits into a channel number and tunes to it on a live stream. At most four
     * digits are buffered, so the value is at most 9999, and a failed parse leaves 0. Once digits
     * exist the buffer is always emptied, and the banner is hidden unless a tune was issued.
     */
    public final void commitChannelInput() {
        handler.removeCallbacks(commitTask);
        StringBuilder digits = this.digitBuffer;
        if (digits.length() == 0) {
            return;
        }
        int number = 0;
        try {
            number = Integer.parseInt(digits.toString());
        } catch (Exception ignored) {
        }
        digits.setLength(0);
        // Only a number above zero on a live stream with a host is tuned; '0000' or on-demand
        // input just hides the banner.
        if (number > 0) {
            StreamInfo current = stream;
            if (current != null && current.isLive) {
                MainActivityEventListener listener = this.host;
                if (listener != null) {
                    MainActivity.tuneChannelNumber(listener.activity, number, true);
                    return;
                }
            }
        }
        View banner = this.numberBanner;
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the pending timers, resets seek state, closes settings, and removes the player from
     * videoContainer if it is still there. A player with another parent is left as it is.
     */
    public final void detachPlayerView(VideoPlayerView player) {
        Handler mainHandler = handler;
        mainHandler.removeCallbacks(seekHideTask);
        mainHandler.removeCallbacks(dismissTask);
        mainHandler.removeCallbacks(deltaHideTask);
        mainHandler.removeCallbacks(infoHideTask);
        View label = this.toastLabel;
        if (label != null) {
            label.setVisibility(View.GONE);
        }
        seekAccumMs = 0L;
        pendingSeekMs = -1L;
        channelDelta = 0;
        setSettingsPanelVisible(false);
        if (player != null) {
            ViewParent parent = player.getParent();
            ViewGroup container = this.videoContainer;
            if (parent == container) {
                container.removeView(player);
            }
        }
    }

    /**
     * Hides the next-episode card. HUD focus is unlocked only when settings, the channel list and
     * the error card are all closed.
     */
    public final void hideNextEpisodePanel() {
        View episodePanel = this.nextEpisodePanel;
        if (episodePanel == null) {
            return;
        }
        episodePanel.setVisibility(View.GONE);
        ViewGroup root = this.controlsRoot;
        if (root != null && !inSettingsPanel && !inChannelList && errorPanel.getVisibility() != View.VISIBLE) {
            root.setDescendantFocusability(262144);
        }
    }

    /**
     * dispatchKeyEvent uses this to keep the quick controls off while the card shows.
     */
    public final boolean isNextEpisodePanelVisible() {
        View episodePanel = this.nextEpisodePanel;
        return episodePanel != null && episodePanel.getVisibility() == View.VISIBLE;
    }

    /**
     * On a live stream, adds step to channelDelta, shows the running total in the banner, and
     * restarts the 250 ms deltaHideTask; a zero step or an on-demand stream is ignored. Example:
     * up, up, down show 'Canal +1', 'Canal +2', 'Canal +1'. From zero, one step down shows 'Canal
     * -1', the minus coming from the number.
     */
    public final void stepChannel(int step) {
        StreamInfo current = stream;
        if (current != null && current.isLive && step != 0) {
            showBanner(((channelDelta += step) > 0 ? new StringBuilder("Canal +") : new StringBuilder("Canal ")).append(channelDelta).toString());
            Handler mainHandler = handler;
            DeferredPlayerAction hideTask = this.deltaHideTask;
            mainHandler.removeCallbacks(hideTask);
            mainHandler.postDelayed(hideTask, 250L);
        }
    }

    /**
     * Drops every pending task and message on the shared handler so none runs against a detached
     * view.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Builds a relative seek preview for on-demand streams and defers applying it. The target is
     * the base position plus the accumulated delta, floored at 0 and capped at the duration when
     * known. It is shown in the position text, the seek bar and a toast, and seekHideTask fires
     * 220 ms after the last call.
     */
    public final void seekBy(long deltaMs) {
        StreamInfo current = stream;
        if (current != null && current.isLive) {
            return;
        }
        // Repeated seeks accumulate from the position at the first one
        long accumulated = this.seekAccumMs;
        // If a run sums back to zero, such as +10 s then -10 s, the next step reads the base
        // position again.
        if (accumulated == 0L) {
            PlaybackState state = playback;
            seekBaseMs = state != null ? state.positionMs : 0L;
        }
        long total = this.seekAccumMs = accumulated + deltaMs;
        PlaybackState state = playback;
        long duration;
        if (state != null) {
            duration = state.durationMs;
        } else {
            duration = 0L;
        }
        long target = Math.max(0L, seekBaseMs + total);
        TextView position = positionText;
        if (duration > 0L) {
            target = Math.min(duration, target);
            position.setText(formatTime(target));
            // Example: a target of 70 000 ms out of 600 000 gives 116.67 thousandths, rounded to
            // 117.
            seekBar.setProgress((int) Math.max(0L, Math.min(1000L, Math.round(target * 1000.0 / duration))));
        } else {
            position.setText(formatTime(target));
        }
        TextView label = this.toastLabel;
        Handler mainHandler = handler;
        if (label != null && !inPip) {
            // The toast's seconds come from the accumulated delta, at least 1. Example: -20 000 ms
            // from a base of 60 000 reads '-20s  •  00:40'.
            long seconds = Math.max(1L, Math.abs(this.seekAccumMs) / 1000L);
            String sign = this.seekAccumMs >= 0L ? "+" : "-";
            label.setText(new StringBuilder(sign).append(seconds).append("s  •  ").append(formatTime(target)).toString());
            label.setVisibility(View.VISIBLE);
            DeferredPlayerAction hideTask = this.infoHideTask;
            mainHandler.removeCallbacks(hideTask);
            mainHandler.postDelayed(hideTask, 800L);
        }
        DeferredPlayerAction applyTask = this.seekHideTask;
        mainHandler.removeCallbacks(applyTask);
        mainHandler.postDelayed(applyTask, 220L);
    }

    /**
     * For a live stream whose program starts above 0 and ends after its start, shows how much of
     * the program has elapsed; in every other case it hides the row. The bar and time text are
     * rewritten only when the percent changes.
     */
    public final void updateProgramProgress() {
        View row = epgProgressRow;
        if (row == null) {
            return;
        }
        StreamInfo current = stream;
        if (current != null && current.isLive) {
            WatchProgress program = currentProgram;
            if (program != null) {
                long start = program.positionMs;
                if (start > 0L && program.durationMs > start) {
                    long now = System.currentTimeMillis();
                    WatchProgress shown = currentProgram;
                    long end = shown.durationMs;
                    long begin = shown.positionMs;
                    long length = end - begin;
                    // Elapsed time is clamped to 0..length first. Example: for 10:00–11:00 at
                    // 10:15, 900 000 of 3 600 000 ms gives 25%.
                    int percent = (int) Math.max(0L,
                            Math.min(100L, Math.round(Math.max(0L, Math.min(length, now - begin)) * 100.0 / length)));
                    // An unchanged percent skips the redraw. bind sets programProgress to -1, so
                    // the first update for a new stream always redraws.
                    if (percent != programProgress) {
                        programProgress = percent;
                        epgProgressBar.setProgress(percent);
                        DateFormat format = timeFormat;
                        epgTimeText.setText(new StringBuilder(String.valueOf(format.format(new Date(currentProgram.positionMs))))
                                .append(" – ").append(format.format(new Date(currentProgram.durationMs))).toString());
                    }
                    row.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        row.setVisibility(View.GONE);
    }

    /**
     * Writes width, height, vertical offset and brightness into the header line, and recolors the
     * aspect buttons so the one matching aspectMode looks selected. Example: zoomX 1.05, zoomY
     * 1.0, offset -10 and brightness 80 give 'Largura 105% · Altura 100% · V -10 · Brilho 80%'.
     */
    public final void updateSettingsInfo() {
        TextView info = this.settingsInfoText;
        if (info != null) {
            int width = Math.round(zoomX * 100.0f);
            int height = Math.round(zoomY * 100.0f);
            int offset = this.offsetDp;
            // Zero reads 'Centro'; positive values get an explicit plus sign, and negative ones
            // already carry theirs.
            String vertical = offset == 0 ? "Centro" : offset > 0 ? "+" + this.offsetDp : String.valueOf(offset);
            info.setText("Largura " + width + "% · Altura " + height + "% · V " + vertical + " · Brilho " + brightness
                    + "%");
        }
        Context context = getContext();
        for (int i = 0; i < topButtons.size() && i < ASPECT_OPTIONS.length; i++) {
            ((LinearLayout) topButtons.get(i)).setBackground(UiUtils.createButtonBackground(context, ASPECT_OPTIONS[i][0].equals(aspectMode)));
        }
    }

    /**
     * Shows the cue that covers the given position in centerLabel, or hides the label. The lookup
     * first tries the cached index and the cue after it, which covers steady forward playback,
     * then falls back to a binary search. Styling is reapplied on every hit.
     */
    public final void updateSubtitle(long positionMs) {
        List cues = epgEntries;
        TextView label = this.centerLabel;
        if (cues != null && !cues.isEmpty()) {
            // epgStyle.opacity acts as a shift in seconds: 0.5 makes the lookup run 500 ms ahead
            // of positionMs.
            long time = Math.round(epgStyle.opacity * 1000.0) + positionMs;
            int size = epgEntries.size();
            int index = this.epgIndex;
            String text;
            // Try the last shown cue and the one after it before searching
            if (index >= 0 && index < size) {
                TimeRange cue = (TimeRange) epgEntries.get(index);
                // Both ends are inclusive, so a time equal to cue.end still matches.
                if (time >= cue.start && time <= cue.end) {
                    text = cue.label;
                } else {
                    int nextIndex = this.epgIndex;
                    if (nextIndex + 1 < size) {
                        nextIndex++;
                        TimeRange nextCue = (TimeRange) epgEntries.get(nextIndex);
                        if (time >= nextCue.start && time <= nextCue.end) {
                            this.epgIndex++;
                            text = nextCue.label;
                        } else {
                            text = null;
                        }
                    } else {
                        text = null;
                    }
                }
            } else {
                text = null;
            }
            // Binary search by start time: go left when the time is before a cue's start, match
            // when it is inside the cue, go right otherwise. A time in a gap between cues finds
            // nothing, hides the label and leaves epgIndex unchanged.
            if (text == null) {
                int high = size - 1;
                int low = 0;
                while (low <= high) {
                    int middle = low + high >>> 1;
                    TimeRange cue = (TimeRange) epgEntries.get(middle);
                    if (time < cue.start) {
                        high = middle - 1;
                        continue;
                    }
                    if (time <= cue.end) {
                        this.epgIndex = middle;
                        text = cue.label;
                        break;
                    }
                    low = middle + 1;
                }
            }
            if (text != null && !text.isEmpty()) {
                label.setText(text);
                // The text size comes from epgStyle.alpha, in unit 2.
                label.setTextSize(2, epgStyle.alpha);
                label.setTextColor(epgStyle.textColor);
                label.setBackgroundColor(epgStyle.backgroundColor);
                int horizontal = UiUtils.dpToPx(getContext(), 12.0f);
                int vertical = UiUtils.dpToPx(getContext(), 4.0f);
                label.setPadding(horizontal, vertical, horizontal, vertical);
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }
            return;
        }
        label.setVisibility(View.GONE);
    }

    /**
     * Updates only the stored aspect key, its label and the button states; nothing is saved or
     * sent to the player.
     */
    public void setAspectLabel(String mode) {
        aspectMode = mode == null ? "contain" : mode;
        refreshButtons();
        updateSettingsInfo();
    }

    /**
     * Stores the flag and shows the previous-channel button only for a live stream, then rebuilds
     * the focus links because the grid changed.
     */
    public void setHasPreviousChannel(boolean hasPrevious) {
        hasPreviousChannel = hasPrevious;
        View button = this.previousButton;
        if (button != null) {
            StreamInfo current = stream;
            button.setVisibility(current == null || !current.isLive || !hasPrevious ? View.GONE : View.VISIBLE);
            updateFocusOrder();
        }
    }

    /**
     * Fades controlsRoot in or out over 120 ms. Showing from gone starts at alpha 0 and restarts
     * the five-second hide timer. Hiding cancels that timer and fades to 0 with an end action, or
     * sets GONE at once when the root is not visible. PiP forces the hidden path.
     */
    public void setHudVisible(boolean show) {
        boolean visible = show && !inPip;
        hudVisible = visible;
        View root = this.controlsRoot;
        // Stops any running fade first; the show path also clears the end action that a hide may
        // have set.
        root.animate().cancel();
        if (visible) {
            if (root.getVisibility() != View.VISIBLE) {
                root.setAlpha(0.0f);
                root.setVisibility(View.VISIBLE);
            }
            root.animate().alpha(1.0f).setDuration(120L).withEndAction(null).start();
            scheduleHudHide();
        } else {
            handler.removeCallbacks(hudHideTask);
            if (root.getVisibility() == View.VISIBLE) {
                root.animate().alpha(0.0f).setDuration(120L).withEndAction(new DeferredPlayerAction(this, 9)).start();
            } else {
                root.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Entering PiP hides the HUD, the channel list, settings, loading, error and next-episode
     * cards, the banner, the toast and the dim layer, and stops the HUD timer. Leaving PiP shows a
     * held error if there is one, or else the HUD.
     */
    public void setInPipMode(boolean pip) {
        inPip = pip;
        View dim = this.dimOverlay;
        if (dim != null) {
            // Below 100 brightness the dim layer returns on leaving PiP.
            dim.setVisibility(brightness < 100 && !pip ? View.VISIBLE : View.GONE);
        }
        if (pip) {
            controlsRoot.setVisibility(View.GONE);
            channelPanel.setVisibility(View.GONE);
            inChannelList = false;
            View panel = this.settingsPanel;
            if (panel != null) {
                panel.setVisibility(View.GONE);
            }
            inSettingsPanel = false;
            loadingPanel.setVisibility(View.GONE);
            errorPanel.setVisibility(View.GONE);
            hideNextEpisodePanel();
            clearChannelInput();
            Handler mainHandler = handler;
            mainHandler.removeCallbacks(infoHideTask);
            View label = this.toastLabel;
            if (label != null) {
                label.setVisibility(View.GONE);
            }
            mainHandler.removeCallbacks(hudHideTask);
        } else {
            String message = pendingErrorMessage;
            if (message != null) {
                pendingErrorMessage = null;
                showError(message);
            } else {
                setHudVisible(true);
            }
        }
    }

    /**
     * Clamps through AppPrefs.clampBrightness, then sets the dim alpha. Example: 70 gives alpha
     * 0.3; 100 gives 0 and hides the layer.
     */
    public void setPlayerBrightness(int value) {
        int level = AppPrefs.clampBrightness(value);
        brightness = level;
        View dim = this.dimOverlay;
        if (dim != null) {
            dim.setAlpha((100 - level) / 100.0f);
            dim.setVisibility(level < 100 && !inPip ? View.VISIBLE : View.GONE);
        }
        updateSettingsInfo();
    }

    /**
     * Trims the text; null or blank text empties and hides the chip.
     */
    public void setSleepTimerLabel(String text) {
        TextView label = this.sleepTimerLabel;
        if (label == null) {
            return;
        }
        if (text != null && !text.trim().isEmpty()) {
            label.setText(text.trim());
            label.setVisibility(View.VISIBLE);
        } else {
            label.setText("");
            label.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts the 5000 ms HUD hide timer.
     */
    public final void scheduleHudHide() {
        Handler mainHandler = handler;
        DeferredPlayerAction hideTask = this.hudHideTask;
        mainHandler.removeCallbacks(hideTask);
        mainHandler.postDelayed(hideTask, 5000L);
    }

    /**
     * Replaces the cue list and style, resets the cached index and redraws for the current
     * position. A null list clears the cues, and a null style keeps the previous one.
     */
    public final void setSubtitles(List cues, OverlayStyle style) {
        epgEntries = cues == null ? Collections.emptyList() : cues;
        epgIndex = -1;
        if (style != null) {
            epgStyle = style;
        }
        PlaybackState state = playback;
        updateSubtitle(state != null ? state.positionMs : 0L);
    }

    /**
     * Like applyVideoTransform but without the 0.05 snap, saving or player calls; it only updates
     * the fields and the shown state.
     */
    public final void setVideoTransform(String mode, float scaleX, float scaleY, int offset) {
        aspectMode = mode == null ? "contain" : mode;
        this.zoomX = HeroSlide.clampScale(scaleX);
        zoomY = HeroSlide.clampScale(scaleY);
        offsetDp = Math.max(-80, Math.min(80, offset));
        refreshButtons();
        updateSettingsInfo();
    }

    /**
     * Outside PiP, shows the next-episode card, either counting down ('… EM Ns', 'Próximo agora',
     * 'Cancelar') or finished ('EPISÓDIO CONCLUÍDO', 'Próximo episódio', 'Fechar'). A null or
     * empty title keeps the previous one, and negative seconds print as 0. The card locks HUD
     * focus.
     */
    public final void showNextEpisode(String title, boolean countdown, int seconds) {
        View episodePanel = this.nextEpisodePanel;
        if (episodePanel != null && !inPip) {
            if (title != null && !title.isEmpty()) {
                nextEpisodeName.setText(title);
            }
            LinearLayout cancel = this.cancelButton;
            TextView heading = this.nextEpisodeTitle;
            LinearLayout next = nextNowButton;
            if (countdown) {
                heading.setText("PRÓXIMO EPISÓDIO EM " + Math.max(0, seconds) + "s");
                UiUtils.setIconAndText(next, 13, "Próximo agora");
                UiUtils.setIconAndText(cancel, 0, "Cancelar");
            } else {
                heading.setText("EPISÓDIO CONCLUÍDO");
                UiUtils.setIconAndText(next, 13, "Próximo episódio");
                UiUtils.setIconAndText(cancel, 0, "Fechar");
            }
            // On a TV the focus task is posted only when the card goes from hidden to shown, so
            // countdown updates do not move focus.
            boolean wasHidden = episodePanel.getVisibility() != View.VISIBLE;
            episodePanel.setVisibility(View.VISIBLE);
            ViewGroup root = this.controlsRoot;
            if (root != null) {
                root.setDescendantFocusability(393216);
            }
            if (wasHidden && UiUtils.isTelevision(getContext()) && next != null) {
                next.post(new DeferredPlayerAction(this, 8));
            }
        }
    }

    /**
     * Shows text in the banner and hides it 1200 ms after the latest call; null or empty text
     * hides it at once. Ignored in PiP.
     */
    public final void showBanner(String text) {
        TextView banner = this.numberBanner;
        if (banner != null && !inPip) {
            if (text != null && !text.isEmpty()) {
                banner.setText(text);
                banner.setVisibility(View.VISIBLE);
                Handler mainHandler = handler;
                DeferredPlayerAction hideTask = this.channelHideTask;
                mainHandler.removeCallbacks(hideTask);
                mainHandler.postDelayed(hideTask, 1200L);
                return;
            }
            banner.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the error card with the message, or a default one. In PiP it only stores the message.
     * Otherwise it hides the loading panel, the toast and the HUD at once, locks HUD focus, shows
     * the HLS/TS toggle only for live streams, and relinks retry and back around it.
     */
    public final void showError(String message) {
        View loading = loadingPanel;
        loading.setVisibility(View.GONE);
        Handler mainHandler = handler;
        mainHandler.removeCallbacks(infoHideTask);
        View label = this.toastLabel;
        if (label != null) {
            label.setVisibility(View.GONE);
        }
        // In picture-in-picture the message is kept until the full view returns
        if (inPip) {
            pendingErrorMessage = message == null || message.isEmpty() ? "Não foi possível reproduzir este conteúdo." : message;
            return;
        }
        pendingErrorMessage = null;
        // The HUD is hidden without animation and its timer cancelled, so it cannot reappear
        // behind the card.
        hudVisible = false;
        mainHandler.removeCallbacks(hudHideTask);
        FrameLayout root = this.controlsRoot;
        root.animate().cancel();
        root.setDescendantFocusability(393216);
        root.setVisibility(View.GONE);
        errorText.setText(message == null || message.isEmpty() ? "Não foi possível reproduzir este conteúdo." : message);
        StreamInfo current = stream;
        boolean live = current != null && current.isLive;
        View toggle = this.toggleButton;
        toggle.setVisibility(live ? View.VISIBLE : View.GONE);
        View retry = retryButton;
        View back = this.backButton;
        retry.setNextFocusRightId(live ? toggle.getId() : back.getId());
        back.setNextFocusLeftId(live ? toggle.getId() : retry.getId());
        errorPanel.setVisibility(View.VISIBLE);
        // A task is posted on the retry button to run after the card is shown.
        retry.post(new DeferredPlayerAction(this, 6));
    }

    /**
     * Opens the list scrolled to the current channel with HUD focus locked, or closes it and hands
     * focus back. Opening stops the HUD timer; closing restarts it. When the list was open,
     * closing focuses the channels button or play/pause, or the overlay itself when the HUD is
     * hidden.
     */
    public final void setChannelListVisible(boolean visible) {
        boolean wasVisible = inChannelList;
        inChannelList = visible;
        channelPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        ViewGroup root = this.controlsRoot;
        if (visible) {
            handler.removeCallbacks(hudHideTask);
            if (root != null) {
                root.setDescendantFocusability(393216);
            }
            StreamInfo current = stream;
            CatalogItem channel;
            String currentId;
            if (current != null && (channel = current.mediaItem) != null) {
                currentId = channel.id;
            } else {
                currentId = "";
            }
            // An empty list gives -1. Otherwise the result is the index of the current channel, or
            // 0 when there is no current item or its id is not in the list.
            int position;
            if (channels.isEmpty()) {
                position = -1;
            } else {
                position = 0;
            }
            for (int i = 0; i < channels.size(); i++) {
                if (((CatalogItem) channels.get(i)).id.equals(currentId)) {
                    position = i;
                    break;
                }
            }
            if (position >= 0) {
                RecyclerView list = this.channelList;
                RecyclerView.LayoutManager layoutManager = list.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                    // The channel is placed 72 dp from the top, and a UiTask carrying the position
                    // is then posted.
                    manager.scrollToPositionWithOffset(position, UiUtils.dpToPx(getContext(), 72.0f));
                } else {
                    list.scrollToPosition(Math.max(0, position - 2));
                }
                list.post(new UiTask(position, 7, this));
                return;
            }
            // With no channels, focus goes to the close button.
            View close = this.closeChannelsButton;
            if (close != null) {
                close.requestFocus();
            }
            return;
        }
        // HUD focus is unlocked only when settings, the error card and the next-episode card are
        // all closed.
        if (root != null && !inSettingsPanel && this.errorPanel.getVisibility() != View.VISIBLE) {
            View episodePanel = this.nextEpisodePanel;
            if (episodePanel == null || episodePanel.getVisibility() != View.VISIBLE) {
                root.setDescendantFocusability(262144);
            }
        }
        scheduleHudHide();
        // Focus is handed back only when the list was actually open, so closing an already closed
        // list, as bind does, leaves focus alone.
        if (wasVisible) {
            if (hudVisible) {
                View channelsButton = this.channelsButton;
                if (channelsButton != null && channelsButton.getVisibility() == View.VISIBLE) {
                    channelsButton.requestFocus();
                } else {
                    View play = this.playPauseButton;
                    if (play != null) {
                        play.requestFocus();
                    }
                }
            } else {
                requestFocus();
            }
        }
    }
}
