/*
 * Builds one object that can take several unrelated roles, chosen by which constructor made it:
 * the menus and dialogs of a catalog and player UI, a timed subtitle whose cues come from a
 * CueNode tree, a holder for one background bitmap fetch, a tracker for cast sessions and their
 * events, a font request descriptor, a load callback for subtitle files, and a provider that
 * assembles a DefaultScheduler. The five generic fields host, source, target, current and extra
 * hold different objects in each role, and each method casts them to the types its role needs, so
 * a method called on an instance built for another role fails with a ClassCastException. The
 * dialog methods share one sequence: createDialog, createPanel, add content, showDialogWidth or
 * showDialogSized, showIfAlive, then post a FocusOnShowRunnable to the view that should receive
 * focus. Asynchronous content loads are submitted only after the dialog is shown, and their
 * callbacks fill the views built beforehand.
 */
package app.filter;

import static app.ui.UiUtils.createIconButton;
import static app.ui.UiUtils.createLabeledButton;
import static app.ui.UiUtils.createRoundedFill;
import static app.ui.UiUtils.createStateBackground;
import static app.ui.UiUtils.createTextView;
import static app.ui.UiUtils.dpToPx;

import app.iptv.AppPrefs;
import app.iptv.CatalogItem;
import app.iptv.ContentRepository;
import app.iptv.ContentTask;
import app.iptv.ContentUtils;
import app.iptv.ImageLoader;
import app.iptv.LoadCallback;
import app.iptv.LoadException;
import app.iptv.MatchInfo;
import app.iptv.PlayerSettings;
import app.iptv.StreamInfo;
import app.iptv.OverlayStyle;

import app.media2.MediaTrack;
import app.media2.VideoPlayerView;

import app.episodes.ActionClickListener;
import app.episodes.ActionClickListener3;
import app.episodes.DismissKeyListener;
import app.episodes.DeferredAction;
import app.episodes.RemoteKeyListener;
import app.episodes.ListItemAdapter;
import app.episodes.AspectDialogClickListener;
import app.episodes.SpeedDialogClickListener;
import app.episodes.BrightnessClickListener;
import app.episodes.SelectionClickListener;
import app.episodes.BrightnessUpdater;
import app.episodes.EpisodePanelCallback;
import app.episodes.DetailCallback;
import app.episodes.IconDrawable;
import app.episodes.ItemClickListener;
import app.episodes.ProfileDialogListener;
import app.episodes.EditorActionHandler;
import app.episodes.PinKeyListener;
import app.episodes.MultiActionClickListener;
import app.episodes.DismissClickListener;
import app.episodes.SettingsPanelTask;
import app.episodes.FocusOnShowRunnable;
import app.episodes.ShowKeyboardClickListener;
import app.episodes.KeyNavigationListener;
import app.episodes.TrackSelectListener;

import app.castclient.SessionBinding;
import app.castlog.CastLogger;
import app.di.ScopedProvider;
import app.fetch.BitmapFetchTask;
import app.player.PlayerHost;
import app.ui.UiUtils;
import app.ui2.FocusLayoutListener;
import app.proxy.CallbackRunner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.text.Subtitle;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.internal.cast.J1;
import com.google.android.gms.internal.cast.L_2;
import com.google.android.gms.internal.cast.M_2;
import com.google.android.gms.internal.cast.P0_2;
import com.google.android.gms.internal.cast.Y0_2;
import com.google.android.gms.internal.cast.a1_2;
import com.google.android.gms.internal.cast.c1_2;
import com.google.android.gms.internal.cast.e1_2;
import com.google.android.gms.internal.cast.g1;
import com.google.android.gms.internal.cast.g2;
import com.google.android.gms.internal.cast.h3;
import com.google.android.gms.internal.cast.j1_2;
import com.google.android.gms.internal.cast.l2;
import com.google.android.gms.internal.cast.p;
import com.google.android.gms.internal.cast.r1_2;
import com.google.android.gms.internal.cast.z0;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executor;

import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * The Subtitle methods (getNextEventTimeIndex, getEventTime, getEventTimeCount, getCues) read the
 * cue role's fields. onSuccess and onError serve the LoadCallback role. get serves the
 * ScopedProvider role. toString has special output only for variant 6.
 */
public final class PlayerOverlayMenus implements Subtitle, LoadCallback, ScopedProvider {

    // Selects which of the roles this instance plays (0 cues, 2 dialogs, 4 cast, 5 image fetch, 6 font request).
    public int variant;

    /**
     * Final slot whose type depends on the role: the MainActivity in the dialog role, the CueNode
     * root for cues, the cast context for variant 4, a Context for the image fetch, the provider
     * authority string for a font request, a ScopedProvider for get, and a
     * MultiActionClickListener in onSuccess.
     */
    public final Object host;

    /**
     * Final slot: the ContentRepository in the dialog role, the sorted event-time array for cues,
     * the ImageHints for the image fetch, the cast options for variant 4, the provider package for
     * a font request, and the Dialog that onSuccess and onError check before touching any view.
     */
    public final Object source;

    /**
     * Mutable slot: the ImageLoader in the dialog role, the unmodifiable style map for cues, the
     * Uri being fetched (cleared by releaseTask), the cast app id, the font query, and the status
     * TextView that the load callbacks write to.
     */
    @Nullable
    public Object target;

    /**
     * Mutable slot: the region map for cues, the running BitmapFetchTask, the cast session that
     * obtainCastSession creates and pushCastState clears, the Dialog that dismissCurrent closes,
     * the certificate lists of a font request, and the OverlayStyle saved by onSuccess.
     */
    @Nullable
    public Object current;

    /**
     * Mutable slot: in the dialog role, the list of weak references that createDialog appends to;
     * the image map keyed by id for cues; the joined id string for a font request; and the
     * PlayerHost whose listener onSuccess uses.
     */
    @Nullable
    public Object extra;


    /**
     * Stores all six values unchanged. Roles without a dedicated constructor, such as the
     * scheduler provider read by get and the subtitle load callback, are built through this
     * constructor, so the caller is responsible for putting the right types in the right slots.
     */
    public PlayerOverlayMenus(Object host, Object source, Object target, Object current, Object extra, int variant) {
        this.variant = variant;
        this.host = host;
        this.source = source;
        this.target = target;
        this.current = current;
        this.extra = extra;
    }

    /**
     * Delegates to the image-fetch constructor with ImageHints of width 0 and height 0.
     * setSourceUri therefore always takes its zero-size branch for an instance built this way.
     */
    public PlayerOverlayMenus(@NonNull Context context) {
        this(context, new ImageHints(-1, 0, 0));
    }

    /**
     * Cast role. current is left null, so the first obtainCastSession or attachCastSession call
     * creates the session lazily. The object stored in extra receives this instance.
     */
    public PlayerOverlayMenus(@NonNull z0 castContext, @NonNull com.google.android.gms.internal.cast.q_2 castOptions, @NonNull String appId) {
        this.variant = 4;
        this.host = castContext;
        this.source = castOptions;
        this.target = appId;
        this.extra = new l2(this, 0);
    }

    /**
     * Image-fetch role. The releaseTask call leaves target null, so the first setSourceUri with
     * any non-null Uri sees a different value and starts a fetch.
     */
    public PlayerOverlayMenus(@NonNull Context context, @NonNull ImageHints hint) {
        this.variant = 5;
        this.host = context;
        this.source = hint;
        releaseTask();
    }

    /**
     * Cue role. All event times in the tree are gathered into a TreeSet, which sorts them and
     * drops duplicates, and are then copied into a long[] in ascending order for the binary search
     * in getNextEventTimeIndex. Example: times 0, 2000000, 2000000 and 5000000 become [0, 2000000,
     * 5000000]. The style map is wrapped read-only, while the region and image maps are kept as
     * given.
     */
    public PlayerOverlayMenus(@NonNull CueNode root, @NonNull HashMap styles, @NonNull HashMap regions, @NonNull HashMap images) {
        this.variant = 0;
        this.host = root;
        this.current = regions;
        this.extra = images;
        this.target = Collections.unmodifiableMap(styles);
        TreeSet times = new TreeSet<>();
        int index = 0;
        root.collectEventTimes(times, false);
        long[] eventTimes = new long[times.size()];
        Iterator iterator = times.iterator();
        // Unboxes each Long while iterating the TreeSet, which keeps the array ascending with one
        // slot per distinct time.
        while (iterator.hasNext()) {
            eventTimes[index] = (Long) iterator.next();
            index++;
        }
        this.source = eventTimes;
    }

    /**
     * Font-request role. list.getClass() throws a NullPointerException for a null list before
     * anything else is stored. extra joins the three strings with hyphens: "auth", "pkg" and "q"
     * give "auth-pkg-q".
     */
    public PlayerOverlayMenus(@NonNull String str, @NonNull String str2, @NonNull String str3, @NonNull List list) {
        this.variant = 6;
        this.host = str;
        this.source = str2;
        this.target = str3;
        list.getClass();
        this.current = list;
        this.extra = str + "-" + str2 + "-" + str3;
    }

    /**
     * Dialog role. host is the Context for every view built here, source gives access to settings
     * and content loading, target loads images, and extra starts as the empty list that
     * createDialog fills.
     */
    public PlayerOverlayMenus(@NonNull MainActivity activity, @NonNull ContentRepository client, @NonNull ImageLoader imageLoader) {
        this.variant = 2;
        this.extra = new ArrayList<>();
        this.host = activity;
        this.source = client;
        this.target = imageLoader;
    }

    /**
     * Fills three text views for a movie. The meta line joins rating, year, minutes and genre with
     * a bullet separator, and a trailing separator is removed afterwards. Example: rating "7.5",
     * year "2020", 5400 seconds and an empty genre build "Nota 7.5  •  2020  •  90 min  •  ",
     * which the regex trims to "Nota 7.5  •  2020  •  90 min". When nothing is appended, the line
     * falls back to "Filme" for kind "movie" and "Série" for anything else.
     */
    public static void bindMovieInfo(@NonNull CatalogItem item, @NonNull TextView metaView, @NonNull TextView plotView, @NonNull TextView creditsView) {
        StringBuilder meta = new StringBuilder();
        if (!item.rating.isEmpty()) {
            meta.append("Nota ").append(item.rating).append("  •  ");
        }
        if (!item.year.isEmpty()) {
            meta.append(item.year).append("  •  ");
        }
        // Minutes come from integer division and appear only above 60 seconds: 60 seconds adds
        // nothing, and 119 seconds shows "1 min".
        if (item.durationSecs > 60) {
            meta.append(item.durationSecs / 60).append(" min  •  ");
        }
        if (!item.genre.isEmpty()) meta.append(item.genre);
        // The regex removes only a trailing run of whitespace, a bullet and whitespace, so a line
        // that ends with a genre is left as it is.
        String metaText = meta.length() > 0 ? meta.toString().replaceAll("\\s+•\\s+$", "") : ("movie".equals(item.kind) ? "Filme" : "Série");
        metaView.setText(metaText);
        plotView.setText(!item.plot.isEmpty() ? item.plot : "Sem sinopse detalhada disponível.");

        StringBuilder credits = new StringBuilder();
        if (!item.director.isEmpty()) credits.append("Direção: ").append(item.director).append("\n");
        if (!item.cast.isEmpty()) credits.append("Elenco: ").append(item.cast);
        // The text shown is trimmed, which drops the newline left after the director when no cast
        // follows. Visibility is decided from the untrimmed builder, so the view is gone only when
        // neither director nor cast was appended.
        String creditsStr = credits.toString().trim();
        creditsView.setText(creditsStr);
        creditsView.setVisibility(credits.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds rowBar as a match card of three rows: a status badge with a league tag, the two
     * logos and teams around a score badge, and channel chips beside a watch button. The panel
     * argument must be a dialog-role instance, because its host is cast to MainActivity and its
     * target to ImageLoader. android_phone is the drawable used in place of a missing logo.
     */
    public static void addEpisodeCard(@NonNull PlayerOverlayMenus panel, @NonNull LinearLayout rowBar, @NonNull MatchInfo m,
                                      boolean landscape, int sizePx, @NonNull IconDrawable android_phone, @NonNull Dialog dialog, @NonNull MainActivityEventListener listener) {
        // Clearing first means repeated calls on the same row replace its content instead of
        // adding to it. The card and the watch button share one listener, so both start the same
        // action.
        rowBar.removeAllViews();
        View.OnClickListener watchListener = new ActionClickListener(dialog, listener, m, 0);
        rowBar.setOnClickListener(watchListener);

        Context ctx = (MainActivity) panel.host;
        int hGap = dpToPx(ctx, 8);
        int vPad = dpToPx(ctx, 8);

        LinearLayout topRow = new LinearLayout(ctx);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        // A card is live from the "in" state or the live flag, finished only from the "post"
        // state, and upcoming from either the flag or the "upcoming" state. These flags pick the
        // badge colors below.
        boolean live = "in".equalsIgnoreCase(m.state) || m.live;
        boolean post = "post".equalsIgnoreCase(m.state);
        boolean upcoming = m.upcoming || "upcoming".equalsIgnoreCase(m.state);

        int statusFg;
        int statusBg;
        int statusStroke;
        String statusLabel;
        // The branches are checked in order, so live wins over everything, and "post" counts only
        // when the card is not also upcoming. Example: state "post" with an empty statusText gives
        // "FIM". Example: today set and time "20:00" reaches the third branch and gives "Hoje ·
        // 20:00".
        if (live) {
            statusFg = -1;
            statusBg = -2024120;
            statusStroke = -33644;
            statusLabel = "● AO VIVO";
        } else if (!upcoming && post) {
            statusFg = -7035976;
            statusBg = -1289868997;
            statusStroke = 1717859467;
            statusLabel = !m.statusText.isEmpty() ? m.statusText : "FIM";
        } else if (!upcoming && (m.today || m.dateLabel.isEmpty())) {
            statusFg = -1;
            statusBg = -870438597;
            statusStroke = -1721465676;
            String base = m.today ? "Hoje · " : "";
            statusLabel = base + (!m.time.isEmpty() ? m.time : !m.statusText.isEmpty() ? m.statusText : "Agendado");
        } else {
            statusFg = -68665;
            statusBg = -864537329;
            statusStroke = -680437;
            String label = !m.dateLabel.isEmpty() ? m.dateLabel : m.date;
            if (m.today) label = "Hoje";
            else if (label.isEmpty()) label = "Próximo";
            statusLabel = label + (!m.time.isEmpty() ? " · " + m.time : "");
        }
        TextView badge = createTextView(ctx, statusLabel, 10.5f, statusFg, true);
        badge.setBackground(createRoundedFill(ctx, statusBg, statusStroke));
        badge.setPadding(dpToPx(ctx, 8), dpToPx(ctx, 2), dpToPx(ctx, 8), dpToPx(ctx, 2));
        badge.setSingleLine(true);
        LinearLayout.LayoutParams lpBadge = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpBadge.rightMargin = dpToPx(ctx, 8);
        topRow.addView(badge, lpBadge);

        // The date label is appended to the league only for cards that are not upcoming and whose
        // badge does not already contain it, so the date is never printed twice. Example: a live
        // card with league "Copa" and dateLabel "R5" shows "Copa · R5".
        String champion = m.league;
        if (!upcoming && !m.dateLabel.isEmpty() && !statusLabel.contains(m.dateLabel)) {
            if (champion.isEmpty()) champion = m.dateLabel;
            else champion = champion + " · " + m.dateLabel;
        }
        if (!champion.isEmpty()) {
            TextView t = createTextView(ctx, champion, 11f, -3418655, true);
            t.setBackground(createRoundedFill(ctx, -2145901510, 1432255662));
            t.setPadding(dpToPx(ctx, 7), dpToPx(ctx, 2), dpToPx(ctx, 7), dpToPx(ctx, 2));
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END);
            topRow.addView(t);
        }
        rowBar.addView(topRow);

        LinearLayout matchRow = new LinearLayout(ctx);
        matchRow.setOrientation(LinearLayout.HORIZONTAL);
        matchRow.setGravity(Gravity.CENTER_VERTICAL);
        matchRow.setPadding(0, vPad, 0, vPad);

        ImageView logoA = new ImageView(ctx);
        logoA.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoA.setBackground(createRoundedFill(ctx, -1441127110, 1147434123));
        int logoPad = dpToPx(ctx, 3);
        logoA.setPadding(logoPad, logoPad, logoPad, logoPad);
        String teamALogo = m.homeLogo;
        ImageLoader imageLoader = (ImageLoader) panel.target;
        // Placeholder image values are never sent to the loader; the given drawable is shown
        // instead. Real logos are requested at sizePx by sizePx, the same size as the square
        // layout params.
        if (!ContentUtils.isPlaceholderImage(teamALogo)) {
            imageLoader.display(logoA, teamALogo, sizePx, sizePx);
        } else {
            logoA.setImageDrawable(android_phone);
        }
        LinearLayout.LayoutParams lpLogoA = new LinearLayout.LayoutParams(sizePx, sizePx);
        lpLogoA.rightMargin = hGap;
        matchRow.addView(logoA, lpLogoA);

        TextView teamA = createTextView(ctx, m.home, landscape ? 13f : 14f, -460036, true);
        teamA.setMaxLines(2);
        teamA.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lpTa = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        matchRow.addView(teamA, lpTa);

        String score = m.score;
        // A null or blank score shows "vs". Otherwise the score is shown trimmed.
        String scoreText = (score == null || score.trim().isEmpty()) ? "vs" : score.trim();
        // Live cards get their own score colors, matching the colors of the live status badge.
        int scoreFg = live ? -1 : -460036;
        int scoreBg = live ? -861990343 : -870438597;
        int scoreStroke = live ? -33644 : -2140900213;
        TextView scoreBadge = createTextView(ctx, scoreText, landscape ? 12.5f : 13.5f, scoreFg, true);
        scoreBadge.setBackground(createRoundedFill(ctx, scoreBg, scoreStroke));
        scoreBadge.setPadding(dpToPx(ctx, 9), dpToPx(ctx, 3), dpToPx(ctx, 9), dpToPx(ctx, 3));
        scoreBadge.setSingleLine(true);
        LinearLayout.LayoutParams lpScore = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpScore.leftMargin = hGap;
        lpScore.rightMargin = hGap;
        matchRow.addView(scoreBadge, lpScore);

        TextView teamB = createTextView(ctx, m.away, landscape ? 13f : 14f, -460036, true);
        teamB.setGravity(Gravity.END);
        teamB.setMaxLines(2);
        teamB.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lpTb = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        matchRow.addView(teamB, lpTb);

        ImageView logoB = new ImageView(ctx);
        logoB.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoB.setBackground(createRoundedFill(ctx, -1441127110, 1147434123));
        logoB.setPadding(logoPad, logoPad, logoPad, logoPad);
        String teamBLogo = m.awayLogo;
        if (!ContentUtils.isPlaceholderImage(teamBLogo)) {
            imageLoader.display(logoB, teamBLogo, sizePx, sizePx);
        } else {
            logoB.setImageDrawable(android_phone);
        }
        LinearLayout.LayoutParams lpLogoB = new LinearLayout.LayoutParams(sizePx, sizePx);
        lpLogoB.leftMargin = hGap;
        matchRow.addView(logoB, lpLogoB);
        rowBar.addView(matchRow);

        LinearLayout bottomRow = new LinearLayout(ctx);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout channels = new LinearLayout(ctx);
        channels.setOrientation(LinearLayout.HORIZONTAL);
        channels.setGravity(Gravity.CENTER_VERTICAL);

        // Chips come from the channels list, trimmed, with empty entries and repeats dropped while
        // first-seen order is kept. A null entry counts as empty.
        List<String> chips = new ArrayList<>();
        for (int i = 0; i < m.channels.size(); i++) {
            String channelName = m.channels.get(i) != null ? ((String) m.channels.get(i)).trim() : "";
            if (!channelName.isEmpty() && !chips.contains(channelName)) chips.add(channelName);
        }
        // The free-text field is used only when the list gave no chip. It is split on commas,
        // slashes, pipes, semicolons, ampersands and the whole words "e" or "and". Example: "TV1 e
        // TV2 / TV1" gives TV1 and TV2.
        if (chips.isEmpty() && m.tvChannels != null && !m.tvChannels.trim().isEmpty()) {
            for (String piece : m.tvChannels.split("\\s*(?:,|/|\\||;|&|\\be\\b|\\band\\b)\\s*")) {
                String channelName = piece != null ? piece.trim() : "";
                if (!channelName.isEmpty() && !chips.contains(channelName)) chips.add(channelName);
            }
        }
        // Landscape cards show at most two chips and portrait cards three, followed by a "+N"
        // counter for the rest. Example: five chips in portrait show three chips and "+2".
        int maxChips = landscape ? 2 : 3;
        if (!chips.isEmpty()) {
            int shown = Math.min(maxChips, chips.size());
            for (int i = 0; i < shown; i++) {
                TextView chip = createTextView(ctx, chips.get(i), 10.5f, -3418655, true);
                chip.setBackground(createRoundedFill(ctx, -870438597, -2140900213));
                chip.setPadding(dpToPx(ctx, 7), dpToPx(ctx, 2), dpToPx(ctx, 7), dpToPx(ctx, 2));
                chip.setSingleLine(true);
                chip.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = dpToPx(ctx, 5);
                channels.addView(chip, lp);
            }
            if (chips.size() > maxChips) {
                TextView more = createTextView(ctx, "+" + (chips.size() - maxChips), 10.5f, -7035976, true);
                more.setBackground(createRoundedFill(ctx, -1441258954, 1717859467));
                more.setPadding(dpToPx(ctx, 6), dpToPx(ctx, 2), dpToPx(ctx, 6), dpToPx(ctx, 2));
                channels.addView(more);
            }
        } else {
            TextView channelTag = createTextView(ctx, "Canais esportivos", 10.5f, -7035976, false);
            channelTag.setBackground(createRoundedFill(ctx, -1726603212, 1430738281));
            channelTag.setPadding(dpToPx(ctx, 7), dpToPx(ctx, 2), dpToPx(ctx, 7), dpToPx(ctx, 2));
            channelTag.setSingleLine(true);
            channels.addView(channelTag);
        }
        LinearLayout.LayoutParams lpCh = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpCh.rightMargin = dpToPx(ctx, 8);
        bottomRow.addView(channels, lpCh);

        String ctaLabel = landscape ? "Assistir ▸" : "Assistir / Buscar canal ▸";
        LinearLayout cta = createLabeledButton(ctx, 13, ctaLabel, true);
        // Keeps the button out of focus traversal. Its click runs the same listener that is set on
        // rowBar.
        cta.setFocusable(false);
        cta.setMinimumHeight(dpToPx(ctx, 30));
        cta.setPadding(dpToPx(ctx, 10), dpToPx(ctx, 4), dpToPx(ctx, 10), dpToPx(ctx, 4));
        // Runs after createLabeledButton so the 11.5sp size set on the button's child text views
        // is the one that stays.
        enlargeLabels(cta);
        cta.setOnClickListener(watchListener);
        bottomRow.addView(cta);

        rowBar.addView(bottomRow);
    }

    /**
     * Returns false for a null match and true when the filter is null, "all", or equal to the raw
     * category ignoring case. Otherwise the category is turned into a filter key. Example:
     * category "Basquete" becomes "nba", and a filter "nba" matches. Example: "futebol" with a
     * league whose normalized text contains "libertadores" becomes "sa". Unknown sports such as
     * "tennis" become "other".
     */
    public static boolean matchesCategory(@Nullable MatchInfo match, @Nullable String filter) {
        boolean matches;
        if (match == null) {
            matches = false;
        } else if (filter != null && !"all".equals(filter) && !filter.equalsIgnoreCase(match.category)) {
            String category = match.category;
            String key = category == null ? "" : category.trim().toLowerCase(Locale.US);
            // Maps sport names to the filter keys; soccer is split by competition
            if (!"br_a".equals(key) && !"intl".equals(key) && !"sa".equals(key) && !"nba".equals(key) && !"ufc".equals(key)
                    && !"br_bcd".equals(key) && !"other".equals(key)) {
                // Basketball names become "nba" and fighting sports become "ufc". Categories that
                // are already filter keys skip this mapping.
                if ("basketball".equals(key) || "basquete".equals(key)) {
                    key = "nba";
                } else if ("fighting".equals(key) || "mma".equals(key) || "lutas".equals(key) || "boxe".equals(key)) {
                    key = "ufc";
                } else if (!"motorsport".equals(key) && !"f1".equals(key) && !"tennis".equals(key) && !"tenis".equals(key)
                        && !"nfl".equals(key)
                        && ("soccer".equals(key) || "football".equals(key) || "futebol".equals(key))) {
                    String league = ContentUtils.normalize(match.league);
                    // The league checks run in order, so a league containing "serie b" becomes
                    // br_bcd even when it also contains "brasileir". Only soccer leagues matching
                    // none of the checks become "intl".
                    if (league.contains("libertadores") || league.contains("sul-americana")
                            || league.contains("sudamericana") || league.contains("conmebol")) {
                        key = "sa";
                    } else if (league.contains("serie b") || league.contains("serie c") || league.contains("serie d")) {
                        key = "br_bcd";
                    } else if (league.contains("brasileir") || league.contains("serie a")
                            || league.contains("copa do brasil") || league.contains("paulist")
                            || league.contains("carioca")) {
                        key = "br_a";
                    } else {
                        key = "intl";
                    }
                } else {
                    key = "other";
                }
            }
            // The comparison is case-sensitive against a lowercase key, so only a lowercase filter
            // can match after mapping.
            matches = filter.equals(key);
        } else {
            matches = true;
        }
        return matches;
    }

    /**
     * An empty or null query matches everything. The query is compared as given, without
     * normalizing, against the normalized team names, league, channel text and each listed
     * channel, so it must already be in the form that normalize produces.
     */
    public static boolean matchesQuery(@NonNull MatchInfo match, @Nullable String query) {
        if (query == null || query.isEmpty()) return true;
        if (ContentUtils.normalize(match.home).contains(query) || ContentUtils.normalize(match.away).contains(query)
                || ContentUtils.normalize(match.league).contains(query) || ContentUtils.normalize(match.tvChannels).contains(query)) {
            return true;
        }
        for (int i = 0; i < match.channels.size(); i++) {
            if (ContentUtils.normalize((String) match.channels.get(i)).contains(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only direct children are resized. A TextView nested deeper inside the layout keeps its size.
     */
    public static void enlargeLabels(@NonNull LinearLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
            }
        }
    }

    /**
     * The card can take D-pad focus but is not focusable in touch mode, so a tap clicks it
     * directly instead of focusing it first. The panel must be a dialog-role instance because its
     * host is used as the activity.
     */
    @NonNull
    public static LinearLayout createCardLayout(@NonNull PlayerOverlayMenus panel, boolean landscape) {
        Context ctx = (MainActivity) panel.host;
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        card.setFocusable(true);
        card.setFocusableInTouchMode(false);
        card.setBackground(createStateBackground((MainActivity) panel.host, -653124818, -435482338, 2051497346, 14f, false));
        int cardPad = dpToPx(ctx, landscape ? 10 : 12);
        card.setPadding(cardPad, cardPad, cardPad, cardPad);
        return card;
    }

    /**
     * Deletes children before their directory, because File.delete fails on a directory that is
     * not empty. A null listFiles result, for example after an I/O error, skips the children. A
     * failed delete is silently ignored.
     */
    public static void deleteRecursively(@Nullable File target) {
        if (target == null || !target.exists()) return;
        if (target.isDirectory()) {
            File[] kids = target.listFiles();
            if (kids != null) {
                for (File k : kids) deleteRecursively(k);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        target.delete();
    }

    @Nullable
    public static View findFocusableView(@Nullable View root) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root.isFocusable()) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findFocusableView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Nullable
    public static View findViewByTag(@Nullable View root, @NonNull String tag) {
        if (root == null) return null;
        if (tag.equals(root.getTag()) && root.isFocusable() && root.getVisibility() == View.VISIBLE) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findViewByTag(group.getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    @NonNull
    public static String formatDuration(long seconds) {
        long safe = Math.max(0, seconds);
        long h = safe / 3600;
        long m = (safe % 3600) / 60;
        long s = safe % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Adds up the lengths of regular files, recursing into directories, which add nothing
     * themselves. Missing or null files count as 0, and an unreadable directory listing adds
     * nothing.
     */
    public static long sizeOf(@Nullable File target) {
        if (target == null || !target.exists()) return 0;
        if (target.isFile()) return target.length();
        long total = 0;
        File[] kids = target.listFiles();
        if (kids != null) {
            for (File k : kids) total += sizeOf(k);
        }
        return total;
    }

    @NonNull
    public TextView createSectionTitle(@NonNull String title) {
        Context ctx = ((MainActivity) this.host);
        TextView tv = createTextView(ctx, title, 13.5f, -33644, true);
        tv.setPadding(0, dpToPx(ctx, 12), 0, dpToPx(ctx, 6));
        return tv;
    }

    /**
     * Shows the detail dialog for a catalog item. Series-like items get a dialog of fixed height,
     * and their episodes load asynchronously with ContentTask mode 1 into an EpisodePanelCallback.
     * Movies get a scrolling body that is filled at once by bindMovieInfo, plus resume buttons,
     * and the full details load with mode 0 into a DetailCallback. The dialog is shown before the
     * load starts, so the callbacks update views that are already on screen.
     */
    public void showTitleDetails(@NonNull CatalogItem primaryItem, @NonNull MainActivityEventListener listener) {
        CatalogItem item = primaryItem;
        boolean hasParentSeries = item.parentId != null && !item.parentId.isEmpty();
        // Episodes, and items with a parent series (parentId), use the series layout.
        boolean displayAsSeries = "episode".equals(item.kind) || hasParentSeries;
        // Series layout covers kind "series", kind "episode", and any item with a non-empty
        // parentId.
        boolean isDirectSeriesItem = "series".equals(item.kind) || displayAsSeries;

        String details = displayAsSeries ? item.name : "";
        // The copy takes the series id (an episode item keeps it in parentId, and its name is the
        // series name) and carries type "series", so favorites and the loader act on the series.
        // details keeps the item name for the callback.
        CatalogItem mutable = item;
        // The series copy is made only when a parentId exists. An "episode" item without a parent
        // keeps its own id and kind, and favorites and loading then act on it directly.
        if (displayAsSeries && hasParentSeries) {
            // Episodes are shown through their parent series
            mutable = new CatalogItem();
            mutable.id = item.parentId;
            mutable.kind = "series";
            mutable.name = item.name;
            mutable.imageUrl = item.imageUrl;
            mutable.categoryId = item.categoryId;
            mutable.plot = item.plot;
            mutable.rating = item.rating;
            mutable.year = item.year;
            mutable.genre = item.genre;
            mutable.cast = item.cast;
            mutable.director = item.director;
            mutable.containerExtension = item.containerExtension;
            mutable.parentId = item.parentId;
            mutable.addedAt = item.addedAt;
            mutable.directSource = item.directSource;
        }

        Context ctx = (MainActivity) this.host;
        boolean narrowScreen = UiUtils.isNarrowScreen(ctx);
        boolean landscape = UiUtils.isLandscape(ctx);
        // compactHeight applies only when the configuration reports a height from 1 to 460 dp. A
        // height of 0 counts as not compact.
        int displayHeightPx = ctx.getResources().getDisplayMetrics().heightPixels;
        int screenHeightDp = ctx.getResources().getConfiguration().screenHeightDp;
        boolean compactHeight = screenHeightDp > 0 && screenHeightDp <= 460;
        Dialog dialog = createDialog();

        // One-element holder shared by the key listener and the later callbacks. The listener is
        // installed now, and the watch button is stored in the holder once it exists.
        LinearLayout[] liveRowHolder = new LinearLayout[1];
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        // Dialog keeps a single key listener, so this replaces the DismissKeyListener that
        // createDialog installed.
        dialog.setOnKeyListener(new RemoteKeyListener(dialog, root, liveRowHolder));

        LinearLayout panel = createPanel(item.name, dialog);
        if (isDirectSeriesItem) {
            int panelPad = dpToPx(ctx, (narrowScreen || compactHeight) ? 12 : 16);
            panel.setPadding(panelPad, panelPad, panelPad, panelPad);
        }

        LinearLayout topRow = new LinearLayout(ctx);

        // In the series layout, root gets height 0 with weight 1 so it takes whatever height the
        // fixed-height panel has left below the top row.
        if (isDirectSeriesItem) {
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            topParams.topMargin = dpToPx(ctx, compactHeight ? 8 : 10);
            panel.addView(topRow, topParams);

            root.setPadding(0, dpToPx(ctx, compactHeight ? 6 : 10), 0, 0);
            panel.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        } else {
            ScrollView panelScroll = new ScrollView(ctx);
            panelScroll.setVerticalScrollBarEnabled(true);
            int panelContentHeight = Math.round(displayHeightPx * 0.78f);
            LinearLayout.LayoutParams panelScrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelContentHeight);
            panelScrollParams.topMargin = dpToPx(ctx, 12);
            panelScroll.setLayoutParams(panelScrollParams);

            LinearLayout movieContent = new LinearLayout(ctx);
            movieContent.setOrientation(LinearLayout.VERTICAL);
            panelScroll.addView(movieContent);
            panel.addView(panelScroll);

            topRow.setOrientation(narrowScreen ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            movieContent.addView(topRow);

            root.setPadding(0, dpToPx(ctx, 14), 0, 0);
            movieContent.addView(root);
        }

        ImageView poster = new ImageView(ctx);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackgroundColor(-15458766);
        // Series posters use fixed dp sizes chosen by compactHeight, narrowScreen and landscape in
        // that order. Movie posters keep a 1 to 1.48 ratio: a width of 504 px gives a height of
        // round(745.92) = 746 px.
        int posterWidth = isDirectSeriesItem
                ? dpToPx(ctx, compactHeight ? 72 : (narrowScreen ? 84 : (landscape ? 98 : 104)))
                : dpToPx(ctx, narrowScreen ? 120 : 168);
        int posterHeight = isDirectSeriesItem
                ? dpToPx(ctx, compactHeight ? 104 : (narrowScreen ? 122 : (landscape ? 144 : 152)))
                : Math.round(posterWidth * 1.48f);
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(posterWidth, posterHeight);
        // A narrow movie layout stacks the poster above the text, so it needs a bottom margin.
        // Every other case puts the text to its right.
        if (!isDirectSeriesItem && narrowScreen) {
            posterParams.bottomMargin = dpToPx(ctx, 12);
        } else {
            posterParams.rightMargin = dpToPx(ctx, (narrowScreen || compactHeight) ? 10 : 14);
        }
        poster.setLayoutParams(posterParams);

        String posterUrl = item.imageUrl;
        // An empty URL leaves only the dark background color. Any other URL is requested at 320 by
        // 480.
        if (!posterUrl.isEmpty()) {
            ((ImageLoader) this.target).display(poster, posterUrl, 320, 480);
        }
        topRow.addView(poster);

        LinearLayout metaBox = new LinearLayout(ctx);
        metaBox.setOrientation(LinearLayout.VERTICAL);
        // When the top row is horizontal, the text column takes the remaining width by weight. In
        // the narrow movie layout the row is vertical, so the column spans the full width instead.
        boolean fillTopRowWidth = isDirectSeriesItem || !narrowScreen;
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                fillTopRowWidth ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                fillTopRowWidth ? 1f : 0f);
        metaBox.setLayoutParams(metaParams);
        topRow.addView(metaBox);

        // The placeholder stays until bindMovieInfo or the load callback replaces it.
        TextView metaView = createTextView(ctx, "Carregando ficha técnica...", isDirectSeriesItem && compactHeight ? 11.5f : 12.5f, -33644, true);
        metaBox.addView(metaView);

        TextView plotView = createTextView(ctx, !item.plot.isEmpty() ? item.plot : "", isDirectSeriesItem && compactHeight ? 12f : 13f, -3418655, false);
        if (isDirectSeriesItem) {
            plotView.setMaxLines(compactHeight ? 2 : (narrowScreen ? 3 : 4));
            plotView.setEllipsize(TextUtils.TruncateAt.END);
            plotView.setPadding(0, dpToPx(ctx, 4), 0, dpToPx(ctx, 4));
        } else {
            plotView.setPadding(0, dpToPx(ctx, 8), 0, dpToPx(ctx, 8));
        }
        metaBox.addView(plotView);

        TextView creditsView = createTextView(ctx, "", 11f, -7035976, false);
        if (isDirectSeriesItem) {
            creditsView.setMaxLines(compactHeight ? 1 : 2);
            creditsView.setEllipsize(TextUtils.TruncateAt.END);
        }
        metaBox.addView(creditsView);

        LinearLayout buttonsRow = new LinearLayout(ctx);
        buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonsRow.setPadding(0, dpToPx(ctx, isDirectSeriesItem ? (compactHeight ? 6 : 8) : 12), 0, 0);
        metaBox.addView(buttonsRow);

        // The series dialog is capped at 86% of the display height so root has a fixed height to
        // divide. The movie dialog wraps its content, which scrolls inside.
        if (isDirectSeriesItem) {
            showDialogSized(dialog, panel, 820, Math.round(displayHeightPx * 0.86f));
        } else {
            showDialogWidth(dialog, panel, 820);
        }
        showIfAlive(dialog);

        // Favorites act on the series copy for series-like items and on the item itself for
        // movies. The button's icon and label follow the state at the moment it is built.
        CatalogItem targetItem = isDirectSeriesItem ? mutable : item;
        MainActivity activity = listener.activity;
        LinearLayout btnFav = createLabeledButton(ctx, activity.contentManager.isFavorite(targetItem) ? 6 : 5,
                activity.contentManager.isFavorite(targetItem) ? "Favoritado" : "Favoritar", false);
        btnFav.setOnClickListener(new ActionClickListener(listener, targetItem, btnFav, 3));

        ContentRepository client = (ContentRepository) this.source;

        if (isDirectSeriesItem) {
            buttonsRow.addView(btnFav);

            EpisodePanelCallback callback = new EpisodePanelCallback(this, dialog, mutable, poster, metaView, plotView, creditsView, details, btnFav, liveRowHolder, buttonsRow, root, listener, item);
            client.client.submitTask(new ContentTask(client, mutable, 1), callback);
        } else {
            bindMovieInfo(item, metaView, plotView, creditsView);

            // currentMovieHolder lets the button listeners read whichever item DetailCallback
            // stores in it later. movieLiveRowHolder keeps the watch and restart buttons in slots
            // 0 and 1. The watch button is also copied into liveRowHolder for the dialog's key
            // listener.
            CatalogItem[] currentMovieHolder = {item};
            LinearLayout[] movieLiveRowHolder = new LinearLayout[2];
            updateResumeButtons(dialog, buttonsRow, item, currentMovieHolder, movieLiveRowHolder, btnFav, listener, true);
            liveRowHolder[0] = movieLiveRowHolder[0];

            DetailCallback callback = new DetailCallback(this, dialog, poster, metaView, plotView, creditsView, buttonsRow, currentMovieHolder, movieLiveRowHolder, btnFav, listener, liveRowHolder);
            client.client.submitTask(new ContentTask(client, item, 0), callback);
        }
    }

    /**
     * Confirms switching on a lower-latency live mode. onAwtRobot goes only to the confirm
     * button's listener, and Cancel just closes the dialog. Focus starts on Cancel, and explicit
     * left and right ids link the two buttons.
     */
    public void showSoccerModeDialog(@NonNull Runnable onAwtRobot) {
        Dialog dialog = createDialog();
        LinearLayout panel = createPanel("Ativar Modo Futebol?", dialog);
        Context ctx = (MainActivity) this.host;

        TextView heading = createTextView(ctx, "VIVA TV / AO VIVO", 11f, -33644, true);
        heading.setPadding(0, dpToPx(ctx, 10), 0, dpToPx(ctx, 4));
        panel.addView(heading);

        TextView warning = createTextView(ctx,
                "O Modo Futebol procura deixar o vídeo mais próximo da transmissão ao vivo.\n\n" +
                "Isso aumenta a chance de travamentos e pausas para carregar, principalmente em redes ou transmissões instáveis.\n\n" +
                "O resultado depende da transmissão e da sua conexão.", 13.5f, -3418655, false);
        warning.setPadding(0, 0, 0, dpToPx(ctx, 16));
        panel.addView(warning);

        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);

        LinearLayout btnCancel = createLabeledButton(ctx, 0, "Cancelar", false);
        btnCancel.setId(View.generateViewId());
        LinearLayout.LayoutParams lpCancel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpCancel.rightMargin = dpToPx(ctx, 10);
        btnCancel.setLayoutParams(lpCancel);
        btnCancel.setOnClickListener(new DismissClickListener(dialog, 1));
        buttons.addView(btnCancel);

        LinearLayout btnOk = createLabeledButton(ctx, 25, "Entendi, ativar", true);
        btnOk.setId(View.generateViewId());
        btnCancel.setNextFocusRightId(btnOk.getId());
        btnOk.setNextFocusLeftId(btnCancel.getId());
        btnOk.setOnClickListener(new ItemClickListener(dialog, onAwtRobot, 2));
        buttons.addView(btnOk);

        panel.addView(buttons);

        showDialogWidth(dialog, panel, 500);
        showIfAlive(dialog);
        btnCancel.post(new FocusOnShowRunnable(dialog, btnCancel, 1));
    }

    /**
     * Opens the program guide. programs starts empty and is shared by the adapter and the
     * FocusLayoutListener that receives the ContentTask mode 3 result, so the list can be filled
     * without creating a new adapter.
     */
    public void showFullGuide(@NonNull CatalogItem item, @NonNull MainActivityEventListener listener) {
        Dialog dialog = createDialog();
        LinearLayout panel = createPanel("Guia Completo — " + item.name, dialog);
        Context ctx = (MainActivity) this.host;

        TextView status = createTextView(ctx, "Carregando programação e replay...", 12.5f, -7035976, false);
        status.setPadding(0, dpToPx(ctx, 8), 0, dpToPx(ctx, 8));
        panel.addView(status);

        ArrayList programs = new ArrayList<>();
        RecyclerView lstGuide = new RecyclerView(ctx);
        lstGuide.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false));
        int dpH = ctx.getResources().getDisplayMetrics().heightPixels;
        int lh = Math.round(dpH * 0.62f);
        LinearLayout.LayoutParams lpList = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, lh);
        lstGuide.setLayoutParams(lpList);

        ContentRepository client = (ContentRepository) this.source;
        AppPrefs repo = client.store;
        // Guide times use a 24-hour clock when showControls is set, and a 12-hour clock with an
        // AM/PM marker otherwise.
        String timeFmt = repo.getPlayerSettings().showControls ? "dd/MM HH:mm" : "dd/MM h:mm a";
        SimpleDateFormat df = new SimpleDateFormat(timeFmt, Locale.getDefault());

        ListItemAdapter adapter = new ListItemAdapter(this, programs, df, dialog, listener, item);
        lstGuide.setAdapter(adapter);
        panel.addView(lstGuide);

        showDialogWidth(dialog, panel, 740);
        showIfAlive(dialog);

        FocusLayoutListener callback = new FocusLayoutListener(this, dialog, programs, adapter, status, lstGuide, 6);
        client.client.submitTask(new ContentTask(client, item, 3), callback);
    }

    /**
     * A plain message with one close button, which receives focus once the dialog is shown.
     */
    public void showInfoDialog(@NonNull String title, @NonNull String message) {
        Dialog dialog = createDialog();
        LinearLayout panel = createPanel(title, dialog);
        Context ctx = (MainActivity) this.host;

        TextView body = createTextView(ctx, message, 13.5f, -3418655, false);
        body.setPadding(0, dpToPx(ctx, 12), 0, dpToPx(ctx, 16));
        panel.addView(body);

        LinearLayout btnClose = createLabeledButton(ctx, 0, "Entendi", true);
        btnClose.setOnClickListener(new DismissClickListener(dialog, 0));
        panel.addView(btnClose);

        showDialogWidth(dialog, panel, 480);
        showIfAlive(dialog);
        btnClose.post(new FocusOnShowRunnable(dialog, btnClose, 0));
    }

    /**
     * Builds a numeric PIN pad. The pin buffer, the error flag and the mask updater are shared by
     * every key button, the dialog key listener and the submit action, so touch, D-pad and
     * hardware digits all edit the same entry. onRequest goes to the submit action together with
     * the dialog.
     */
    public void showPinDialog(@NonNull String title, @NonNull Runnable onRequest) {
        Dialog dialog = createDialog();
        LinearLayout panel = createPanel(title, dialog);
        Context ctx = (MainActivity) this.host;

        ScrollView pinScroll = new ScrollView(ctx);
        pinScroll.setVerticalScrollBarEnabled(false);
        pinScroll.setFocusable(false);
        LinearLayout pinContent = new LinearLayout(ctx);
        pinContent.setOrientation(LinearLayout.VERTICAL);
        pinScroll.addView(pinContent, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(pinScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The single buffer holding the digits typed so far. maskUpdater redraws pinDisplay from
        // it.
        StringBuilder pin = new StringBuilder();

        TextView pinDisplay = createTextView(ctx, "○  ○  ○  ○", 22f, -1, true);
        pinDisplay.setGravity(Gravity.CENTER);
        pinDisplay.setPadding(0, dpToPx(ctx, 14), 0, dpToPx(ctx, 8));
        pinContent.addView(pinDisplay);

        AppPrefs settingsRepo = ((ContentRepository) this.source).store;
        // The default PIN hint appears only while isDefaultPin reports true.
        if (settingsRepo.isDefaultPin()) {
            TextView hint = createTextView(ctx, "PIN padrão inicial: 0000", 11.5f, -7035976, false);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, 0, 0, dpToPx(ctx, 6));
            pinContent.addView(hint);
        }

        TextView msg = createTextView(ctx, "", 12f, -33644, false);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(0, 0, 0, dpToPx(ctx, 10));
        pinContent.addView(msg);

        CallbackRunner maskUpdater = new CallbackRunner(pin, pinDisplay, 8);
        // One-element flag that the key listeners and the submit action read and write together.
        boolean[] erro = new boolean[1];
        DeferredAction submitPin = new DeferredAction(this, erro, pin, msg, dialog, onRequest, maskUpdater);

        // Keypad: 4 rows x 3 columns
        String[][] layout = {{"1","2","3"},{"4","5","6"},{"7","8","9"},{"⌫","0","OK"}};
        LinearLayout[][] btns = new LinearLayout[4][3];
        LinearLayout firstButton = null;

        for (int r = 0; r < 4; r++) {
            LinearLayout rowLayout = new LinearLayout(ctx);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpRow.bottomMargin = dpToPx(ctx, 8);
            rowLayout.setLayoutParams(lpRow);

            for (int c = 0; c < 3; c++) {
                String label = layout[r][c];
                // Only the OK key is built as a primary button. Every key gets its own view id so
                // the focus links below can refer to it.
                LinearLayout btn = createLabeledButton(ctx, 0, label, "OK".equals(label));
                btn.setId(View.generateViewId());
                btns[r][c] = btn;
                if ("1".equals(label) && firstButton == null) firstButton = btn;

                LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(0, dpToPx(ctx, 46), 1f);
                lpBtn.leftMargin = dpToPx(ctx, 4);
                lpBtn.rightMargin = dpToPx(ctx, 4);
                btn.setLayoutParams(lpBtn);

                btn.setOnClickListener(new MultiActionClickListener(erro, msg, label, pin, maskUpdater, submitPin, 4));
                rowLayout.addView(btn);
            }
            pinContent.addView(rowLayout);
        }

        // Arrow-key navigation inside the keypad grid
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 3; c++) {
                View v = btns[r][c];
                // Focus does not wrap at the edges: at a border the next-focus id points back to
                // the same key. Example: right from "3" stays on "3", and down from "8" reaches
                // "0".
                v.setNextFocusLeftId(btns[r][c > 0 ? c - 1 : c].getId());
                v.setNextFocusRightId(btns[r][c < 2 ? c + 1 : c].getId());
                v.setNextFocusUpId(btns[r > 0 ? r - 1 : r][c].getId());
                v.setNextFocusDownId(btns[r < 3 ? r + 1 : r][c].getId());
            }
        }

        // Replaces the DismissKeyListener from createDialog so that hardware keys reach the PIN
        // logic.
        dialog.setOnKeyListener(new PinKeyListener(dialog, erro, msg, pin, maskUpdater, submitPin));

        showDialogWidth(dialog, panel, 380);
        showIfAlive(dialog);
        if (firstButton != null) {
            // Focus goes to "1" after the dialog is shown. firstButton is always set, because "1"
            // is the first label of the keypad.
            firstButton.post(new FocusOnShowRunnable(dialog, firstButton, 8));
        }
    }

    /**
     * Builds the playback settings in a scroll view of 68% of the display height: aspect ratio,
     * the live format row for live streams, speed, brightness, sleep timer, the next-episode
     * option, audio tracks and embedded subtitles. Each listener receives the shared settings
     * object and callback, so a change takes effect through the callback rather than through this
     * builder.
     */
    public void showPlaybackSettings(@Nullable VideoPlayerView vp, @Nullable StreamInfo stream, @NonNull MainActivityEventListener callback) {
        Dialog dialog = createDialog();
        LinearLayout panel = createPanel("Ajustes de Reprodução", dialog);
        Context ctx = (MainActivity) this.host;

        ScrollView scroll = new ScrollView(ctx);
        int dpH = ctx.getResources().getDisplayMetrics().heightPixels;
        int maxH = Math.round(dpH * 0.68f);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxH));

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dpToPx(ctx, 10), 0, 0);
        scroll.addView(content);
        panel.addView(scroll);

        AppPrefs prefs = ((ContentRepository) this.source).store;
        PlayerSettings settings = prefs.getPlayerSettings();

        content.addView(createSectionTitle("Proporção de tela"));
        HorizontalScrollView scrFit = new HorizontalScrollView(ctx);
        scrFit.setHorizontalScrollBarEnabled(false);
        LinearLayout grpFit = new LinearLayout(ctx);
        grpFit.setOrientation(LinearLayout.HORIZONTAL);
        scrFit.addView(grpFit);

        String[][] fitOpts = {
                {"contain", "Original"},
                {"fill", "Tela Inteira"},
                {"cover", "Zoom"},
                {"16:9", "16:9"},
                {"4:3", "4:3"},
                {"21:9", "21:9"}
        };
        LinearLayout firstFitBtn = null;
        for (String[] opt : fitOpts) {
            // The button whose key equals the stored fitMode is built as selected. The first
            // button gets the initial focus.
            LinearLayout btn = createLabeledButton(ctx, 0, opt[1], opt[0].equals(settings.fitMode));
            if (firstFitBtn == null) firstFitBtn = btn;
            LinearLayout.LayoutParams lpFit = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpFit.rightMargin = dpToPx(ctx, 8);
            btn.setLayoutParams(lpFit);
            btn.setOnClickListener(new AspectDialogClickListener(this, settings, opt, callback, dialog, 0));
            grpFit.addView(btn);
        }
        content.addView(scrFit);

        if (firstFitBtn != null) {
            firstFitBtn.post(new FocusOnShowRunnable(dialog, firstFitBtn, 4));
        }

        //  Live Mode Engine (Apenas p/ liveTV)
        if (stream != null && stream.isLive) {
            // This row appears only for a live stream. Each option passes its key and label pair
            // to the listener as mode 1.
            content.addView(createSectionTitle("Formato ao vivo"));
            LinearLayout grpLive = new LinearLayout(ctx);
            grpLive.setOrientation(LinearLayout.HORIZONTAL);
            String[][] liveOpts = {
                    {"auto", "Automático"},
                    {"hls", "HLS (.m3u8)"},
                    {"ts", "MPEG-TS (.ts)"}
            };
            for (String[] opt : liveOpts) {
                LinearLayout btn = createLabeledButton(ctx, 0, opt[1], opt[0].equals(settings.audioTrack));
                LinearLayout.LayoutParams lpLive = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpLive.rightMargin = dpToPx(ctx, 8);
                btn.setLayoutParams(lpLive);
                btn.setOnClickListener(new AspectDialogClickListener(this, settings, opt, callback, dialog, 1));
                grpLive.addView(btn);
            }
            HorizontalScrollView scrLive = new HorizontalScrollView(ctx);
            scrLive.setHorizontalScrollBarEnabled(false);
            scrLive.setFocusable(false);
            scrLive.addView(grpLive, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(scrLive, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The speed row appears only for non-live streams whose source is not live
        // (crossProtocolRedirects), on API 23 or later.
        if (stream != null && !stream.isLive && vp != null
                && vp.source != null
                && !vp.source.crossProtocolRedirects
                && Build.VERSION.SDK_INT >= 23) {

            content.addView(createSectionTitle("Velocidade de reprodução"));
            LinearLayout rowSpeed = new LinearLayout(ctx);
            rowSpeed.setOrientation(LinearLayout.HORIZONTAL);
            float[] speeds = {0.75f, 1f, 1.25f, 1.5f, 2f};
            float currentSpeed = vp.playbackSpeed;

            for (float sp : speeds) {
                // The selected speed is matched within 0.05, so a current speed of 1.24 highlights
                // 1.25. Labels come from String.valueOf, so 1f shows as "1.0x" and 0.75f as
                // "0.75x".
                LinearLayout btnSp = createLabeledButton(ctx, 0, String.valueOf(sp) + "x", Math.abs(currentSpeed - sp) < 0.05f);
                LinearLayout.LayoutParams lpSp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpSp.rightMargin = dpToPx(ctx, 8);
                btnSp.setLayoutParams(lpSp);
                btnSp.setOnClickListener(new SpeedDialogClickListener(callback, sp, dialog));
                rowSpeed.addView(btnSp);
            }
            HorizontalScrollView scrSpeed = new HorizontalScrollView(ctx);
            scrSpeed.setHorizontalScrollBarEnabled(false);
            scrSpeed.setFocusable(false);
            scrSpeed.addView(rowSpeed, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(scrSpeed, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        //  Brightness Controls Options
        TextView header4 = createSectionTitle("Brilho da tela (" + AppPrefs.clampBrightness(settings.brightness) + "%)");
        content.addView(header4);

        HorizontalScrollView scrBright = new HorizontalScrollView(ctx);
        scrBright.setHorizontalScrollBarEnabled(false);
        LinearLayout grpBright = new LinearLayout(ctx);
        grpBright.setOrientation(LinearLayout.HORIZONTAL);
        scrBright.addView(grpBright);

        int[] brightLevels = {100, 90, 80, 70, 60, 50, 40, 30, 20, 10};
        ArrayList brightBtns = new ArrayList<>();
        // One-element holder so the step and preset listeners, created before the updater, can
        // call it. It is filled only after brightBtns holds every preset button.
        final Runnable[] refreshBright = new Runnable[1];

        //  "-10%"
        LinearLayout btnDec = createLabeledButton(ctx, 0, "-10%", false);
        LinearLayout.LayoutParams lpDec = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpDec.rightMargin = dpToPx(ctx, 8);
        btnDec.setLayoutParams(lpDec);
        btnDec.setOnClickListener(new BrightnessClickListener(this, settings, callback, refreshBright, 0));
        grpBright.addView(btnDec);

        //  "+10%"
        LinearLayout btnInc = createLabeledButton(ctx, 0, "+10%", false);
        LinearLayout.LayoutParams lpInc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpInc.rightMargin = dpToPx(ctx, 8);
        btnInc.setLayoutParams(lpInc);
        btnInc.setOnClickListener(new BrightnessClickListener(this, settings, callback, refreshBright, 1));
        grpBright.addView(btnInc);

        for (int val : brightLevels) {
            // Presets are highlighted only on exact equality, so a stored value of 75 highlights
            // none of them.
            LinearLayout btn = createLabeledButton(ctx, 0, val + "%", settings.brightness == val);
            LinearLayout.LayoutParams lpBrightness = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpBrightness.rightMargin = dpToPx(ctx, 8);
            btn.setLayoutParams(lpBrightness);
            brightBtns.add(btn);
            btn.setOnClickListener(new SelectionClickListener(this, settings, val, callback, refreshBright, 0));
            grpBright.addView(btn);
        }
        refreshBright[0] = new BrightnessUpdater(this, settings, header4, brightBtns, brightLevels);
        content.addView(scrBright);

        // Sleep timer
        content.addView(createSectionTitle("Despertador (Sleep Timer)"));
        HorizontalScrollView scrSleep = new HorizontalScrollView(ctx);
        scrSleep.setHorizontalScrollBarEnabled(false);
        LinearLayout grpSleep = new LinearLayout(ctx);
        grpSleep.setOrientation(LinearLayout.HORIZONTAL);
        scrSleep.addView(grpSleep);

        // The last sleep choice comes from the activity. The -1 option is offered only when a
        // stream exists and is not live.
        int savedSleep = callback.activity.sleepMinutes;
        int[] sleepOpts;
        if (stream == null || stream.isLive) {
            sleepOpts = new int[]{0, 15, 30, 45, 60, 90, 120};
        } else {
            // -1 stops at the end of the episode
            sleepOpts = new int[]{0, 15, 30, 45, 60, 90, 120, -1};
        }

        ArrayList sleepBtns = new ArrayList<>();
        ArrayList sleepValues = new ArrayList<>();

        for (int min : sleepOpts) {
            String label;
            // 0 is labeled as off, any negative value as the end of the episode, and positive
            // values as minutes.
            if (min == 0) label = "Desligado";
            else if (min < 0) label = "Fim do episódio";
            else label = String.valueOf(min) + " min";

            LinearLayout btnS = createLabeledButton(ctx, 0, label, savedSleep == min);
            LinearLayout.LayoutParams lpS = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpS.rightMargin = dpToPx(ctx, 8);
            btnS.setLayoutParams(lpS);
            sleepBtns.add(btnS);
            sleepValues.add(min);

            final int selectedDelay = min;
            // sleepBtns and sleepValues are filled in parallel, so index i in one matches index i
            // in the other when a listener updates the selection.
            btnS.setOnClickListener(new SelectionClickListener(this, callback, selectedDelay, sleepBtns, sleepValues));
            grpSleep.addView(btnS);
        }
        content.addView(scrSleep);

        // The automatic next-episode option appears only for a stream that is not live and whose
        // item has kind "episode".
        if (stream != null && !stream.isLive) {
            CatalogItem item = stream.mediaItem;
            if (item != null && "episode".equals(item.kind)) {
                CheckBox rowSw = createCheckBox("Próximo episódio automático ao finalizar", settings.showNextButton);
                rowSw.setOnClickListener(new ActionClickListener(this, settings, rowSw, 4));
                content.addView(rowSw);
            }
        }

        // Without a player the list is empty, so the audio section shows only the default message
        // and the subtitle section shows only the selected off button.
        List<MediaTrack> audioTracks = vp != null ? vp.listTracks() : Collections.emptyList();
        content.addView(createSectionTitle("Faixas de Áudio"));
        ArrayList audioBtns = new ArrayList<>();
        ArrayList audioTags = new ArrayList<>();
        boolean renderedAudio = false;
        for (MediaTrack audioTrack : audioTracks) {
            // type 1: audio, type 2: text
            if (audioTrack.type != 1 || !audioTrack.supported) continue;
            renderedAudio = true;
            // An empty label falls back to the language, then to the track id. Example: an empty
            // label with language "por" gives "Áudio por".
            String label = audioTrack.label.isEmpty()
                    ? "Áudio " + (audioTrack.language.isEmpty() ? audioTrack.id : audioTrack.language)
                    : audioTrack.label;
            LinearLayout btn = createLabeledButton(ctx, 0, label, audioTrack.selected);
            LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpA.bottomMargin = dpToPx(ctx, 6);
            btn.setLayoutParams(lpA);
            audioBtns.add(btn);
            audioTags.add(audioTrack.id);
            btn.setOnClickListener(new TrackSelectListener(this, vp, audioTrack, callback, audioBtns, audioTags, 0));
            content.addView(btn);
        }
        if (!renderedAudio) {
            content.addView(createTextView(ctx, "Faixa de áudio padrão ativa.", 12.5f, -7035976, false));
        }

        content.addView(createSectionTitle("Legendas Embutidas do Vídeo"));
        // The off button is highlighted only when no supported text track is selected.
        boolean hasEnabledTextTrack = false;
        for (MediaTrack textTrack : audioTracks) {
            if (textTrack.type == 2 && textTrack.supported && textTrack.selected) {
                hasEnabledTextTrack = true;
                break;
            }
        }
        ArrayList subtitleBtns = new ArrayList<>();
        ArrayList subtitleTags = new ArrayList<>();
        LinearLayout btnOff = createLabeledButton(ctx, 0, "Desativar legenda embutida", !hasEnabledTextTrack);
        LinearLayout.LayoutParams lpOff = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpOff.bottomMargin = dpToPx(ctx, 6);
        btnOff.setLayoutParams(lpOff);
        // The off button takes index 0 with the tag "off", and each supported text track is added
        // after it with its id as tag, keeping the buttons and tags aligned.
        subtitleBtns.add(btnOff);
        subtitleTags.add("off");
        btnOff.setOnClickListener(new ActionClickListener3(this, vp, callback, subtitleBtns, subtitleTags, 3));
        content.addView(btnOff);
        for (MediaTrack textTrack : audioTracks) {
            if (textTrack.type != 2 || !textTrack.supported) continue;
            String label = textTrack.label.isEmpty()
                    ? "Legenda " + (textTrack.language.isEmpty() ? textTrack.id : textTrack.language)
                    : textTrack.label;
            LinearLayout btn = createLabeledButton(ctx, 0, label, textTrack.selected);
            LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpT.bottomMargin = dpToPx(ctx, 6);
            btn.setLayoutParams(lpT);
            subtitleBtns.add(btn);
            subtitleTags.add(textTrack.id);
            btn.setOnClickListener(new TrackSelectListener(this, vp, textTrack, callback, subtitleBtns, subtitleTags, 1));
            content.addView(btn);
        }

        showDialogWidth(dialog, panel, 620);
        showIfAlive(dialog);
    }

    /**
     * Builds the tabbed settings dialog. activeIdx is shared by the tab listeners and the
     * SettingsPanelTask, which rebuilds tabContentBox for the selected tab. The task is run once
     * after the dialog is shown to render the starting tab.
     */
    public void showSettingsMenu(int startTab, @NonNull MainActivityEventListener callback) {
        Dialog dialog = createDialog();
        LinearLayout panel = createPanel("Configurações e Conta", dialog);
        Context ctx = (MainActivity) this.host;

        int[] activeIdx = {startTab};

        //  Tab row
        HorizontalScrollView tabScroll = new HorizontalScrollView(ctx);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.topMargin = dpToPx(ctx, 10);
        scrollParams.bottomMargin = dpToPx(ctx, 10);
        tabScroll.setLayoutParams(scrollParams);

        LinearLayout grpTabs = new LinearLayout(ctx);
        grpTabs.setOrientation(LinearLayout.HORIZONTAL);
        tabScroll.addView(grpTabs);
        panel.addView(tabScroll);

        //  Scrolling container for the active tab
        ScrollView contentScroll = new ScrollView(ctx);
        int contentScrollId = View.generateViewId();
        contentScroll.setId(contentScrollId);
        int dpH = ctx.getResources().getDisplayMetrics().heightPixels;
        int maxH = Math.round(dpH * 0.62f);

        LinearLayout.LayoutParams contentScrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxH);
        contentScroll.setLayoutParams(contentScrollParams);
        LinearLayout tabContentBox = new LinearLayout(ctx);
        tabContentBox.setOrientation(LinearLayout.VERTICAL);
        contentScroll.addView(tabContentBox);
        panel.addView(contentScroll);

        String[] labels = {"Reprodução", "Parental", "Categorias", "Idioma e Hora", "Armazenamento", "Minha Conta"};
        ArrayList tabBtns = new ArrayList<>();
        final Runnable[] refreshTabs = new Runnable[1];

        for (int t = 0; t < labels.length; t++) {
            final int idxTab = t;
            LinearLayout btnTab = createLabeledButton(ctx, 0, labels[t], t == activeIdx[0]);
            LinearLayout.LayoutParams lpTabBtn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpTabBtn.rightMargin = dpToPx(ctx, 8);
            btnTab.setLayoutParams(lpTabBtn);
            // Pressing down from any tab moves focus to the content scroll view, through its
            // generated id.
            btnTab.setNextFocusDownId(contentScrollId);
            btnTab.setOnClickListener(new SelectionClickListener(this, activeIdx, idxTab, tabBtns, refreshTabs, 2));
            tabBtns.add(btnTab);
            grpTabs.addView(btnTab);
        }

        refreshTabs[0] = new SettingsPanelTask(this, tabContentBox, activeIdx, callback, dialog, refreshTabs, 2);

        showDialogWidth(dialog, panel, 800);
        showIfAlive(dialog);
        refreshTabs[0].run();

        // An out-of-range startTab highlights no tab and posts no focus request. The content shown
        // then depends only on the SettingsPanelTask.
        if (activeIdx[0] >= 0 && activeIdx[0] < tabBtns.size()) {
            LinearLayout selectedBtn = (LinearLayout) tabBtns.get(activeIdx[0]);
            selectedBtn.post(new FocusOnShowRunnable(dialog, selectedBtn, 7));
        }
    }

    /**
     * Cast role. Event type 2 first flushes any existing session through pushCastState, which
     * clears current, and then always starts a new session. Every other type reuses the current
     * session or creates one. The event then takes event.d from the session and joins the
     * session's event list, which pushCastState later reports, using c.b minus c.d as the elapsed
     * value.
     */
    public void attachCastSession(@NonNull M_2 event) {
        int type = event.e;
        if (type == 2 && (com.google.android.gms.internal.cast.a_2) this.current != null) {
            pushCastState();
        }
        if (type == 2) {
            this.current = new com.google.android.gms.internal.cast.a_2((z0) this.host, (String) this.target);
        } else {
            this.current = obtainCastSession();
        }
        com.google.android.gms.internal.cast.a_2 session = (com.google.android.gms.internal.cast.a_2) this.current;
        Preconditions.checkNotNull(session);
        event.d = session.h;
        session.b.add(event);
    }

    /**
     * A null Uri cancels any fetch and clears the stored Uri. The same Uri again is ignored so a
     * running fetch is not restarted. A different Uri cancels the previous task and starts a new
     * BitmapFetchTask on the shared thread-pool executor.
     */
    public void setSourceUri(@Nullable Uri uri) {
        if (uri == null) {
            releaseTask();
            return;
        }
        if (!uri.equals((Uri) this.target)) {
            releaseTask();
            this.target = uri;
            ImageHints hint = (ImageHints) this.source;
            int width = hint.getWidthInPixels();
            Context ctx = (Context) this.host;
            int height;
            // The hint size is used only when width and height are both non-zero. Otherwise 0 by 0
            // is passed. Example: ImageHints(-1, 0, 0) takes the second branch.
            if (width != 0 && (height = hint.getHeightInPixels()) != 0) {
                this.current = new BitmapFetchTask(ctx, width, height, this);
            } else {
                this.current = new BitmapFetchTask(ctx, 0, 0, this);
            }
            AsyncTask task = (BitmapFetchTask) this.current;
            Preconditions.checkNotNull(task);
            Uri pending = (Uri) this.target;
            Preconditions.checkNotNull(pending);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{pending});
        }
    }

    /**
     * cancel(true) allows the running task to be interrupted. target is cleared even when no task
     * exists, so the next setSourceUri for any non-null Uri starts a fetch.
     */
    public void releaseTask() {
        AsyncTask task = (BitmapFetchTask) this.current;
        if (task != null) {
            task.cancel(true);
            this.current = null;
        }
        this.target = null;
    }

    @NonNull
    public com.google.android.gms.internal.cast.a_2 obtainCastSession() {
        if ((com.google.android.gms.internal.cast.a_2) this.current == null) {
            com.google.android.gms.internal.cast.a_2 session = new com.google.android.gms.internal.cast.a_2((z0) this.host,
                    (String) this.target);
            this.current = session;
            session.b(1);
        }
        return (com.google.android.gms.internal.cast.a_2) this.current;
    }

    /**
     * Does nothing without a session. Otherwise it first drops the session's binding and listener,
     * then builds one nested report from the session's fields: optional strings only when
     * non-empty, a device record, an app record, and statistics from the event, command, ad-break
     * and map collections. It submits the report and clears current.
     */
    public void pushCastState() {
        int adType = 1;
        com.google.android.gms.internal.cast.a_2 session = (com.google.android.gms.internal.cast.a_2) this.current;
        if (session != null) {
            SessionBinding binding = session.j;
            if (binding != null) {
                binding.listener = null;
                session.j = null;
            }
            h3 eventBuilder = Y0_2.m();
            eventBuilder.a();
            ((Y0_2) eventBuilder.h).o(session.i);
            String str = session.l;
            if (str != null) {
                eventBuilder.a();
                ((Y0_2) eventBuilder.h).t(str);
            }
            h3 deviceBuilder = g2.l();
            if (!TextUtils.isEmpty(session.n)) {
                String str2 = session.n;
                eventBuilder.a();
                ((Y0_2) eventBuilder.h).p(str2);
                String str3 = session.n;
                deviceBuilder.a();
                ((g2) deviceBuilder.h).m(str3);
            }
            if (!TextUtils.isEmpty(session.o)) {
                String str4 = session.o;
                deviceBuilder.a();
                ((g2) deviceBuilder.h).n(str4);
            }
            if (!TextUtils.isEmpty(session.p)) {
                String str5 = session.p;
                deviceBuilder.a();
                ((g2) deviceBuilder.h).o(str5);
            }
            if (!TextUtils.isEmpty(session.q)) {
                String str6 = session.q;
                deviceBuilder.a();
                ((g2) deviceBuilder.h).p(str6);
            }
            if (!TextUtils.isEmpty(session.r)) {
                String str7 = session.r;
                deviceBuilder.a();
                ((g2) deviceBuilder.h).q(str7);
            }
            if (!TextUtils.isEmpty(session.s)) {
                String str8 = session.s;
                deviceBuilder.a();
                ((g2) deviceBuilder.h).r(str8);
            }
            int t = session.t;
            // Maps t values 1 to 5 onto 2 to 6, and every other value, including 0, onto 1.
            // Example: t = 3 gives 4.
            int deviceType = t != 1 ? t != 2 ? t != 3 ? t != 4 ? t != 5 ? 1 : 6 : 5 : 4 : 3 : 2;
            deviceBuilder.a();
            ((g2) deviceBuilder.h).s(deviceType);
            g2 device = (g2) deviceBuilder.c();
            eventBuilder.a();
            ((Y0_2) eventBuilder.h).z(device);
            h3 appBuilder = P0_2.l();
            String www = com.google.android.gms.internal.cast.a_2.w;
            appBuilder.a();
            ((P0_2) appBuilder.h).n(www);
            appBuilder.a();
            ((P0_2) appBuilder.h).m(session.g);
            P0_2 app = (P0_2) appBuilder.c();
            eventBuilder.a();
            ((Y0_2) eventBuilder.h).x(app);
            h3 statsBuilder = g1.l();
            String receiver = (String) session.a.a();
            if (receiver != null) {
                h3 receiverBuilder = r1_2.l();
                receiverBuilder.a();
                ((r1_2) receiverBuilder.h).m(receiver);
                r1_2 receiverInfo = (r1_2) receiverBuilder.c();
                statsBuilder.a();
                ((g1) statsBuilder.h).m(receiverInfo);
            }
            String receiverSessionId = session.k;
            if (receiverSessionId != null) {
                long sessionIdHash;
                try {
                    // Hyphens are removed and at most the first 16 hex characters are parsed, so
                    // the value fits in 64 bits; longValue then gives a signed result. Example:
                    // "12ab-34cd" becomes 0x12ab34cd = 313210061. Characters that are not
                    // hexadecimal log a warning and record 0.
                    String trimmedId = receiverSessionId.replace("-", "");
                    String shortId = trimmedId.substring(0, Math.min(16, trimmedId.length()));
                    sessionIdHash = new BigInteger(shortId, 16).longValue();
                } catch (NumberFormatException e) {
                    Object[] objArr = {receiverSessionId};
                    CastLogger logger = com.google.android.gms.internal.cast.a_2.v;
                    Log.w(logger.tag, logger.format("receiverSessionId %s is not valid for hash", objArr), e);
                    sessionIdHash = 0L;
                }
                statsBuilder.a();
                ((g1) statsBuilder.h).n(sessionIdHash);
            }
            List events = session.b;
            if (!events.isEmpty()) {
                ArrayList arrayList = new ArrayList<>();
                for (M_2 c : (List<M_2>) events) {
                    h3 itemBuilder = e1_2.l();
                    itemBuilder.a();
                    ((e1_2) itemBuilder.h).q(c.e);
                    // Time fields are differences of two long values, cast to int.
                    int elapsed = (int) (c.b - c.d);
                    itemBuilder.a();
                    ((e1_2) itemBuilder.h).p(elapsed);
                    itemBuilder.a();
                    ((e1_2) itemBuilder.h).m(elapsed);
                    Integer num = c.a;
                    if (num != null) {
                        int watchCount = num;
                        itemBuilder.a();
                        ((e1_2) itemBuilder.h).n(watchCount);
                    }
                    Boolean bool = c.c;
                    if (bool != null) {
                        boolean entitlement = bool;
                        itemBuilder.a();
                        ((e1_2) itemBuilder.h).o(entitlement);
                    }
                    arrayList.add((e1_2) itemBuilder.c());
                }
                statsBuilder.a();
                ((g1) statsBuilder.h).o(arrayList);
            }
            List pendingMessages = session.c;
            if (!pendingMessages.isEmpty()) {
                ArrayList arrayList = new ArrayList<>();
                Iterator iterator = pendingMessages.iterator();
                if (iterator.hasNext()) {
                    iterator.next().getClass();
                    throw new ClassCastException();
                }
                statsBuilder.a();
                ((g1) statsBuilder.h).q(arrayList);
            }
            List commands = session.d;
            if (!commands.isEmpty()) {
                ArrayList arrayList = new ArrayList<>();
                for (L_2 df : (List<L_2>) commands) {
                    h3 commandBuilder = a1_2.l();
                    String str11 = df.a;
                    int i1 = 11;
                    // Command names map to fixed codes: "load" 2 through "setPlaybackDevices" 23,
                    // "activeTracks" keeps the initial 11, and any name not listed gets 1.
                    // Example: "seek" gives 6.
                    switch (str11) {
                        case "load":
                            i1 = 2;
                            break;
                        case "play":
                            i1 = 3;
                            break;
                        case "pause":
                            i1 = 4;
                            break;
                        case "stop":
                            i1 = 5;
                            break;
                        case "seek":
                            i1 = 6;
                            break;
                        case "volume":
                            i1 = 7;
                            break;
                        case "mute":
                            i1 = 8;
                            break;
                        case "volume-mute":
                            i1 = 9;
                            break;
                        case "status":
                            i1 = 10;
                            break;
                        case "activeTracks":
                            break;
                        case "trackStyle":
                            i1 = 12;
                            break;
                        case "queueInsert":
                            i1 = 13;
                            break;
                        case "queueUpdate":
                            i1 = 14;
                            break;
                        case "queueRemove":
                            i1 = 15;
                            break;
                        case "queueReorder":
                            i1 = 16;
                            break;
                        case "queueFetchItemIds":
                            i1 = 17;
                            break;
                        case "queueFetchItemRange":
                            i1 = 18;
                            break;
                        case "queueFetchItems":
                            i1 = 19;
                            break;
                        case "setPlaybackRate":
                            i1 = 20;
                            break;
                        case "skipAd":
                            i1 = 21;
                            break;
                        case "launch":
                            i1 = 22;
                            break;
                        case "setPlaybackDevices":
                            i1 = 23;
                            break;
                        default:
                            i1 = 1;
                            break;
                    }
                    commandBuilder.a();
                    ((a1_2) commandBuilder.h).q(i1);
                    int count = (int) df.b;
                    commandBuilder.a();
                    ((a1_2) commandBuilder.h).m(count);
                    commandBuilder.a();
                    ((a1_2) commandBuilder.h).n(df.c);
                    // Both delays are measured from the same field df.f and cast to int.
                    int firstDelay = (int) (df.d - df.f);
                    commandBuilder.a();
                    ((a1_2) commandBuilder.h).o(firstDelay);
                    int lastDelay = (int) (df.e - df.f);
                    commandBuilder.a();
                    ((a1_2) commandBuilder.h).p(lastDelay);
                    arrayList.add((a1_2) commandBuilder.c());
                }
                statsBuilder.a();
                ((g1) statsBuilder.h).p(arrayList);
            }
            if (session.m != null) {
                ArrayList arrayList = new ArrayList<>();
                J1 currentAdBreak = session.m;
                h3 adBuilder = c1_2.l();
                int state = currentAdBreak.a;
                // States 1 to 4 map to 2 to 5. Any other state keeps the initial value 1.
                if (state == 1) {
                    adType = 2;
                } else if (state == 2) {
                    adType = 3;
                } else if (state == 3) {
                    adType = 4;
                } else if (state == 4) {
                    adType = 5;
                }
                adBuilder.a();
                ((c1_2) adBuilder.h).n(adType);
                int delay = (int) (currentAdBreak.b - currentAdBreak.c);
                adBuilder.a();
                ((c1_2) adBuilder.h).m(delay);
                arrayList.add((c1_2) adBuilder.c());
                statsBuilder.a();
                ((g1) statsBuilder.h).s(arrayList);
            }
            Map map = session.e;
            if (!map.isEmpty()) {
                ArrayList playTime = new ArrayList<>();
                for (p ga : (Collection<p>) map.values()) {
                    h3 statBuilder = j1_2.l();
                    statBuilder.a();
                    ((j1_2) statBuilder.h).p(ga.e);
                    int hits = ga.d.get();
                    statBuilder.a();
                    ((j1_2) statBuilder.h).m(hits);
                    // Start and end times are both taken relative to ga.c, with the hit count read
                    // from its counter.
                    int startTime = (int) (ga.a - ga.c);
                    statBuilder.a();
                    ((j1_2) statBuilder.h).n(startTime);
                    int endTime = (int) (ga.b - ga.c);
                    statBuilder.a();
                    ((j1_2) statBuilder.h).o(endTime);
                    playTime.add((j1_2) statBuilder.c());
                }
                statsBuilder.a();
                ((g1) statsBuilder.h).r(playTime);
            }
            int isFromAd = session.u;
            statsBuilder.a();
            ((g1) statsBuilder.h).t(isFromAd);
            g1 stats = (g1) statsBuilder.c();
            eventBuilder.a();
            ((Y0_2) eventBuilder.h).w(stats);
            Y0_2 event = (Y0_2) eventBuilder.c();
            // After submitting, current is cleared so the next attach or obtain call creates a new
            // session. Events already added belong to the old session.
            session.f.a(event, 233);
            this.current = null;
        }
    }

    /**
     * Passes WRAP_CONTENT as the height. That value is negative, so showDialogSized leaves the
     * panel height unconstrained.
     */
    public void showDialogWidth(@NonNull Dialog dialog, @NonNull LinearLayout panel, int maxDp) {
        showDialogSized(dialog, panel, maxDp, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public int getNextEventTimeIndex(long l) {
        long[] jArr = (long[]) this.source;
        int i = Util.binarySearchCeil(jArr, l, false, false);
        return i < jArr.length ? i : -1;
    }

    /**
     * Each call resolves all five providers in this order and returns a new DefaultScheduler.
     */
    @Override
    public Object get() {
        // The slots must have been filled through the generic constructor with providers of these
        // exact types, target being a javax.inject.Provider. A wrong type fails at its cast before
        // any scheduler is built.
        Executor executor = (Executor) ((ScopedProvider) this.host).get();
        BackendRegistry backends = (BackendRegistry) ((ScopedProvider) this.source).get();
        WorkScheduler workPlanner = (WorkScheduler) ((javax.inject.Provider) this.target).get();
        EventStore eventLog = (EventStore) ((ScopedProvider) this.current).get();
        SynchronizationGuard syncGuard = (SynchronizationGuard) ((ScopedProvider) this.extra).get();
        return new DefaultScheduler(executor, backends, workPlanner, eventLog, syncGuard);
    }

    /**
     * Wraps the panel in a full-screen dimmed frame and centers it there. The width is the smaller
     * of the screen width minus both paddings and maxDp in pixels. Example: a 1080 px screen with
     * 60 px padding and 820 dp converted to 2460 px gives 960 px. A positive maxHeightPx is capped
     * the same way against the screen height.
     */
    public void showDialogSized(@NonNull Dialog dialog, @NonNull LinearLayout panel, int maxDp, int maxHeightPx) {
        Context ctx = (MainActivity) this.host;
        FrameLayout frame = new FrameLayout(ctx);
        frame.setBackgroundColor(-1291581680);
        int framePad = dpToPx(ctx, UiUtils.isNarrowScreen(ctx) ? 10 : 20);
        frame.setPadding(framePad, framePad, framePad, framePad);
        int widthPixels = ctx.getResources().getDisplayMetrics().widthPixels;
        int inset = framePad * 2;
        int width = Math.min(widthPixels - inset, dpToPx(ctx, maxDp));
        int height = maxHeightPx > 0 ? Math.min(ctx.getResources().getDisplayMetrics().heightPixels - inset, maxHeightPx) : maxHeightPx;
        frame.addView(panel, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        dialog.setContentView(frame);
        Window window = dialog.getWindow();
        if (window != null) {
            // The window is stretched to the whole screen so the frame's dim background covers
            // everything around the panel.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * The checkbox gets a state background so D-pad focus is visible on it. The host must be the
     * activity.
     */
    @NonNull
    public CheckBox createCheckBox(@NonNull String label, boolean checked) {
        Context ctx = (MainActivity) this.host;
        CheckBox cb = new CheckBox(ctx);
        cb.setText(label);
        cb.setTextColor(-460036);
        cb.setChecked(checked);
        cb.setBackground(createStateBackground((MainActivity) this.host, 0, 0, 0, 8f, false));
        cb.setPadding(dpToPx(ctx, 8), dpToPx(ctx, 6), dpToPx(ctx, 8), dpToPx(ctx, 6));
        return cb;
    }

    @NonNull
    public Dialog createDialog() {
        Dialog dialog = new Dialog((MainActivity) this.host);
        ((ArrayList<WeakReference<Dialog>>) this.extra).add(new WeakReference<>(dialog));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setSoftInputMode(3);
        }
        dialog.setOnKeyListener(new DismissKeyListener(dialog));
        return dialog;
    }

    @Override
    public List getCues(long timeUs) {
        CueNode root = (CueNode) this.host;
        ArrayList imageRefs = new ArrayList<>();
        root.collectImageRefs(timeUs, root.regionId, imageRefs);
        TreeMap regionTexts = new TreeMap<>();
        root.collectText(timeUs, false, root.regionId, regionTexts);
        HashMap regions = (HashMap) this.current;
        root.applyRegionStyles(timeUs, (Map) this.target, regions, root.regionId, regionTexts);
        ArrayList cues = new ArrayList<>();
        for (Pair pair : (ArrayList<Pair>) imageRefs) {
            // An image id missing from the image map produces no cue. The region for pair.first
            // must be in the region map, because its fields are read directly.
            String encoded = (String) ((HashMap) this.extra).get(pair.second);
            if (encoded == null) {
                continue;
            }
            byte[] bytes = Base64.decode(encoded, 0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            CueRegion region = (CueRegion) regions.get(pair.first);
            cues.add(new Cue.Builder().setBitmap(bitmap).setLine(region.line, 0).setLineAnchor(region.lineAnchor)
                    .setPosition(region.position).setPositionAnchor(0).setSize(region.width)
                    .setBitmapHeight(region.height).setVerticalType(region.verticalType).build());
        }
        for (Map.Entry entry : (Set<Map.Entry>) regionTexts.entrySet()) {
            CueRegion region = (CueRegion) regions.get(entry.getKey());
            Cue.Builder builder = (Cue.Builder) entry.getValue();
            SpannableStringBuilder text = (SpannableStringBuilder) builder.getText();
            // Text covered by StrippedSpan markers is removed before any whitespace cleanup.
            for (StrippedSpan span : text.getSpans(0, text.length(), StrippedSpan.class)) {
                text.replace(text.getSpanStart(span), text.getSpanEnd(span), "");
            }
            // Collapse runs of spaces into one
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ' ') {
                    int runStart = i + 1;
                    int runEnd = runStart;
                    while (runEnd < text.length() && text.charAt(runEnd) == ' ') {
                        runEnd++;
                    }
                    int runLength = runEnd - runStart;
                    if (runLength > 0) {
                        text.delete(i, i + runLength);
                    }
                }
            }
            // The remaining steps trim a leading space, a space after a newline, a trailing space,
            // a space before a newline and a trailing newline, in that order. Example: " a \n b
            // \n" becomes "a\nb".
            if (text.length() > 0 && text.charAt(0) == ' ') {
                text.delete(0, 1);
            }
            // Drop spaces right after line breaks
            for (int i = 0; i < text.length() - 1; i++) {
                if (text.charAt(i) == '\n' && text.charAt(i + 1) == ' ') {
                    text.delete(i + 1, i + 2);
                }
            }
            if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
                text.delete(text.length() - 1, text.length());
            }
            // Drop spaces right before line breaks
            for (int i = 0; i < text.length() - 1; i++) {
                if (text.charAt(i) == ' ' && text.charAt(i + 1) == '\n') {
                    text.delete(i, i + 1);
                }
            }
            if (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
                text.delete(text.length() - 1, text.length());
            }
            // Position, size and text size come from the cue's region, so two regions with
            // identical text still produce separately placed cues.
            builder.setLine(region.line, region.lineType);
            builder.setLineAnchor(region.lineAnchor);
            builder.setPosition(region.position);
            builder.setSize(region.width);
            builder.setTextSize(region.textSize, region.textSizeType);
            builder.setVerticalType(region.verticalType);
            cues.add(builder.build());
        }
        return cues;
    }

    /**
     * current is cleared before dismissing, so a second call does nothing even if dismiss throws.
     * Any exception from dismiss is ignored.
     */
    public void dismissCurrent() {
        Dialog shown = (Dialog) this.current;
        this.current = null;
        if (shown != null && shown.isShowing()) {
            try {
                shown.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    @NonNull
    public EditText createEditText(@NonNull String hint, boolean password) {
        Context ctx = (MainActivity) this.host;
        EditText edit = new EditText(ctx);
        edit.setHint(hint);
        edit.setHintTextColor(0xFF94A3B8);
        edit.setTextColor(-460036);
        edit.setSingleLine(true);
        edit.setBackground(UiUtils.createTextFieldBackground((MainActivity) this.host));
        if (password) {
            edit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        }
        int editPad = dpToPx(ctx, 10);
        edit.setPadding(editPad, editPad, editPad, editPad);
        LinearLayout.LayoutParams lpEdit = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpEdit.bottomMargin = dpToPx(ctx, 8);
        edit.setLayoutParams(lpEdit);
        setupEditorActions(edit, null);
        return edit;
    }

    @Override
    public void onSuccess(@Nullable Object list2) {
        List captions = (List) list2;
        Dialog dialog = (Dialog) this.source;
        if (!dialog.isShowing()) {
            return;
        }
        if (captions == null || captions.isEmpty()) {
            ((TextView) this.target).setText("Arquivo de legenda vazio ou incompatível.");
            return;
        }
        MultiActionClickListener multiActionListener = (MultiActionClickListener) this.host;
        ListItemAdapter listItemAdapter = (ListItemAdapter) multiActionListener.owner;
        PlayerOverlayMenus overlayMenus = listItemAdapter.host;
        ContentRepository contentClient2 = (ContentRepository) overlayMenus.source;
        AppPrefs currentRepository = contentClient2.store;

        OverlayStyle style = (OverlayStyle) this.current;
        currentRepository.saveSubtitleStyle(style);

        PlayerHost subtitleHost = (PlayerHost) this.extra;
        MainActivityEventListener callback = (MainActivityEventListener) subtitleHost.listener;
        if (!captions.isEmpty()) {
            VideoPlayerView player = callback.activity.videoPlayer;
            if (player != null) {
                try {
                    // A RuntimeException from turning off the embedded track is ignored, so the
                    // loaded subtitles are still applied.
                    player.selectTrack("off", 2);
                } catch (RuntimeException ignored) {
                }
            }
        }
        callback.activity.playerView.setSubtitles(captions, style);
        callback.activity.applySubtitleStyle(style);
        dialog.dismiss();
    }

    @Override
    public long getEventTime(int index) {
        return ((long[]) this.source)[index];
    }

    @Override
    public void onError(@NonNull LoadException e) {
        Dialog dialog = (Dialog) this.source;
        if (!dialog.isShowing()) return;
        ((TextView) this.target).setText(e.getMessage());
    }

    @Override
    public int getEventTimeCount() {
        return ((long[]) this.source).length;
    }

    @NonNull
    @Override
    public String toString() {
        switch (this.variant) {
            case 6:
                StringBuilder requestBuilder = new StringBuilder();

                requestBuilder.append("FontRequest {mProviderAuthority: " + ((String) this.host) + ", mProviderPackage: " + ((String) this.source) + ", mQuery: " + ((String) this.target) + ", mCertificates:");

                for (int i = 0; i < ((List) this.current).size(); i++) {
                    requestBuilder.append(" [");
                    List certSet = (List) ((List) this.current).get(i);

                    for (int j = 0; j < certSet.size(); j++) {
                        requestBuilder.append(" \"");
                        byte[] byteArray = (byte[]) certSet.get(j);
                        String base64Cert = Base64.encodeToString(byteArray, 0);
                        requestBuilder.append(base64Cert);
                        requestBuilder.append("\"");
                    }
                    requestBuilder.append(" ]");
                }

                requestBuilder.append("}");
                requestBuilder.append("mCertificatesArray: 0");

                return requestBuilder.toString();
            default:
                return super.toString();
        }
    }

    public void setupEditorActions(@NonNull EditText inputEdit, @Nullable Runnable searchAction) {
        // IME_FLAG_NO_EXTRACT_UI is added to the existing options so the keyboard does not take
        // over the screen with its fullscreen editor.
        inputEdit.setImeOptions(inputEdit.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // On a television the keyboard does not open on focus, so D-pad navigation can pass
        // through the field. A click opens it instead.
        if (UiUtils.isTelevision((MainActivity) this.host)) {
            inputEdit.setShowSoftInputOnFocus(false);
            inputEdit.setOnClickListener(new ShowKeyboardClickListener(this, inputEdit, 0));
        }
        inputEdit.setOnEditorActionListener(new EditorActionHandler(this, inputEdit, searchAction));
        inputEdit.setOnKeyListener(new KeyNavigationListener(this, inputEdit, 1));
    }

    @NonNull
    public LinearLayout createPanel(@NonNull String title, @NonNull Dialog dialog) {
        Context ctx = (MainActivity) this.host;
        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(UiUtils.createCardBackground((MainActivity) this.host, 20f));
        int panPad = dpToPx(ctx, UiUtils.isNarrowScreen(ctx) ? 14 : 20);
        panel.setPadding(panPad, panPad, panPad, panPad);

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView tvTitle = createTextView(ctx, title, 18f, -460036, true);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(tvTitle);

        View btnClose = createIconButton(ctx, 38, "Fechar", 34);
        btnClose.setOnClickListener(new DismissClickListener(dialog, 3));
        header.addView(btnClose);
        panel.addView(header);
        return panel;
    }

    /**
     * The first call, when the holder slot 0 is empty, clears btnBar and builds the watch button,
     * the restart button and the favorite button. Later calls only change the watch label and the
     * restart visibility. Resuming is offered past 15 seconds unless the item is nearly complete.
     * Example: position 1200 gives "Continuar de 20:00" with restart visible, and position 10
     * gives "Assistir filme" with restart hidden.
     */
    public void updateResumeButtons(@NonNull Dialog dialog,
                                    @NonNull LinearLayout btnBar,
                                    @NonNull final CatalogItem currentItem,
                                    @NonNull final CatalogItem[] currentItemHolder,
                                    @NonNull final LinearLayout[] liveRowHolder,
                                    @NonNull final LinearLayout btnFav,
                                    @NonNull final MainActivityEventListener listener,
                                    boolean isMovie) {
        // Stored first so the listeners built earlier act on the newest item.
        currentItemHolder[0] = currentItem;
        // resumeDuration is used when positive; otherwise durationSecs is used.
        double total = currentItem.resumeDuration > 0.0 ? currentItem.resumeDuration : currentItem.durationSecs;
        double position = currentItem.resumePosition;
        boolean canResume = position > 15.0 && !ContentRepository.isNearlyComplete(position, total);

        String continueLabel;
        if (canResume) {
            continueLabel = "Continuar de ".concat(formatDuration((long) position));
        } else {
            continueLabel = "Assistir filme";
        }

        LinearLayout watchBtn = liveRowHolder[0];
        if (watchBtn == null) {
            btnBar.removeAllViews();
            Context ctx = (MainActivity) this.host;
            watchBtn = createLabeledButton(ctx, 13, continueLabel, true);
            LinearLayout.LayoutParams lpWatch = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpWatch.rightMargin = dpToPx(ctx, 8);
            watchBtn.setLayoutParams(lpWatch);
            watchBtn.setOnClickListener(new ProfileDialogListener(listener, currentItemHolder, dialog, 0));
            liveRowHolder[0] = watchBtn;
            btnBar.addView(watchBtn);

            LinearLayout restartBtn = createLabeledButton(ctx, 9, "Do início", false);
            LinearLayout.LayoutParams lpRestart = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpRestart.rightMargin = dpToPx(ctx, 8);
            restartBtn.setLayoutParams(lpRestart);
            restartBtn.setVisibility(canResume ? View.VISIBLE : View.GONE);
            restartBtn.setOnClickListener(new ProfileDialogListener(listener, currentItemHolder, dialog, 1));
            liveRowHolder[1] = restartBtn;
            btnBar.addView(restartBtn);

            // btnFav must not already have a parent at this point, because addView throws for a
            // child that belongs to another view.
            btnBar.addView(btnFav);
            if (isMovie) {
                // Initial focus goes to the watch button only in the movie flow.
                watchBtn.post(new FocusOnShowRunnable(dialog, watchBtn, 10));
            }
        } else {
            UiUtils.setIconAndText(watchBtn, 13, continueLabel);
            LinearLayout restartBtn = liveRowHolder[1];
            if (restartBtn != null) {
                restartBtn.setVisibility(canResume ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Skips show when the activity is finishing or destroyed, because showing a dialog for a dead
     * window throws a BadTokenException.
     */
    public void showIfAlive(@NonNull Dialog dialog) {
        Activity activity = (MainActivity) this.host;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dialog.show();
    }

}
