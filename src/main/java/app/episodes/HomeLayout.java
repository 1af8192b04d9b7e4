/*
 * Builds and drives a home screen: a layered backdrop behind a vertical column holding a top bar,
 * a greeting with a favourite-team pill, a highlight card, a continue-watching row, a four-item
 * navigation grid and an action bar. The constructor stacks the background, two full-screen
 * backdrop ImageViews and a scrim, then buildLayout creates every child and stores it in the
 * public fields that the setters fill later. Callers push data through setSession, setHighlights,
 * setContinueItems, setAccountStatus, setRefreshBusy and bindFavoriteTeam. The setters that show
 * or hide sections or buttons then call updateFocusChain, which rewires explicit D-pad neighbours
 * from the current visibilities. Backdrop requests carry a requestCounter token, so clearBackdrop
 * or a newer updateHighlight makes older ones stale, and the main-thread handler holds the delayed
 * slideshow and rotation runnables that hiding or detaching the view cancels.
 */
package app.episodes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import app.images.ImageCallback;
import app.iptv.CatalogItem;
import app.iptv.ContentUtils;
import app.iptv.ImageLoader;
import app.iptv.ImageTask;
import app.iptv.MatchInfo;
import app.iptv.MediaInfo2;
import app.iptv.MovieMeta;
import app.iptv.SeriesGroup;
import app.media.DelegatingRunnable;
import app.teams.FavTeam;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class HomeLayout extends FrameLayout
{
    /**
     * May be null. Every use in this class checks for null first, so the screen still builds
     * without it; posters, logos and backdrops are then not fetched, and the brand falls back to
     * the drawn icon and text.
     */
    public final ImageLoader imageLoader;
    /**
     * Read only in buildLayout, where it decides whether the DNS row is shown at all. That row's
     * visibility then switches the DNS branches of updateFocusChain on or off.
     */
    public final boolean turboAvailable;
    public final MainActivityEventListener callbacks;

    public LinearLayout
        aboutButton,
        contentLayout,

        detailsButton,
        dnsOffButton,
        dnsRow,
        dnsV1Button,
        dnsV2Button,
        gamesButton,

        settingsButton;
    /**
     * Both backdrop layers start fully transparent and sit above the key visual and below the
     * scrim. updateHighlight uses useFirstSlot to pick which one counts as currently shown, and
     * clearBackdrop fades both to zero.
     */
    public final ImageView backdropImageA;
    public final ImageView backdropImageB;
    /**
     * Picks which of the two backdrop slots updateHighlight checks when deciding whether the
     * requested image is already on screen: true means slot A, false means slot B.
     */
    public boolean useFirstSlot;
    public ImageView
        posterImage,
        teamLogo;
    /**
     * Compared with the chosen backdrop URL in updateHighlight to skip a reload while that image
     * is still visible. clearBackdrop resets it to empty, so the next highlight always starts a
     * new request.
     */
    public String lastBackdropUrl = "";
    /**
     * Returns null instead of throwing when the list is empty or the index is out of range. For
     * example, with three highlights and highlightIndex 3 it returns null, and updateHighlight
     * then leaves the card unchanged.
     */
    public final MovieMeta currentHighlight()
    {
        if (highlights.isEmpty() || highlightIndex < 0 || highlightIndex >= highlights.size()) return null;
        return highlights.get(highlightIndex);
    }
    public TextView
        alertBadge,
        descriptionText,
        metaText,
        ratingText,
        subtitleText,
        teamNameText,
        titleText,
        nextGameText,

        typeLabel;
    public LinearLayout
        seriesButton,
        moviesButton,
        nextButton;
    public LinearLayout refreshButton;

    public LinearLayout prevButton;
    public FrameLayout backdropContainer;
    public BackdropImageView backdropView;
    /**
     * Bound to the main looper, so the rotation and slideshow runnables posted here run on the UI
     * thread, where views may be changed. onDetachedFromWindow and setScreenVisible remove them
     * from this same handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Never null: setContinueItems replaces a null argument with the empty list, so code reading
     * this field needs no null check.
     */
    public List<CatalogItem> continueItems = Collections.emptyList();
    public LinearLayout searchButton;
    public String accountStatus = "";
    public LinearLayout continueRow;
    /**
     * Mirrors the lockVisible flag passed to setSession, which also sets whether the block button
     * is shown.
     */
    public boolean lockVisible;
    /**
     * Set by both setSession and setHighlights from the flag that enables the highlight area.
     */
    public boolean available = true;
    public LinearLayout accountButton;
    public LinearLayout blockButton;
    public MediaInfo2 currentSession;
    public SeriesGroup nextGame;
    public boolean nextGameLoading;

    public LinearLayout teamButton;

    public FavTeam favoriteTeam;
    public LinearLayout continueSection;
    public LinearLayout continueButton;
    /**
     * Holds the dnsMode last passed to setAccountStatus; modes 1 and 2 mark the V1 or V2 pill as
     * selected.
     */
    public int statusMode;

    /**
     * Both paddings are recomputed by every buildLayout from the current screen class and applied
     * to contentLayout, the top padding also adding the status bar height.
     */
    public int horizontalPadding;

    /**
     * Equals the landscape flag of the last buildLayout. updateFocusChain branches on it, so the
     * focus graph follows the layout that was actually built (single-row grid versus two-by-two
     * grid).
     */
    public boolean wideLayout;
    public int bottomPadding;
    /**
     * Never null; setHighlights replaces null with the empty list. currentHighlight and
     * stepHighlight rely on this for their isEmpty checks.
     */
    public List<MovieMeta> highlights = Collections.emptyList();

    /**
     * Index into highlights, reset to 0 by setHighlights and kept inside 0..size-1 by
     * stepHighlight's wrap-around arithmetic.
     */
    public int highlightIndex;
    /**
     * True only when both enabling flags of the last setSession or setHighlights call were true.
     * While false, loadBackdrop ignores requests and updateHighlight clears the backdrop instead
     * of loading one.
     */
    public boolean autoRotate = true;
    public boolean refreshBusy;
    public LinearLayout favoritesButton;
    /**
     * Gate for scheduleRotation: the rotation runnable is posted only while this is true, and
     * setScreenVisible(false) removes it.
     */
    public boolean screenVisible;
    /**
     * One shared instance, so handler.removeCallbacks can find and cancel it by identity before it
     * is posted again.
     */
    public final DelegatingRunnable rotateTask = new DelegatingRunnable(9, this);
    public LinearLayout liveButton;
    /**
     * The single crossfade task waiting in the handler. Every path that posts a new one or hides
     * the screen removes this one first, so at most one stays queued.
     */
    public SlideshowTask pendingSlideshow;
    /**
     * Request token. updateHighlight and clearBackdrop both increment it, and loadBackdrop drops
     * any request whose token no longer equals it, so a late task cannot show a backdrop for a
     * highlight that has moved on.
     */
    public int requestCounter;
    /**
     * Remembered by setScreenVisible(false) and refocused on the next show on television devices,
     * if it is still visible and attached.
     */
    public View lastFocused;

    public HomeLayout(MainActivity context, ImageLoader imageLoader, boolean turboAvailable, MainActivityEventListener callbacks)
    {
        // The layers are added in draw order: key visual, backdrop A, backdrop B, scrim, and
        // finally the content that buildLayout adds, so the content always draws on top.
        super(context);
        this.imageLoader = imageLoader;
        this.turboAvailable = turboAvailable;
        this.callbacks = callbacks;

        setBackgroundColor(0xFF080C18);
        ImageView background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The key visual is optional; without a loader or bitmap the ImageView stays empty and the
        // dark background colour shows through.
        Bitmap keyVisualBitmap = imageLoader != null ? imageLoader.loadKeyVisual() : null;
        if (keyVisualBitmap != null) background.setImageBitmap(keyVisualBitmap);
        background.setAlpha(0.95f);
        addView(background, new FrameLayout.LayoutParams(-1, -1));

        backdropImageA = new ImageView(context);
        backdropImageA.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdropImageA.setAlpha(0f);
        addView(backdropImageA, new FrameLayout.LayoutParams(-1, -1));

        backdropImageB = new ImageView(context);
        backdropImageB.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdropImageB.setAlpha(0f);
        addView(backdropImageB, new FrameLayout.LayoutParams(-1, -1));

        // The three gradient stops rise in alpha from top to bottom, darkening the lower part of
        // the backdrop where the grid and action bar sit.
        View scrim = new View(context);
        scrim.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x3D080A0F, 0x59080A0F, 0xD6080A0F}));
        addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        buildLayout();
        // requestApplyInsets makes the system deliver insets to the new listener right away,
        // instead of waiting for the next inset change.
        setOnApplyWindowInsetsListener(new InsetsPaddingListener3(this, context));
        requestApplyInsets();
    }

    /**
     * Wraps in both directions. Java's % keeps the sign of the dividend, so the second step adds
     * size before reducing again. With 5 highlights, index 0 and delta -1: -1 % 5 = -1, then (5 +
     * -1) % 5 = 4. With index 4 and delta +1: 5 % 5 = 0. Restarting the rotation timer afterwards
     * gives the new highlight a full interval.
     */
    public static void stepHighlight(HomeLayout view, int delta)
    {
        if (!view.highlights.isEmpty())
        {
            int index = (view.highlightIndex + delta) % view.highlights.size();
            view.highlightIndex = (view.highlights.size() + index) % view.highlights.size();
            view.updateHighlight();
            view.scheduleRotation();
        }
    }

    public static void loadBackdrop(HomeLayout view, int token, String primaryUrl, String fallbackUrl)
    {
        // The token check drops any request issued before the most recent updateHighlight or
        // clearBackdrop; the autoRotate check drops requests made after backdrops were turned off.
        if (view.imageLoader != null && token == view.requestCounter && view.autoRotate)
        {
            // The primary URL wins when it is non-empty; otherwise the fallback is tried directly.
            // When both are empty the backdrop is cleared through the branch below.
            String url = primaryUrl != null && !primaryUrl.isEmpty() ? primaryUrl : fallbackUrl;
            if (url != null && !url.isEmpty())
            {
                // A fallback is passed on only when it can still be useful: the primary was
                // present, and the fallback exists and differs from it. Example: primary empty and
                // fallback F gives url F and no fallback, because F is already being tried.
                String fallback = primaryUrl == null || primaryUrl.isEmpty() || fallbackUrl == null
                    || fallbackUrl.equals(primaryUrl) ? null : fallbackUrl;
                ImageLoader loader = view.imageLoader;
                ImageCallback callback = new ImageCallback(view, token, url, fallback);
                // A cancelled loader starts nothing and calls nothing back, so the backdrop keeps
                // whatever it last showed.
                if (!loader.cancelled)
                {
                    // Placeholder URLs are not fetched; the callback is handed null right away.
                    if (ContentUtils.isPlaceholderImage(url))
                    {
                        callback.onBitmap(null);
                    }
                    else
                    {
                        // The key is built with a fixed 960 by 540 target, so this lookup only
                        // finds bitmaps stored under that same size.
                        String key = ImageLoader.cacheKey(url, 960, 540);
                        Bitmap bitmap = (Bitmap) loader.memoryCache.get(key);
                        // A cached bitmap that is not recycled is delivered at once on this
                        // thread; a key that recently failed yields null without retrying; only
                        // otherwise is a background task queued.
                        if (bitmap != null && !bitmap.isRecycled())
                        {
                            callback.onBitmap(bitmap);
                        }
                        else if (loader.isRecentlyFailed(key))
                        {
                            callback.onBitmap(null);
                        }
                        else
                        {
                            try
                            {
                                loader.executor.execute(new ImageTask(loader, url, key, callback));
                            }
                            catch (RejectedExecutionException e)
                            {
                                // loader no longer accepts tasks
                            }
                        }
                    }
                }
            }
            else
            {
                // An empty choice of URL, with both primary and fallback missing, clears the
                // backdrop and bumps requestCounter.
                view.clearBackdrop();
            }
        }
    }

    @Override
    public final void onDetachedFromWindow()
    {
        // Removing every callback and message on the handler stops both the rotation runnable and
        // any pending slideshow from running against a detached view.
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }

    public final void setSession(MediaInfo2 session, boolean lockVisible, boolean highlightsEnabled, boolean backdropEnabled)
    {
        // The rotation and backdrop state is set before any view changes, because clearBackdrop
        // and updateFocusChain below depend on it.
        currentSession = session;
        this.lockVisible = lockVisible;
        available = highlightsEnabled;
        // Backdrops need both flags. For example highlightsEnabled true and backdropEnabled false
        // keeps the highlight card visible but clears and stops the full-screen backdrop.
        autoRotate = highlightsEnabled && backdropEnabled;
        // The provider suffix is appended only when the session is flagged. A null session or an
        // empty provider falls back to the default subtitle.
        if (session != null && session.provider != null && !session.provider.isEmpty())
        {
            subtitleText.setText("Conectado em " + session.provider + (session.flagged ? " · Demonstração" : ""));
        }
        else
        {
            subtitleText.setText("Sua programação em um só lugar.");
        }
        // The block button and the highlight container change visibility here, and
        // updateFocusChain must run after them because it reads these visibilities to pick focus
        // targets.
        blockButton.setVisibility(lockVisible ? VISIBLE : GONE);
        backdropContainer.setVisibility(highlightsEnabled ? VISIBLE : GONE);
        if (!autoRotate) clearBackdrop();
        updateFocusChain();
        // On television devices, when the screen is showing and nothing inside it holds focus, the
        // live button takes it so the D-pad has a starting point.
        if (UiUtils.isTelevision(getContext()) && getVisibility() == VISIBLE && findFocus() == null)
        {
            liveButton.requestFocus();
        }
    }

    public final void setHighlights(List<MovieMeta> items, boolean accountActive, boolean backdropEnabled)
    {
        // Installing a new list always restarts at index 0, so an index from the previous list
        // cannot point past the end of a shorter one.
        highlights = items != null ? items : Collections.<MovieMeta>emptyList();
        available = accountActive;
        autoRotate = accountActive && backdropEnabled;
        highlightIndex = 0;
        // The container is shown only for an active account with at least one highlight.
        backdropContainer.setVisibility(accountActive && !highlights.isEmpty() ? VISIBLE : GONE);
        if (!autoRotate) clearBackdrop();
        // Focus is rewired after the container's visibility changes and before updateHighlight,
        // whose work does not affect the focus graph. scheduleRotation then posts the rotation
        // runnable only when the screen is visible and there are at least two highlights.
        updateFocusChain();
        updateHighlight();
        scheduleRotation();
    }

    public void setContinueItems(List<CatalogItem> items)
    {
        continueItems = items != null ? items : Collections.<CatalogItem>emptyList();
        // Old cards are removed before the empty check, so an empty or null list leaves the row
        // empty as well as the section hidden.
        continueRow.removeAllViews();
        if (items == null || items.isEmpty())
        {
            continueSection.setVisibility(GONE);
            updateFocusChain();
            return;
        }
        // The row always holds four equal-weight slots. With 2 items, slots 0 and 1 get cards and
        // slots 2 and 3 get spacers, so each card keeps a quarter of the width whatever the count;
        // items past the fourth are not shown.
        int maxVisible = 4;
        Context context = getContext();
        boolean wide = UiUtils.isLandscape(context);
        int visibleCount = Math.min(maxVisible, items.size());

        int radius = 10;
        int stroke = 1;
        int gap = UiUtils.dpToPx(context, wide ? 8 : 6);
        // Every slot except the last gets a right margin equal to gap, 8dp in landscape and 6dp
        // otherwise.
        for (int index = 0; index < maxVisible; index++)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1f);
            if (index < maxVisible - 1) params.rightMargin = gap;
            // Spacers are INVISIBLE, not GONE, so they keep their weighted share of the width;
            // updateFocusChain skips them because it takes only visible, focusable children.
            if (index >= visibleCount)
            {
                View spacer = new View(context);
                spacer.setVisibility(INVISIBLE);
                continueRow.addView(spacer, params);
                continue;
            }
            final CatalogItem item = items.get(index);
            FrameLayout card = new FrameLayout(context);
            // Each card gets a generated id because updateFocusChain links neighbours through
            // setNextFocus*Id, which works only with view ids.
            card.setId(View.generateViewId());
            card.setClickable(true);
            card.setFocusable(true);
            // The cards take focus for D-pad navigation but not in touch mode, so a tap clicks at
            // once instead of first moving focus.
            card.setFocusableInTouchMode(false);
            card.setBackground(UiUtils.createStateBackground(context,
                0xCC162034, 0xD80D1422, 0x805A749E, radius, false));
            int pad = UiUtils.dpToPx(context, stroke);
            card.setPadding(pad, pad, pad, pad);

            ImageView poster = new ImageView(context);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackgroundColor(0xFF182235);
            String imageUrl = item.imageUrl;
            ImageLoader loader = imageLoader;
            if (loader != null && imageUrl != null && !imageUrl.isEmpty())
                loader.display(poster, imageUrl, UiUtils.dpToPx(context, 220), UiUtils.dpToPx(context, 120));
            card.addView(poster, new FrameLayout.LayoutParams(-1, -1));

            View shade = new View(context);
            shade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x1A080C16, 0x78080C16, 0xEB080C16}));
            card.addView(shade, new FrameLayout.LayoutParams(-1, -1));

            LinearLayout textBox = new LinearLayout(context);
            textBox.setOrientation(LinearLayout.VERTICAL);
            textBox.setPadding(UiUtils.dpToPx(context, 7), UiUtils.dpToPx(context, 3),
                UiUtils.dpToPx(context, 7), UiUtils.dpToPx(context, 4));
            TextView title = UiUtils.createTextView(context, item.name, wide ? 11f : 10f, 0xFFF8FAFC, true);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textBox.addView(title);
            String type = "episode".equals(item.kind) ? "Episódio" : "Filme";
            // A resume position of 2 or less adds no time label. Above that it is divided by 60
            // and rounded, with a floor of 1: 150 gives 2.5, rounded to 3, shown as "Filme · 3
            // min"; 20 gives 0.33, rounded to 0 and raised to 1 min.
            if (item.resumePosition > 2)
            {
                int minutes = Math.max(1, (int) Math.round(item.resumePosition / 60.0));
                type = type + " · " + minutes + " min";
            }
            TextView subtitle = UiUtils.createTextView(context, type, 8.5f, 0xFFCBD5E1, false);
            subtitle.setSingleLine(true);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            textBox.addView(subtitle);
            card.addView(textBox, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

            double duration = item.resumeDuration;
            // The ratio is clamped to the range 0.05 to 1.0 so a bar is always visible: 30 of 1200
            // is 0.025 and shows as 0.05, and a position past the duration shows as 1.0. With no
            // positive duration a fixed 0.25 is used.
            double progress = duration > 0 ? Math.max(0.05, Math.min(1.0, item.resumePosition / duration)) : 0.25;
            FrameLayout progressTrack = new FrameLayout(context);
            progressTrack.setBackgroundColor(0x663A465C);
            View progressFill = new View(context);
            progressFill.setBackgroundColor(0xFFFF3658);
            // The fill starts at width zero. The layout listener on the track receives the ratio
            // and the fill view, since the track's pixel width is known only after layout.
            progressTrack.addView(progressFill, new FrameLayout.LayoutParams(0, -1));
            progressTrack.addOnLayoutChangeListener(new WidthRatioLayoutListener(progress, progressFill));
            card.addView(progressTrack, new FrameLayout.LayoutParams(-1, UiUtils.dpToPx(context, 3), Gravity.BOTTOM));

            // The click listener gets this view, the card's item and the code 7.
            card.setOnClickListener(new ItemClickListener(this, item, 7));
            continueRow.addView(card, params);
        }
        // The section is shown before the focus rewiring, because updateFocusChain only links
        // continue cards while the section is VISIBLE.
        continueSection.setVisibility(VISIBLE);
        updateFocusChain();
    }

    public final void setAccountStatus(String status, int dnsMode)
    {
        // A null status is stored as "" so the field is never null; equalsIgnoreCase with a null
        // argument returns false, so null also counts as inactive.
        accountStatus = status != null ? status : "";
        statusMode = dnsMode;
        boolean active = "ACTIVE".equalsIgnoreCase(status);

        // Only an active account can show V1 or V2 as selected: dnsMode 1 selects V1, 2 selects
        // V2, and any other value leaves both unselected.
        dnsV1Button.setBackground(UiUtils.createButtonBackground(getContext(), active && dnsMode == 1));
        dnsV2Button.setBackground(UiUtils.createButtonBackground(getContext(), active && dnsMode == 2));
        // The off pill exists only for active accounts. Its visibility feeds showDnsOff in
        // updateFocusChain, which is why the chain is rebuilt right after.
        dnsOffButton.setVisibility(active ? VISIBLE : GONE);
        updateFocusChain();
    }

    public void setRefreshBusy(boolean busy)
    {
        refreshBusy = busy;
        refreshButton.setEnabled(!busy);
        // The button stays focusable while disabled, so during a refresh D-pad focus can still
        // rest on it and the links that point to it stay valid.
        refreshButton.setFocusable(true);
        // Same compact test as isCompactLayout without the narrow check; the narrow check comes
        // back in the next line. A screenHeightDp of 0 means the height is undefined and is not
        // treated as compact.
        boolean compact = UiUtils.isLandscape(getContext())
            && getResources().getConfiguration().screenHeightDp > 0
            && getResources().getConfiguration().screenHeightDp <= 440;
        String fullText = UiUtils.isNarrowScreen(getContext()) || compact ? "Atualizar" : "Atualizar lista";
        // While busy the label switches to the progress text; when idle it uses the short or full
        // label for the screen size.
        UiUtils.setIconAndText(refreshButton, 9, busy ? "Atualizando…" : fullText);
    }

    public final void bindFavoriteTeam(FavTeam team, SeriesGroup game, boolean loading)
    {
        favoriteTeam = team;
        nextGame = game;
        nextGameLoading = loading;
        // The data is stored before this guard, so a call made before buildLayout has created
        // these views still keeps the team and game for later.
        if (teamButton == null || teamNameText == null || nextGameText == null
            || teamLogo == null || alertBadge == null)
        {
            return;
        }
        Context context = getContext();
        ImageLoader loader = imageLoader;
        String teamId = team != null ? (String) team.id : null;
        // A missing or blank team id shows the choose-a-team prompt with the default icon and
        // hides the badge; the game data is then ignored.
        if (teamId == null || teamId.trim().isEmpty())
        {
            if (loader != null) loader.display(teamLogo, "", 0, 0);
            teamLogo.setImageDrawable(new IconDrawable(25, UiUtils.dpToPx(context, 17), 0xFFF8FAFC));
            teamNameText.setText("Meu Time · Escolher time");
            nextGameText.setText("Veja todos os jogos e receba alertas 30 min antes");
            alertBadge.setVisibility(GONE);
            return;
        }

        String fullName = team.displayName();
        teamNameText.setText(fullName.isEmpty() ? "Meu Time" : fullName);
        // A real logo is loaded at 32dp square; a placeholder URL or a missing loader shows the
        // drawn default icon instead.
        if (loader != null && !ContentUtils.isPlaceholderImage((String) team.logo))
        {
            int size = UiUtils.dpToPx(context, 32);
            loader.display(teamLogo, (String) team.logo, size, size);
        }
        else
        {
            if (loader != null) loader.display(teamLogo, "", 0, 0);
            teamLogo.setImageDrawable(new IconDrawable(25, UiUtils.dpToPx(context, 17), 0xFFF8FAFC));
        }

        // The match shown is the group's first match, else its last, else the first entry of
        // episodes; if all are missing, match stays null.
        MatchInfo match = game != null && game.first != null ? game.first : (game != null ? game.last : null);
        if (match == null && game != null && !game.episodes.isEmpty()) match = (MatchInfo) game.episodes.get(0);
        // A match counts as live when its state is "in", ignoring case, or its live flag is set.
        boolean live = match != null && ("in".equalsIgnoreCase(match.state) || match.live);
        // The badge shows the live label first; failing that the 30-minute alert when the team has
        // notify30; otherwise it is hidden.
        if (live)
        {
            alertBadge.setText("● AO VIVO");
            alertBadge.setTextColor(0xFFFFFFFF);
            alertBadge.setBackground(UiUtils.createRoundedFill(context, 0xFFE11D48, 0xFFFF7C94));
            alertBadge.setVisibility(VISIBLE);
        }
        else if (team.notify30)
        {
            alertBadge.setText("Alerta 30min");
            alertBadge.setTextColor(0xFFD1FAE5);
            alertBadge.setBackground(UiUtils.createRoundedFill(context, 0xCC065F46, 0xFF34D399));
            alertBadge.setVisibility(VISIBLE);
        }
        else
        {
            alertBadge.setVisibility(GONE);
        }

        // Without a match the text depends on loading: the loading message while games are being
        // fetched, otherwise a prompt to open the schedule.
        if (match == null)
        {
            nextGameText.setText(loading ? "Carregando próximos jogos..." : "Toque para ver agenda e alertas");
            return;
        }

        boolean finished = "post".equalsIgnoreCase(match.state);
        // The score is shown only when it is non-empty and the state is not "pre". Example: home
        // A, away B, score 2-1 in state "in" gives "A 2-1 B"; in state "pre" it gives "A x B".
        boolean hasScore = !match.score.isEmpty() && !"pre".equalsIgnoreCase(match.state);
        String score = hasScore ? match.home + " " + match.score + " " + match.away : match.home + " x " + match.away;
        // The text format follows the state in priority order: live, finished, today, then any
        // later date. A finished match shows its score, or FIM when the score is empty, in
        // parentheses before "home x away".
        if (live)
        {
            nextGameText.setText("AO VIVO: " + score);
        }
        else if (finished)
        {
            nextGameText.setText("Hoje (" + (!match.score.isEmpty() ? match.score : "FIM") + "): " + match.home + " x " + match.away);
        }
        else if (match.today)
        {
            nextGameText.setText("Hoje" + (!match.time.isEmpty() ? " " + match.time : "") + ": " + score);
        }
        else
        {
            // A later match uses its date label, or "Próximo" when the label is empty, and the
            // time is added only when present.
            String prefix = !match.dateLabel.isEmpty() ? match.dateLabel : "Próximo";
            nextGameText.setText(prefix + (!match.time.isEmpty() ? " " + match.time : "") + ": " + score);
        }
    }

    public final void buildLayout()
    {
        Context context = getContext();
        // A rebuild removes the previous tree first. In portrait contentLayout sits inside a
        // ScrollView, so that wrapper is removed; otherwise contentLayout itself is. All fields
        // then point to fresh views with default texts, so the data setters must be called again
        // after a rebuild.
        if (contentLayout != null)
        {
            if (contentLayout.getParent() instanceof ViewGroup && contentLayout.getParent() != this)
                removeView((View) contentLayout.getParent());
            else
                removeView(contentLayout);
            contentLayout = null;
        }

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        boolean landscape = UiUtils.isLandscape(context);
        boolean narrow = UiUtils.isNarrowScreen(context);
        int screenHeightDp = context.getResources().getConfiguration().screenHeightDp;
        int screenWidthDp = context.getResources().getConfiguration().screenWidthDp;

        // Compact means landscape with a known height of at most 440dp; a screenHeightDp of 0 is
        // undefined and does not count. expandedTv, a width of 860dp or more, only restores the
        // long V1 and V2 labels.
        boolean compactScreen = landscape && screenHeightDp > 0 && screenHeightDp <= 440;
        boolean expandedTv = screenWidthDp >= 860;

        // Base padding: compact landscape 16, other landscape 24, narrow portrait 12, other
        // portrait 16. It is converted with the touch-target helper, and the top padding adds the
        // status bar height to bottomPadding.
        int padding = landscape ? (compactScreen ? 16 : 24) : (narrow ? 12 : 16);
        wideLayout = landscape;
        horizontalPadding = UiUtils.toTouchTargetPx(context, padding);
        bottomPadding = UiUtils.toCompactTouchPx(context, compactScreen ? 4 : landscape ? 8 : narrow ? 6 : 10);
        contentLayout.setPadding(
            horizontalPadding,
            UiUtils.getStatusBarHeight(context) + bottomPadding,
            horizontalPadding,
            bottomPadding);

        LinearLayout topbar = new LinearLayout(context);
        topbar.setOrientation(LinearLayout.HORIZONTAL);
        topbar.setGravity(Gravity.CENTER_VERTICAL);
        int topbarHeight = UiUtils.dpToPx(context, compactScreen ? 32 : landscape ? 36 : 40);
        LinearLayout.LayoutParams topbarParams = new LinearLayout.LayoutParams(-1, topbarHeight);
        topbarParams.bottomMargin = UiUtils.dpToPx(context, compactScreen || !landscape ? 4 : 6);

        LinearLayout brand = new LinearLayout(context);
        brand.setOrientation(LinearLayout.HORIZONTAL);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        // A logo bitmap from the loader replaces the brand; without a loader or bitmap, the drawn
        // icon and two-part text are used.
        Bitmap logoBitmap = imageLoader != null ? imageLoader.loadLogo() : null;
        if (logoBitmap != null)
        {
            ImageView logoImage = new ImageView(context);
            logoImage.setImageBitmap(logoBitmap);
            logoImage.setAdjustViewBounds(true);
            logoImage.setScaleType(ImageView.ScaleType.FIT_START);
            brand.addView(logoImage, new LinearLayout.LayoutParams(-2, UiUtils.dpToPx(context, compactScreen ? 22 : landscape ? 26 : 24)));
        }
        else
        {
            ImageView brandIcon = new ImageView(context);
            int brandIconSize = UiUtils.dpToPx(context, compactScreen ? 20 : 24);
            brandIcon.setImageDrawable(new IconDrawable(1, brandIconSize, 0xFFFFFFFF));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(brandIconSize, brandIconSize);
            iconParams.rightMargin = UiUtils.dpToPx(context, 6);
            brand.addView(brandIcon, iconParams);
            brand.addView(UiUtils.createTextView(context, "DAL ", compactScreen ? 15f : 16.5f, 0xFFFFFFFF, true));
            brand.addView(UiUtils.createTextView(context, "RED", compactScreen ? 15f : 16.5f, 0xFFFF3658, true));
        }

        dnsRow = new LinearLayout(context);
        dnsRow.setOrientation(LinearLayout.HORIZONTAL);
        dnsRow.setGravity(Gravity.CENTER_VERTICAL);
        dnsRow.setBackground(UiUtils.createStateBackground(context,
            0xD2200D18, 0xDC111728, 0x99F43F5E, 999, false));
        dnsRow.setPadding(UiUtils.dpToPx(context, 6), UiUtils.dpToPx(context, 2),
            UiUtils.dpToPx(context, 6), UiUtils.dpToPx(context, 2));
        // When turbo is unavailable the whole DNS row is GONE, and updateFocusChain then skips
        // every DNS link.
        dnsRow.setVisibility(turboAvailable ? VISIBLE : GONE);

        TextView turboLabel = UiUtils.createTextView(context, "TURBO", 9.5f, 0xFFFFD4DC, true);
        turboLabel.setBackground(UiUtils.createRoundedFill(context, 0xFF9F1239, 0x88FDA4AF));
        turboLabel.setPadding(UiUtils.dpToPx(context, 7), UiUtils.dpToPx(context, 2),
            UiUtils.dpToPx(context, 7), UiUtils.dpToPx(context, 2));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
        labelParams.rightMargin = UiUtils.dpToPx(context, 5);
        dnsRow.addView(turboLabel, labelParams);

        // DNS pills are 26dp tall in roomy landscape and 24dp otherwise. The short labels V1 and
        // V2 are used in landscape or on portrait screens under 420dp wide, unless the width is
        // 860dp or more. Example: landscape at 800dp gives V1; at 900dp it gives the long label.
        int dnsButtonDp = landscape && !compactScreen ? 26 : 24;
        int dnsButtonHeight = UiUtils.dpToPx(context, dnsButtonDp);
        boolean dnsCompact = !landscape && screenWidthDp < 420;
        String offText = dnsCompact ? "Off" : "Desligar";
        String v1Text = (landscape || dnsCompact) && !expandedTv ? "V1" : "V1 (1.1.1.1)";
        String v2Text = (landscape || dnsCompact) && !expandedTv ? "V2" : "V2 (8.8.8.8)";
        dnsV1Button = createPillButton(context, v1Text);
        dnsV1Button.setId(View.generateViewId());
        dnsV1Button.setOnClickListener(new ButtonClickListener(this, 10));
        LinearLayout.LayoutParams dnsButtonParams = new LinearLayout.LayoutParams(-2, dnsButtonHeight);
        dnsButtonParams.rightMargin = UiUtils.dpToPx(context, 4);
        dnsRow.addView(dnsV1Button, dnsButtonParams);

        dnsV2Button = createPillButton(context, v2Text);
        dnsV2Button.setId(View.generateViewId());
        dnsV2Button.setOnClickListener(new ButtonClickListener(this, 11));
        dnsButtonParams = new LinearLayout.LayoutParams(-2, dnsButtonHeight);
        dnsButtonParams.rightMargin = UiUtils.dpToPx(context, 4);
        dnsRow.addView(dnsV2Button, dnsButtonParams);

        // The off pill starts hidden; only setAccountStatus with an active status shows it.
        dnsOffButton = createPillButton(context, offText);
        dnsOffButton.setId(View.generateViewId());
        dnsOffButton.setVisibility(GONE);
        dnsOffButton.setOnClickListener(new ButtonClickListener(this, 12));
        dnsButtonParams = new LinearLayout.LayoutParams(-2, dnsButtonHeight);
        dnsButtonParams.rightMargin = UiUtils.dpToPx(context, 4);
        dnsRow.addView(dnsOffButton, dnsButtonParams);

        int aboutDp = landscape && compactScreen ? 22 : 24;
        // On compact portrait widths the about control is a text pill sized to its content with a
        // minimum width; elsewhere it is a fixed-size icon button.
        if (dnsCompact)
        {
            aboutButton = createPillButton(context, "?");
            aboutButton.setContentDescription("Sobre Turbo DNS");
            aboutButton.setMinimumWidth(UiUtils.dpToPx(context, aboutDp));
        }
        else
        {
            aboutButton = UiUtils.createIconButton(context, 35, "Sobre Turbo DNS", aboutDp);
        }
        aboutButton.setId(View.generateViewId());
        aboutButton.setOnClickListener(new ButtonClickListener(this, 13));
        FrameLayout.LayoutParams aboutParams = new FrameLayout.LayoutParams(
            dnsCompact ? -2 : UiUtils.dpToPx(context, aboutDp), UiUtils.dpToPx(context, aboutDp));
        dnsRow.addView(aboutButton, aboutParams);

        // && binds tighter than ||, so this is (landscape and under 720dp wide) or narrow; either
        // case gives the short games label.
        boolean veryNarrowTopbar = landscape && screenWidthDp < 720 || narrow;
        gamesButton = UiUtils.createLabeledButton(context, 25, veryNarrowTopbar ? "Jogos" : "Jogos do Dia", false);
        gamesButton.setId(View.generateViewId());
        gamesButton.setBackground(UiUtils.createStateBackground(context,
            0xCC5C1C34, 0xD8311A2F, 0xFFD14D72, 999, false));
        gamesButton.setPadding(UiUtils.dpToPx(context, landscape ? 10 : 11), UiUtils.dpToPx(context, 4),
            UiUtils.dpToPx(context, landscape ? 10 : 11), UiUtils.dpToPx(context, 4));
        int gamesButtonHeight = UiUtils.dpToPx(context, compactScreen ? 28 : landscape ? 32 : 34);
        gamesButton.setMinimumHeight(gamesButtonHeight);
        setTextSizes(gamesButton, compactScreen ? 11f : 12f);
        gamesButton.setOnClickListener(new ButtonClickListener(this, 14));

        int gearDp = compactScreen ? 28 : landscape ? 32 : 34;
        settingsButton = UiUtils.createIconButton(context, 10, "Configurações", gearDp);
        settingsButton.setId(View.generateViewId());
        settingsButton.setOnClickListener(new ButtonClickListener(this, 15));

        // Landscape keeps one top bar: brand on the left and a right-aligned horizontal scroller
        // holding the DNS row, games and settings, so the controls can scroll instead of clipping.
        // The scroller itself is not focusable, so focus goes straight to its children.
        if (landscape)
        {
            topbar.addView(brand, new LinearLayout.LayoutParams(-2, -2));
            HorizontalScrollView controlsScroll = new HorizontalScrollView(context);
            controlsScroll.setHorizontalScrollBarEnabled(false);
            controlsScroll.setFillViewport(true);
            controlsScroll.setFocusable(false);
            LinearLayout controls = new LinearLayout(context);
            controls.setOrientation(LinearLayout.HORIZONTAL);
            controls.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-2,
                UiUtils.dpToPx(context, compactScreen ? 28 : 30));
            rowParams.leftMargin = UiUtils.dpToPx(context, 6);
            rowParams.rightMargin = UiUtils.dpToPx(context, 6);
            controls.addView(dnsRow, rowParams);

            rowParams = new LinearLayout.LayoutParams(-2, -2);
            rowParams.rightMargin = UiUtils.dpToPx(context, 6);
            controls.addView(gamesButton, rowParams);
            controls.addView(settingsButton, new FrameLayout.LayoutParams(UiUtils.dpToPx(context, gearDp), UiUtils.dpToPx(context, gearDp)));
            controlsScroll.addView(controls, new FrameLayout.LayoutParams(-2, -2));
            topbar.addView(controlsScroll, new LinearLayout.LayoutParams(0, -2, 1));
            contentLayout.addView(topbar, topbarParams);
        }
        else
        {
            // Portrait gives the brand the remaining width, keeps games and settings on the right,
            // and moves the DNS row to its own second row under the top bar.
            topbar.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams gameParams = new LinearLayout.LayoutParams(-2, -2);
            gameParams.rightMargin = UiUtils.dpToPx(context, 6);
            topbar.addView(gamesButton, gameParams);
            topbar.addView(settingsButton, new FrameLayout.LayoutParams(UiUtils.dpToPx(context, gearDp), UiUtils.dpToPx(context, gearDp)));
            contentLayout.addView(topbar, topbarParams);

            LinearLayout.LayoutParams secondRowParams = new LinearLayout.LayoutParams(-2, UiUtils.dpToPx(context, 30));
            secondRowParams.bottomMargin = UiUtils.dpToPx(context, 6);
            contentLayout.addView(dnsRow, secondRowParams);
        }

        LinearLayout mainRow = new LinearLayout(context);
        mainRow.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mainRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams mainRowParams = new LinearLayout.LayoutParams(-1, -2);
        mainRowParams.bottomMargin = UiUtils.dpToPx(context, compactScreen ? 4 : 6);

        LinearLayout leftInfo = new LinearLayout(context);
        leftInfo.setOrientation(LinearLayout.VERTICAL);

        // The eyebrow and the subtitle are left out on narrow or compact screens. subtitleText is
        // still created, so setSession can always set its text even when it is not attached.
        if (!narrow && !compactScreen)
        {
            TextView eyebrow = UiUtils.createTextView(context, "É BOM TER VOCÊ AQUI", 10f, 0xFFED7280, true);
            leftInfo.addView(eyebrow);
        }
        float headlineTitleSize;
        if (compactScreen)
        {
            headlineTitleSize = 18f;
        }
        else if (landscape)
        {
            headlineTitleSize = 22f;
        }
        else if (narrow)
        {
            headlineTitleSize = 18f;
        }
        else
        {
            headlineTitleSize = 20f;
        }
        TextView headline = UiUtils.createTextView(context, "O que vamos assistir?", headlineTitleSize, 0xFFF8FAFC, true);
        leftInfo.addView(headline);
        subtitleText = UiUtils.createTextView(context, "Sua programação em um só lugar.", 11.5f, 0xFFCBD5E1, false);
        subtitleText.setSingleLine(true);
        subtitleText.setEllipsize(TextUtils.TruncateAt.END);
        if (!narrow && !compactScreen) leftInfo.addView(subtitleText);

        LinearLayout teamPill = new LinearLayout(context);
        teamPill.setOrientation(LinearLayout.HORIZONTAL);
        teamPill.setGravity(Gravity.CENTER_VERTICAL);
        teamPill.setClickable(true);
        teamPill.setFocusable(true);
        teamPill.setFocusableInTouchMode(false);
        teamPill.setBackground(UiUtils.createStateBackground(context,
            0x9C4E1A36, 0xB8181A32, 0x9ED25278, 14, false));
        int pillPadY = UiUtils.dpToPx(context, compactScreen ? 6 : 7);
        teamPill.setPadding(UiUtils.dpToPx(context, 10), pillPadY,
            UiUtils.dpToPx(context, 10), pillPadY);

        teamLogo = new ImageView(context);
        FrameLayout logoPillFrame = new FrameLayout(context);
        logoPillFrame.setBackground(UiUtils.createRoundedFill(context, 0x42FF3658, 0x9ED25278));
        int logoPillSize = UiUtils.dpToPx(context, compactScreen ? 28 : 32);
        teamLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int logoSize = UiUtils.dpToPx(context, compactScreen ? 18 : 20);
        teamLogo.setImageDrawable(new IconDrawable(25, UiUtils.dpToPx(context, 17), 0xFFF8FAFC));
        logoPillFrame.addView(teamLogo, new FrameLayout.LayoutParams(logoSize, logoSize, Gravity.CENTER));
        LinearLayout.LayoutParams logoPillFrameParams = new LinearLayout.LayoutParams(logoPillSize, logoPillSize);
        logoPillFrameParams.rightMargin = UiUtils.dpToPx(context, 9);
        teamPill.addView(logoPillFrame, logoPillFrameParams);

        LinearLayout teamInfo = new LinearLayout(context);
        teamInfo.setOrientation(LinearLayout.VERTICAL);

        LinearLayout teamNameRow = new LinearLayout(context);
        teamNameRow.setOrientation(LinearLayout.HORIZONTAL);
        teamNameRow.setGravity(Gravity.CENTER_VERTICAL);
        teamNameText = UiUtils.createTextView(context, "Meu Time", compactScreen ? 12.5f : 13.5f, 0xFFF8FAFC, true);
        teamNameText.setSingleLine(true);
        teamNameText.setEllipsize(TextUtils.TruncateAt.END);
        teamNameRow.addView(teamNameText, new LinearLayout.LayoutParams(0, -2, 1));

        alertBadge = UiUtils.createTextView(context, "Alerta 30min", 9f, 0xFFD1FAE5, true);
        alertBadge.setBackground(UiUtils.createRoundedFill(context, 0xCC065F46, 0xFF34D399));
        alertBadge.setPadding(UiUtils.dpToPx(context, 6), UiUtils.dpToPx(context, 1.5f), UiUtils.dpToPx(context, 6), UiUtils.dpToPx(context, 1.5f));
        alertBadge.setSingleLine(true);
        LinearLayout.LayoutParams alertParams = new LinearLayout.LayoutParams(-2, -2);
        alertParams.leftMargin = UiUtils.dpToPx(context, 5);
        alertBadge.setVisibility(GONE);
        teamNameRow.addView(alertBadge, alertParams);
        teamInfo.addView(teamNameRow);

        nextGameText = UiUtils.createTextView(context, "Escolher time brasileiro e alertas", 10f, 0xFFCBD5E1, false);
        nextGameText.setSingleLine(true);
        nextGameText.setEllipsize(TextUtils.TruncateAt.END);
        teamInfo.addView(nextGameText);
        teamPill.addView(teamInfo, new LinearLayout.LayoutParams(0, -2, 1));

        teamPill.setOnClickListener(new ButtonClickListener(this, 9));
        teamButton = teamPill;
        teamButton.setId(View.generateViewId());
        // These params belong to leftInfo: in landscape leftInfo takes 0.34 of the row against the
        // hero's 0.66, and in portrait it fills the width.
        LinearLayout.LayoutParams teamButtonParams;
        if (landscape)
        {
            teamButtonParams = new LinearLayout.LayoutParams(0, -2, 0.34f);
        }
        else
        {
            teamButtonParams = new LinearLayout.LayoutParams(-1, -2);
        }

        // In landscape the team pill sits inside leftInfo under the headline; in portrait it is
        // added as a separate row child after leftInfo. Either way it is added to exactly one
        // parent.
        if (landscape)
        {
            LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(-1, -2);
            pillParams.topMargin = UiUtils.dpToPx(context, compactScreen ? 4 : 6);
            leftInfo.addView(teamButton, pillParams);
            teamButtonParams.rightMargin = UiUtils.dpToPx(context, 12);
        }
        else
        {
            teamButtonParams.bottomMargin = UiUtils.dpToPx(context, 4);
        }

        mainRow.addView(leftInfo, teamButtonParams);

        if (!landscape)
        {
            LinearLayout.LayoutParams pillBottomParams = new LinearLayout.LayoutParams(-1, -2);
            pillBottomParams.bottomMargin = UiUtils.dpToPx(context, 5);
            mainRow.addView(teamButton, pillBottomParams);
        }

        backdropContainer = new FrameLayout(context);
        backdropContainer.setBackground(UiUtils.createStateBackground(context,
            0xA6162034, 0xBD0B1220, 0x806280B0, 14, false));
        backdropView = new BackdropImageView(context);
        backdropView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The hero's own backdrop is drawn at low alpha so the text on top stays readable.
        backdropView.setAlpha(0.28f);
        backdropContainer.addView(backdropView, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout heroContent = new LinearLayout(context);
        heroContent.setOrientation(LinearLayout.HORIZONTAL);
        heroContent.setGravity(Gravity.CENTER_VERTICAL);
        int heroSidePadding = UiUtils.dpToPx(context, compactScreen ? 8 : 10);
        int heroVerticalPadding = UiUtils.dpToPx(context, compactScreen ? 5 : 7);
        heroContent.setPadding(heroSidePadding, heroVerticalPadding, heroSidePadding, heroVerticalPadding);

        posterImage = new ImageView(context);
        posterImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        posterImage.setBackgroundColor(0xFF1E293B);
        int posterWidth = UiUtils.dpToPx(context, compactScreen ? 40 : landscape ? 48 : 42);
        int posterHeight = UiUtils.dpToPx(context, compactScreen ? 58 : landscape ? 70 : 62);
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(posterWidth, posterHeight);
        posterParams.rightMargin = UiUtils.dpToPx(context, 8);
        heroContent.addView(posterImage, posterParams);

        LinearLayout heroText = new LinearLayout(context);
        heroText.setOrientation(LinearLayout.VERTICAL);

        LinearLayout heroBadges = new LinearLayout(context);
        heroBadges.setOrientation(LinearLayout.HORIZONTAL);
        heroBadges.setGravity(Gravity.CENTER_VERTICAL);
        TextView tmdbBadge = UiUtils.createTextView(context, "EM ALTA NO BRASIL · TMDB", 9f, 0xFFFFD0DA, true);
        tmdbBadge.setBackground(UiUtils.createRoundedFill(context, 0x99881337, 0x80FB7185));
        tmdbBadge.setPadding(UiUtils.dpToPx(context, 6), UiUtils.dpToPx(context, 1.5f),
            UiUtils.dpToPx(context, 6), UiUtils.dpToPx(context, 1.5f));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
        badgeParams.rightMargin = UiUtils.dpToPx(context, 5);
        if (!narrow && !compactScreen) heroBadges.addView(tmdbBadge, badgeParams);
        typeLabel = UiUtils.createTextView(context, "FILME", 9f, 0xFFFFFFFF, true);
        typeLabel.setBackground(UiUtils.createRoundedFill(context, 0xFF28354D, 0x8064748B));
        typeLabel.setPadding(UiUtils.dpToPx(context, 5), UiUtils.dpToPx(context, 1.5f),
            UiUtils.dpToPx(context, 5), UiUtils.dpToPx(context, 1.5f));
        heroBadges.addView(typeLabel);
        heroText.addView(heroBadges);

        LinearLayout heroMeta = new LinearLayout(context);
        heroMeta.setOrientation(LinearLayout.HORIZONTAL);
        heroMeta.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams heroMetaParams = new LinearLayout.LayoutParams(-1, -2);
        heroMetaParams.topMargin = UiUtils.dpToPx(context, 2);
        ratingText = UiUtils.createTextView(context, "★ 8.0", 10f, 0xFFFDE047, true);
        LinearLayout.LayoutParams ratingParams = new LinearLayout.LayoutParams(-2, -2);
        ratingParams.rightMargin = UiUtils.dpToPx(context, 6);
        heroMeta.addView(ratingText, ratingParams);
        metaText = UiUtils.createTextView(context, "", 10.5f, 0xFFCBD5E1, false);
        metaText.setSingleLine(true);
        metaText.setEllipsize(TextUtils.TruncateAt.END);
        heroMeta.addView(metaText);
        heroText.addView(heroMeta, heroMetaParams);

        titleText = UiUtils.createTextView(context, "Duna: Parte Dois", compactScreen ? 13.5f : 14.5f, 0xFFFFFFFF, true);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = UiUtils.dpToPx(context, 1);
        heroText.addView(titleText, titleParams);

        descriptionText = UiUtils.createTextView(context, "", 11f, 0xFFDCE5F4, false);
        // The description gets two lines only in landscape with at least 520dp of height, and is
        // hidden on compact layouts; updateHighlight applies the same compact check again and also
        // hides it when the plot is empty.
        descriptionText.setMaxLines(landscape && screenHeightDp >= 520 ? 2 : 1);
        descriptionText.setEllipsize(TextUtils.TruncateAt.END);
        descriptionText.setVisibility(isCompactLayout(context) ? GONE : VISIBLE);
        descriptionText.setOnClickListener(new ButtonClickListener(this, 0));
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(-1, -2);
        descriptionParams.topMargin = UiUtils.dpToPx(context, 2);
        heroText.addView(descriptionText, descriptionParams);

        LinearLayout heroActions = new LinearLayout(context);
        heroActions.setOrientation(LinearLayout.HORIZONTAL);
        heroActions.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, -2);
        actionsParams.topMargin = UiUtils.dpToPx(context, compactScreen ? 4 : 5);
        int actionHorizontalPadding = UiUtils.dpToPx(context, narrow || compactScreen ? 8 : 10);
        int actionVerticalPadding = UiUtils.dpToPx(context, 3);
        int actionHeight = UiUtils.dpToPx(context, compactScreen ? 26 : 28);
        String searchLabel = narrow || compactScreen ? "Buscar" : "Buscar na lista";
        String detailLabel = narrow || compactScreen ? "Detalhes" : "Ver descrição";

        searchButton = UiUtils.createLabeledButton(context, 19, searchLabel, true);
        searchButton.setId(View.generateViewId());
        searchButton.setMinimumHeight(actionHeight);
        searchButton.setPadding(actionHorizontalPadding, actionVerticalPadding, actionHorizontalPadding, actionVerticalPadding);
        setTextSizes(searchButton, 11f);
        searchButton.setOnClickListener(new ButtonClickListener(this, 1));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-2, -2);
        actionParams.rightMargin = UiUtils.dpToPx(context, 6);
        heroActions.addView(searchButton, actionParams);

        detailsButton = UiUtils.createLabeledButton(context, 20, detailLabel, false);
        detailsButton.setId(View.generateViewId());
        detailsButton.setMinimumHeight(actionHeight);
        detailsButton.setPadding(actionHorizontalPadding, actionVerticalPadding, actionHorizontalPadding, actionVerticalPadding);
        setTextSizes(detailsButton, 11f);
        detailsButton.setOnClickListener(new ButtonClickListener(this, 2));
        actionParams = new LinearLayout.LayoutParams(-2, -2);
        actionParams.rightMargin = UiUtils.dpToPx(context, 6);
        heroActions.addView(detailsButton, actionParams);

        int navButtonDp = compactScreen ? 24 : 26;
        int navButtonPx = UiUtils.dpToPx(context, navButtonDp);
        prevButton = UiUtils.createIconButton(context, 17, "Destaque anterior", navButtonDp);
        prevButton.setId(View.generateViewId());
        prevButton.setOnClickListener(new ButtonClickListener(this, 3));
        LinearLayout.LayoutParams prevParams = new LinearLayout.LayoutParams(navButtonPx, navButtonPx);
        prevParams.rightMargin = UiUtils.dpToPx(context, 4);
        heroActions.addView(prevButton, prevParams);
        nextButton = UiUtils.createIconButton(context, 18, "Próximo destaque", navButtonDp);
        nextButton.setId(View.generateViewId());
        nextButton.setOnClickListener(new ButtonClickListener(this, 4));
        heroActions.addView(nextButton, new LinearLayout.LayoutParams(navButtonPx, navButtonPx));
        heroText.addView(heroActions, actionsParams);

        heroContent.addView(heroText, new LinearLayout.LayoutParams(0, -2, 1));
        backdropContainer.addView(heroContent, new FrameLayout.LayoutParams(-1, -2));

        // The hero card takes the 0.66 share beside leftInfo in landscape and the full width in
        // portrait.
        LinearLayout.LayoutParams backdropParams;
        if (landscape)
        {
            backdropParams = new LinearLayout.LayoutParams(0, -2, 0.66f);
        }
        else
        {
            backdropParams = new LinearLayout.LayoutParams(-1, -2);
        }
        mainRow.addView(backdropContainer, backdropParams);
        contentLayout.addView(mainRow, mainRowParams);

        // The weighted spacer takes all free height, pushing the continue section, grid and action
        // bar to the bottom of the column.
        View spacer = new View(context);
        contentLayout.addView(spacer, new LinearLayout.LayoutParams(-1, 0, 1));

        continueSection = new LinearLayout(context);
        continueSection.setOrientation(LinearLayout.VERTICAL);
        // The continue section starts hidden; setContinueItems shows it only for a non-empty list.
        continueSection.setVisibility(GONE);
        LinearLayout.LayoutParams continueSectionParams = new LinearLayout.LayoutParams(-1, -2);
        continueSectionParams.bottomMargin = UiUtils.dpToPx(context, compactScreen ? 4 : 6);

        TextView continueTitle = UiUtils.createTextView(context,
            "Continue de onde parou", landscape ? 11.5f : 11f, 0xFFF8FAFC, true);
        LinearLayout.LayoutParams continueTitleParams = new LinearLayout.LayoutParams(-1, -2);
        continueTitleParams.bottomMargin = UiUtils.dpToPx(context, 3);
        continueSection.addView(continueTitle, continueTitleParams);

        continueRow = new LinearLayout(context);
        continueRow.setOrientation(LinearLayout.HORIZONTAL);
        int continueRowHeight = compactScreen ? 44 : landscape ? 56 : 54;
        continueSection.addView(continueRow,
            new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(context, continueRowHeight)));
        contentLayout.addView(continueSection, continueSectionParams);

        liveButton = createNavItem(context, "live", 2, "TV ao vivo", "Assistir canais agora",
            0x9C4E1A36, 0xB8181A32, 0x9ED25278, 0x42FF3658);
        moviesButton = createNavItem(context, "movie", 3, "Filmes", "Escolher filme para assistir",
            0x9C2E2A60, 0xB8141C36, 0x94747ACC, 0x40818CF8);
        seriesButton = createNavItem(context, "series", 4, "Séries", "Escolher série e episódio",
            0x9C184258, 0xB8122036, 0x944698C0, 0x3D38BDF8);
        favoritesButton = createNavItem(context, "favorites", 5, "Favoritos", "Seus canais e filmes salvos",
            0x9C4C2642, 0xB8181A30, 0x94B05E92, 0x3DF472B6);

        liveButton.setId(View.generateViewId());
        moviesButton.setId(View.generateViewId());
        seriesButton.setId(View.generateViewId());
        favoritesButton.setId(View.generateViewId());

        // The array order (live, movies, series, favourites) fixes the grid positions: one row of
        // four in landscape, and in portrait live and movies on top with series and favourites
        // below. updateFocusChain assumes this same order.
        LinearLayout[] navButtons = {liveButton, moviesButton, seriesButton, favoritesButton};
        int gridGap = UiUtils.dpToPx(context, landscape ? 8 : 6);
        int cardHeight;
        if (compactScreen)
        {
            cardHeight = 50;
        }
        else if (landscape)
        {
            cardHeight = 54;
        }
        else if (narrow)
        {
            cardHeight = 50;
        }
        else
        {
            cardHeight = 52;
        }
        // Card height in dp: compact 50, landscape 54, narrow portrait 50, other portrait 52, then
        // converted to pixels.
        cardHeight = UiUtils.dpToPx(context, cardHeight);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, -2);
        gridParams.bottomMargin = UiUtils.dpToPx(context, compactScreen ? 4 : 6);

        if (landscape)
        {
            LinearLayout grid = new LinearLayout(context);
            grid.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 4; i++)
            {
                LinearLayout.LayoutParams cellParams =
                    new LinearLayout.LayoutParams(0, cardHeight, 1f);
                if (i < 3) cellParams.rightMargin = gridGap;
                grid.addView(navButtons[i], cellParams);
            }
            contentLayout.addView(grid, gridParams);
        }
        else
        {
            LinearLayout grid = new LinearLayout(context);
            grid.setOrientation(LinearLayout.VERTICAL);
            for (int row = 0; row < 2; row++)
            {
                LinearLayout rowLayout = new LinearLayout(context);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                for (int col = 0; col < 2; col++)
                {
                    LinearLayout.LayoutParams cellParams =
                        new LinearLayout.LayoutParams(0, cardHeight, 1f);
                    if (col == 0) cellParams.rightMargin = gridGap;
                    rowLayout.addView(navButtons[row * 2 + col], cellParams);
                }
                LinearLayout.LayoutParams rowParams =
                    new LinearLayout.LayoutParams(-1, -2);
                if (row == 0) rowParams.bottomMargin = gridGap;
                grid.addView(rowLayout, rowParams);
            }
            contentLayout.addView(grid, gridParams);
        }

        LinearLayout actionBar = new LinearLayout(context);
        actionBar.setOrientation(LinearLayout.HORIZONTAL);
        actionBar.setGravity(Gravity.CENTER_VERTICAL);
        int actionBarHeight = compactScreen ? 30 : 32;
        LinearLayout.LayoutParams actionBarParams =
            new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(context, actionBarHeight));

        String continueActionLabel = narrow || compactScreen ? "Continuar" : "Continuar assistindo";
        String accountActionLabel = narrow || compactScreen ? "Conta" : "Minha conta";
        String refreshActionLabel = narrow || compactScreen ? "Atualizar" : "Atualizar lista";

        continueButton = UiUtils.createLabeledButton(context, 7, continueActionLabel, false);
        continueButton.setId(View.generateViewId());
        continueButton.setOnClickListener(new ButtonClickListener(this, 5));

        accountButton = UiUtils.createLabeledButton(context, 8, accountActionLabel, false);
        accountButton.setId(View.generateViewId());
        accountButton.setOnClickListener(new ButtonClickListener(this, 6));

        refreshButton = UiUtils.createLabeledButton(context, 9, refreshActionLabel, false);
        refreshButton.setId(View.generateViewId());
        refreshButton.setOnClickListener(new ButtonClickListener(this, 7));

        blockButton = UiUtils.createLabeledButton(context, 12, "Bloquear", false);
        blockButton.setId(View.generateViewId());
        blockButton.setVisibility(GONE);
        blockButton.setOnClickListener(new ButtonClickListener(this, 8));

        int actionButtonHeight = UiUtils.dpToPx(context, compactScreen ? 28 : 30);
        styleButton(context, continueButton, actionButtonHeight);
        styleButton(context, accountButton, actionButtonHeight);
        styleButton(context, refreshButton, actionButtonHeight);
        styleButton(context, blockButton, actionButtonHeight);

        // Continue, account and refresh share the width by equal weight; the block button keeps
        // its own width at the end and starts hidden.
        LinearLayout.LayoutParams abParams = new LinearLayout.LayoutParams(0, -1, 1f);
        abParams.rightMargin = UiUtils.dpToPx(context, 6);
        actionBar.addView(continueButton, abParams);
        actionBar.addView(accountButton, abParams);
        actionBar.addView(refreshButton, new LinearLayout.LayoutParams(0, -1, 1f));
        abParams = new LinearLayout.LayoutParams(-2, -1);
        abParams.leftMargin = UiUtils.dpToPx(context, 6);
        actionBar.addView(blockButton, abParams);
        contentLayout.addView(actionBar, actionBarParams);

        // Portrait content can be taller than the screen, so it is wrapped in a ScrollView.
        // fillViewport stretches a shorter column to the screen height, so the weighted spacer can
        // still push the bottom sections down.
        if (!landscape)
        {
            ScrollView portraitScroll = new ScrollView(context);
            portraitScroll.setFillViewport(true);
            portraitScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            portraitScroll.addView(contentLayout, new FrameLayout.LayoutParams(-1, -2));
            addView(portraitScroll, new FrameLayout.LayoutParams(-1, -1));
        }
        else
        {
            addView(contentLayout, new FrameLayout.LayoutParams(-1, -1));
        }
        // The focus links are set on the newly built views; the fields now hold the new instances.
        updateFocusChain();
    }

    /**
     * Compact means a narrow screen, or landscape with a known height of at most 440dp. A height
     * of 0 is undefined and does not count.
     */
    public static boolean isCompactLayout(Context context)
    {
        if (UiUtils.isNarrowScreen(context)) return true;
        int heightDp = context.getResources().getConfiguration().screenHeightDp;
        return UiUtils.isLandscape(context) && heightDp > 0 && heightDp <= 440;
    }

    /**
     * Only direct TextView children are resized, in scaled pixels; icons and nested layouts are
     * left as they are.
     */
    public static void setTextSizes(LinearLayout row, float size)
    {
        for (int i = 0; i < row.getChildCount(); i++)
        {
            View child = row.getChildAt(i);
            if (child instanceof TextView) ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    /**
     * Gives the action-bar buttons equal padding, a minimum height and 11sp text.
     */
    public static void styleButton(Context context, LinearLayout row, int height)
    {
        row.setPadding(UiUtils.dpToPx(context, 8), UiUtils.dpToPx(context, 3),
            UiUtils.dpToPx(context, 8), UiUtils.dpToPx(context, 3));
        row.setMinimumHeight(height);
        setTextSizes(row, 11f);
    }

    /**
     * The pill is focusable for D-pad use but not in touch mode, so a tap acts at once; it holds
     * an 11dp icon and one single-line label.
     */
    public static LinearLayout createPillButton(Context context, String label)
    {
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setFocusable(true);
        button.setFocusableInTouchMode(false);
        button.setBackground(UiUtils.createStateBackground(context,
            0xDB243450, 0xE618243C, 0x996484B4, 999, false));
        button.setPadding(UiUtils.dpToPx(context, 7), UiUtils.dpToPx(context, 1),
            UiUtils.dpToPx(context, 7), UiUtils.dpToPx(context, 1));
        ImageView icon = new ImageView(context);
        int iconSize = UiUtils.dpToPx(context, 11);
        icon.setImageDrawable(new IconDrawable(34, iconSize, 0xFFFFFFFF));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.rightMargin = UiUtils.dpToPx(context, 4);
        button.addView(icon, iconParams);
        TextView text = UiUtils.createTextView(context, label, 10.5f, 0xFFFFFFFF, true);
        text.setSingleLine(true);
        button.addView(text);
        return button;
    }

    /**
     * Each navigation card takes its four colours from the caller: background, solid, pressed and
     * icon background. The pressed colour is also used as the icon frame's outline colour.
     */
    public final LinearLayout createNavItem(Context context, String id, int iconType, String title,
        String subtitle, int backgroundColor, int solidColor, int pressedColor, int iconBackgroundColor)
    {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setClickable(true);
        item.setFocusable(true);
        item.setFocusableInTouchMode(false);
        item.setBackground(UiUtils.createStateBackground(context,
            backgroundColor, solidColor, pressedColor, 14, false));
        item.setPadding(UiUtils.dpToPx(context, 10), UiUtils.dpToPx(context, 7),
            UiUtils.dpToPx(context, 10), UiUtils.dpToPx(context, 7));

        FrameLayout iconFrame = new FrameLayout(context);
        iconFrame.setBackground(UiUtils.createRoundedFill(context, iconBackgroundColor, pressedColor));
        int iconFrameSize = UiUtils.dpToPx(context, 32);
        ImageView icon = new ImageView(context);
        int iconSize = UiUtils.dpToPx(context, 17);
        icon.setImageDrawable(new IconDrawable(iconType, iconSize, 0xFFF8FAFC));
        iconFrame.addView(icon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        LinearLayout.LayoutParams iconFrameParams = new LinearLayout.LayoutParams(iconFrameSize, iconFrameSize);
        iconFrameParams.rightMargin = UiUtils.dpToPx(context, 9);
        item.addView(iconFrame, iconFrameParams);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        TextView titleText = UiUtils.createTextView(context, title, 14f, 0xFFF8FAFC, true);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        textLayout.addView(titleText);

        TextView subtitleText = UiUtils.createTextView(context, subtitle, 10f, 0xFFCBD5E1, false);
        subtitleText.setSingleLine(true);
        subtitleText.setEllipsize(TextUtils.TruncateAt.END);
        textLayout.addView(subtitleText);

        item.addView(textLayout, new LinearLayout.LayoutParams(0, -2, 1));
        // The click listener gets this view, the section id string and the code 6.
        item.setOnClickListener(new ItemClickListener(this, id, 6));
        return item;
    }

    public final void clearBackdrop()
    {
        // The pending crossfade is cancelled first, so a queued task cannot start a load after the
        // clear.
        if (pendingSlideshow != null)
        {
            handler.removeCallbacks(pendingSlideshow);
            pendingSlideshow = null;
        }
        // Bumping the token makes any request still in flight fail loadBackdrop's token check.
        // Resetting lastBackdropUrl forces the next highlight to load even if it reuses the same
        // URL.
        requestCounter++;
        lastBackdropUrl = "";
        // Running fades are cancelled before the new 280ms fade-out starts, so a half-finished
        // fade-in cannot finish above zero alpha.
        backdropImageA.animate().cancel();
        backdropImageB.animate().cancel();
        backdropImageA.animate().alpha(0f).setDuration(280L).start();
        backdropImageB.animate().alpha(0f).setDuration(280L).start();
    }

    public final void updateHighlight()
    {
        MovieMeta highlight = currentHighlight();
        if (highlight == null) return;
        // Any type other than "series" is labelled as a film, and a missing or empty rating shows
        // the default 8.0.
        typeLabel.setText("series".equals(highlight.type) ? "SÉRIE" : "FILME");
        ratingText.setText("★ " + (highlight.rating != null && !highlight.rating.isEmpty() ? highlight.rating : "8.0"));
        // Year and genres are joined with a separator only when both are present: year A with
        // genres B shows "A · B", year alone shows "A", genres alone shows "B".
        metaText.setText((highlight.year.isEmpty() ? "" : highlight.year + (highlight.genres.isEmpty() ? "" : " · ")) + highlight.genres);
        titleText.setText(highlight.title);
        descriptionText.setText(highlight.plot);
        descriptionText.setVisibility(isCompactLayout(getContext()) || highlight.plot.isEmpty() ? GONE : VISIBLE);

        // The poster is requested at 70 by 100dp while the on-screen poster view is smaller; the
        // loader receives these sizes as its targets.
        int posterW = UiUtils.dpToPx(getContext(), 70);
        int posterH = UiUtils.dpToPx(getContext(), 100);
        if (imageLoader != null)
        {
            imageLoader.display(posterImage, highlight.posterUrl, posterW, posterH);
            imageLoader.display(backdropView, highlight.backdropUrl,
                UiUtils.dpToPx(getContext(), 420), UiUtils.dpToPx(getContext(), 220));
            // A crossfade still waiting for the previous highlight is cancelled before deciding
            // what to do for this one.
            if (pendingSlideshow != null)
            {
                handler.removeCallbacks(pendingSlideshow);
                pendingSlideshow = null;
            }
            // With backdrops off the full-screen layers are cleared; the card's own poster and
            // small backdrop above have already been requested.
            if (!autoRotate)
            {
                clearBackdrop();
                return;
            }
            String backdropUrl = highlight.backdropUrl != null ? highlight.backdropUrl.trim() : "";
            // larger poster size as fallback backdrop
            String posterUrlHd = highlight.posterUrl != null
                ? highlight.posterUrl.trim().replace("/t/p/w342/", "/t/p/w780/") : "";
            // The backdrop URL wins; otherwise the upscaled poster URL stands in. With neither,
            // the backdrop is cleared.
            String cacheKey = !backdropUrl.isEmpty() ? backdropUrl : posterUrlHd;
            if (cacheKey.isEmpty()) { clearBackdrop(); return; }
            // Skips the reload when the same URL was the last one loaded and the current slot is
            // still more than 10% opaque. After clearBackdrop this never matches, since
            // lastBackdropUrl is empty.
            if (cacheKey.equals(lastBackdropUrl)
                && (useFirstSlot ? backdropImageA : backdropImageB).getAlpha() > 0.1f)
            {
                return;
            }
            // The new token invalidates every earlier request. The task is posted with a 180ms
            // delay and kept in pendingSlideshow, so a quick next step cancels it before it
            // starts.
            final int crossToken = ++requestCounter;
            SlideshowTask crossfade = new SlideshowTask(this, crossToken, backdropUrl, posterUrlHd);
            pendingSlideshow = crossfade;
            handler.postDelayed(crossfade, 180L);
        }
    }

    public final void updateFocusChain()
    {
        // Returns early until buildLayout has created the live and continue buttons, so setters
        // called too early do not touch null views.
        if (liveButton == null || continueButton == null) return;
        boolean backdropVisible = backdropContainer != null && backdropContainer.getVisibility() == VISIBLE;
        boolean showDnsMenu = dnsRow != null && dnsRow.getVisibility() == VISIBLE;
        boolean showDnsOff = showDnsMenu && dnsOffButton != null && dnsOffButton.getVisibility() == VISIBLE;
        boolean continueVisible = continueSection != null && continueSection.getVisibility() == VISIBLE;
        boolean blockVisible = blockButton != null && blockButton.getVisibility() == VISIBLE;
        // Only visible, focusable children become continue targets, so the invisible spacers from
        // setContinueItems are skipped.
        ArrayList<View> continueFocusables = new ArrayList<View>(4);
        if (continueVisible && continueRow != null)
        {
            for (int i = 0; i < continueRow.getChildCount(); i++)
            {
                View child = continueRow.getChildAt(i);
                if (child.getVisibility() == VISIBLE && child.isFocusable())
                    continueFocusables.add(child);
            }
        }
        int firstContinueId = continueFocusables.isEmpty() ? -1 : continueFocusables.get(0).getId();
        // Hero entry priority: the team pill when visible, then the search button when the hero is
        // visible, then the first continue card, then the live button.
        int heroFocusId = teamButton != null && teamButton.getVisibility() == VISIBLE
            ? teamButton.getId()
            : (backdropVisible ? searchButton.getId()
                : (continueFocusables.isEmpty() ? liveButton.getId() : firstContinueId));
        // The first continue card when there is one, otherwise the live button; it is the first
        // stop below the hero and the team pill.
        int gridFocusId = continueFocusables.isEmpty() ? liveButton.getId() : firstContinueId;

        if (wideLayout)
        {
            // In landscape, elements that lead down into the hero go to search while the hero is
            // visible, and to heroFocusId otherwise.
            int lowerActionId = backdropVisible ? searchButton.getId() : heroFocusId;
            if (showDnsMenu)
            {
                // The DNS pills form a left-to-right chain. The first pill points left to itself
                // and V2 skips over the off pill when that is hidden, so focus never lands on a
                // GONE view.
                dnsV1Button.setNextFocusLeftId(dnsV1Button.getId());
                dnsV1Button.setNextFocusRightId(dnsV2Button.getId());
                dnsV2Button.setNextFocusLeftId(dnsV1Button.getId());
                dnsV2Button.setNextFocusRightId((showDnsOff ? dnsOffButton : aboutButton).getId());
                if (showDnsOff)
                {
                    dnsOffButton.setNextFocusLeftId(dnsV2Button.getId());
                    dnsOffButton.setNextFocusRightId(aboutButton.getId());
                    dnsOffButton.setNextFocusDownId(heroFocusId);
                    dnsOffButton.setNextFocusUpId(dnsOffButton.getId());
                }
                aboutButton.setNextFocusLeftId((showDnsOff ? dnsOffButton : dnsV2Button).getId());
                // In landscape the about control continues right into the games button, which in
                // the same row leads on to settings.
                aboutButton.setNextFocusRightId(gamesButton.getId());
                gamesButton.setNextFocusLeftId(aboutButton.getId());
                // Up points to the view itself on the top row, pinning focus there. Down goes to
                // the hero entry, or to search for the about control while the hero is visible.
                dnsV1Button.setNextFocusUpId(dnsV1Button.getId());
                dnsV2Button.setNextFocusUpId(dnsV2Button.getId());
                aboutButton.setNextFocusUpId(aboutButton.getId());
                dnsV1Button.setNextFocusDownId(heroFocusId);
                dnsV2Button.setNextFocusDownId(heroFocusId);
                aboutButton.setNextFocusDownId(lowerActionId);
            }
            else
            {
                // Without a DNS row the games button is the leftmost top control, so left points
                // to itself.
                gamesButton.setNextFocusLeftId(gamesButton.getId());
            }
            gamesButton.setNextFocusRightId(settingsButton.getId());
            settingsButton.setNextFocusLeftId(gamesButton.getId());
            settingsButton.setNextFocusRightId(settingsButton.getId());
            gamesButton.setNextFocusUpId(gamesButton.getId());
            settingsButton.setNextFocusUpId(settingsButton.getId());
            gamesButton.setNextFocusDownId(lowerActionId);
            settingsButton.setNextFocusDownId(lowerActionId);
        }
        else
        {
            gamesButton.setNextFocusLeftId(gamesButton.getId());
            gamesButton.setNextFocusRightId(settingsButton.getId());
            settingsButton.setNextFocusLeftId(gamesButton.getId());
            settingsButton.setNextFocusRightId(settingsButton.getId());
            gamesButton.setNextFocusUpId(gamesButton.getId());
            settingsButton.setNextFocusUpId(settingsButton.getId());

            // In portrait the DNS row sits under the top bar, so games and settings lead down to
            // V1 when it is shown, and straight to the hero entry otherwise.
            int lowerId = showDnsMenu ? dnsV1Button.getId() : heroFocusId;
            gamesButton.setNextFocusDownId(lowerId);
            settingsButton.setNextFocusDownId(lowerId);

            if (showDnsMenu)
            {
                dnsV1Button.setNextFocusLeftId(dnsV1Button.getId());
                dnsV1Button.setNextFocusRightId(dnsV2Button.getId());
                dnsV2Button.setNextFocusLeftId(dnsV1Button.getId());
                dnsV2Button.setNextFocusRightId((showDnsOff ? dnsOffButton : aboutButton).getId());
                if (showDnsOff)
                {
                    dnsOffButton.setNextFocusLeftId(dnsV2Button.getId());
                    dnsOffButton.setNextFocusRightId(aboutButton.getId());
                    dnsOffButton.setNextFocusUpId(gamesButton.getId());
                    dnsOffButton.setNextFocusDownId(heroFocusId);
                }
                aboutButton.setNextFocusLeftId((showDnsOff ? dnsOffButton : dnsV2Button).getId());
                // In portrait the about control ends its row, so right points to itself, and up
                // leads to settings above.
                aboutButton.setNextFocusRightId(aboutButton.getId());
                dnsV1Button.setNextFocusUpId(gamesButton.getId());
                dnsV2Button.setNextFocusUpId(gamesButton.getId());
                aboutButton.setNextFocusUpId(settingsButton.getId());
                dnsV1Button.setNextFocusDownId(heroFocusId);
                dnsV2Button.setNextFocusDownId(heroFocusId);
                aboutButton.setNextFocusDownId(heroFocusId);
            }
        }

        // Both branches come to the same thing: V1 when the DNS row is visible, otherwise the
        // games button.
        int teamPillUpId = !wideLayout && showDnsMenu ? dnsV1Button.getId()
            : (wideLayout && showDnsMenu ? dnsV1Button : gamesButton).getId();
        if (teamButton != null)
        {
            teamButton.setNextFocusUpId(teamPillUpId);
            teamButton.setNextFocusLeftId(teamButton.getId());
            if (wideLayout)
            {
                // In landscape the pill sits left of the hero, so right goes to search while the
                // hero is visible and down to the grid entry. In portrait the hero lies below, so
                // down goes to search while the hero is visible, else to the grid entry.
                teamButton.setNextFocusRightId(backdropVisible ? searchButton.getId() : teamButton.getId());
                teamButton.setNextFocusDownId(gridFocusId);
            }
            else
            {
                teamButton.setNextFocusRightId(teamButton.getId());
                teamButton.setNextFocusDownId(backdropVisible ? searchButton.getId() : gridFocusId);
            }
        }

        // target above the hero actions
        int heroUpId = !wideLayout && teamButton != null
            ? teamButton.getId()
            : (!wideLayout && showDnsMenu ? dnsV1Button : gamesButton).getId();
        // In landscape left from search goes back to the team pill beside the hero; in portrait
        // search is the left edge and points to itself.
        int searchLeftTarget = (wideLayout && teamButton != null ? teamButton : searchButton).getId();
        searchButton.setNextFocusLeftId(searchLeftTarget);
        searchButton.setNextFocusRightId(detailsButton.getId());
        detailsButton.setNextFocusLeftId(searchButton.getId());
        detailsButton.setNextFocusRightId(prevButton.getId());
        prevButton.setNextFocusLeftId(detailsButton.getId());
        prevButton.setNextFocusRightId(nextButton.getId());
        nextButton.setNextFocusLeftId(prevButton.getId());
        nextButton.setNextFocusRightId(nextButton.getId());
        // All four hero actions share one up target and lead down to the first continue card or
        // the live button.
        for (LinearLayout heroAction : new LinearLayout[]{searchButton, detailsButton, prevButton, nextButton})
        {
            heroAction.setNextFocusUpId(heroUpId);
            heroAction.setNextFocusDownId(gridFocusId);
        }

        // Continue cards lead up to search while the hero is visible, otherwise to the team pill,
        // otherwise to heroUpId.
        int continueUpId = backdropVisible ? searchButton.getId()
            : (teamButton != null ? teamButton.getId() : heroUpId);

        View[] navItems = {liveButton, moviesButton, seriesButton, favoritesButton};

        for (int i = 0; i < continueFocusables.size(); i++)
        {
            View element = continueFocusables.get(i);
            element.setNextFocusLeftId(i > 0 ? continueFocusables.get(i - 1).getId() : element.getId());
            element.setNextFocusRightId(i < continueFocusables.size() - 1 ? continueFocusables.get(i + 1).getId() : element.getId());
            element.setNextFocusUpId(continueUpId);

            // Each card leads down to the navigation item under it. In landscape card i goes to
            // item i (clamped to 3). In portrait cards 0 and 1 go to live and cards 2 and 3 to
            // movies, both in the grid's top row.
            int below = wideLayout ? Math.min(i, 3) : (i < 2 ? 0 : 1);
            element.setNextFocusDownId(navItems[below].getId());
        }

        if (wideLayout)
        {
            for (int i = 0; i < 4; i++)
            {
                navItems[i].setNextFocusLeftId(i > 0 ? navItems[i - 1].getId() : navItems[i].getId());
                navItems[i].setNextFocusRightId(i < 3 ? navItems[i + 1].getId() : navItems[i].getId());
                // In landscape each grid item leads up to the continue card above it, clamped to
                // the last card: with 2 cards, items 2 and 3 both go to card 1. Without cards,
                // live goes to the team pill and the others to continueUpId.
                int upId = !continueFocusables.isEmpty()
                    ? continueFocusables.get(Math.min(i, continueFocusables.size() - 1)).getId()
                    : (i == 0 && teamButton != null ? teamButton.getId() : continueUpId);
                navItems[i].setNextFocusUpId(upId);
            }
            // In landscape the grid sits directly above the action bar. Favourites leads down to
            // block when that is visible, otherwise to refresh.
            liveButton.setNextFocusDownId(continueButton.getId());
            moviesButton.setNextFocusDownId(accountButton.getId());
            seriesButton.setNextFocusDownId(refreshButton.getId());
            favoritesButton.setNextFocusDownId((blockVisible ? blockButton : refreshButton).getId());
        }
        else
        {
            // In portrait live and movies lead up to the first and second continue cards. With
            // only one card, movies uses live's target; with none, both go to the hero or
            // heroUpId.
            int liveUpId = !continueFocusables.isEmpty() ? firstContinueId
                : (backdropVisible ? searchButton.getId() : heroUpId);
            int moviesUpId = continueFocusables.size() > 1 ? continueFocusables.get(1).getId() : liveUpId;

            liveButton.setNextFocusLeftId(liveButton.getId());
            liveButton.setNextFocusRightId(moviesButton.getId());
            liveButton.setNextFocusUpId(liveUpId);
            // In the two-by-two grid, down from the top row goes to the item below, and down from
            // the bottom row goes into the action bar.
            liveButton.setNextFocusDownId(seriesButton.getId());

            moviesButton.setNextFocusLeftId(liveButton.getId());
            moviesButton.setNextFocusRightId(moviesButton.getId());
            moviesButton.setNextFocusUpId(moviesUpId);
            moviesButton.setNextFocusDownId(favoritesButton.getId());

            seriesButton.setNextFocusLeftId(seriesButton.getId());
            seriesButton.setNextFocusRightId(favoritesButton.getId());
            seriesButton.setNextFocusUpId(liveButton.getId());
            seriesButton.setNextFocusDownId(continueButton.getId());

            favoritesButton.setNextFocusLeftId(seriesButton.getId());
            favoritesButton.setNextFocusRightId(favoritesButton.getId());
            favoritesButton.setNextFocusUpId(moviesButton.getId());
            favoritesButton.setNextFocusDownId((blockVisible ? blockButton : refreshButton).getId());
        }

        // Up from the action bar in landscape: continue to live, account to movies, refresh to
        // favourites, or to series when block is visible and sits under favourites. In portrait
        // continue and account go to series and refresh to favourites.
        int fromLiveUp = wideLayout ? liveButton.getId() : seriesButton.getId();
        int fromMiddleUp = wideLayout ? moviesButton.getId() : seriesButton.getId();
        int fromLastUp = wideLayout && blockVisible ? seriesButton.getId() : favoritesButton.getId();

        // Action-bar buttons point down to themselves, making the bar the bottom edge; refresh
        // continues right to block only while block is visible.
        continueButton.setNextFocusLeftId(continueButton.getId());
        continueButton.setNextFocusRightId(accountButton.getId());
        continueButton.setNextFocusUpId(fromLiveUp);
        continueButton.setNextFocusDownId(continueButton.getId());

        accountButton.setNextFocusLeftId(continueButton.getId());
        accountButton.setNextFocusRightId(refreshButton.getId());
        accountButton.setNextFocusUpId(fromMiddleUp);
        accountButton.setNextFocusDownId(accountButton.getId());

        refreshButton.setNextFocusLeftId(accountButton.getId());
        refreshButton.setNextFocusRightId(blockVisible ? blockButton.getId() : refreshButton.getId());
        refreshButton.setNextFocusUpId(fromLastUp);
        refreshButton.setNextFocusDownId(refreshButton.getId());

        if (blockVisible)
        {
            blockButton.setNextFocusLeftId(refreshButton.getId());
            blockButton.setNextFocusRightId(blockButton.getId());
            blockButton.setNextFocusUpId(favoritesButton.getId());
            blockButton.setNextFocusDownId(blockButton.getId());
        }
    }

    public void setScreenVisible(boolean active)
    {
        screenVisible = active;
        setVisibility(active ? VISIBLE : GONE);
        if (active)
        {
            // Showing clears stale focus and, on television devices, restores the remembered view
            // if it is still visible and attached, otherwise the live button; the rotation timer
            // then restarts.
            clearFocus();
            if (UiUtils.isTelevision(getContext()))
            {
                View target = lastFocused != null && lastFocused.getVisibility() == VISIBLE
                    && lastFocused.isAttachedToWindow() ? lastFocused : liveButton;
                if (target != null) target.requestFocus();
            }
            scheduleRotation();
        }
        else
        {
            View focused = findFocus();
            // Hiding remembers the focused child, but not this view itself, for the next show,
            // then cancels the rotation runnable and any pending crossfade so neither runs while
            // hidden.
            if (focused != null && focused != this) lastFocused = focused;
            handler.removeCallbacks(rotateTask);
            if (pendingSlideshow != null)
            {
                handler.removeCallbacks(pendingSlideshow);
                pendingSlideshow = null;
            }
        }
    }

    public final void scheduleRotation()
    {
        // The runnable is always removed first, so repeated calls leave at most one pending. It is
        // posted again, 8000ms out, only while the screen is visible and there are at least two
        // highlights.
        Runnable rotate = rotateTask;
        handler.removeCallbacks(rotate);
        if (screenVisible && highlights.size() > 1)
            handler.postDelayed(rotate, 8000);
    }
}
