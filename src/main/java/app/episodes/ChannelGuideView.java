/*
 * Builds and runs a live-TV guide screen as one FrameLayout: a toolbar with home, search, sort and
 * optional games or categories buttons, a group list, a channel list with a loading and empty
 * state, a preview card with player controls, and a floating channel-number overlay. The
 * constructor sets the initial state and calls buildLayout, and refreshView calls it again later,
 * carrying search, sort, loading, channel and guide state across the rebuild. Channel and guide
 * data arrive through updateChannelInfo and updateEpgInfo. Digit keys collect into a buffer that
 * is committed on Enter or after a delay posted on mainHandler. Searches are pushed to
 * MainActivity through submitSearch. After layout or state changes, updateFocusLinks rewires D-pad
 * focus by view id.
 */
package app.episodes;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.iptv.CatalogItem;
import app.iptv.ImageLoader;
import app.iptv.UiTask;
import app.iptv.WatchProgress;
import app.media.DelegatingRunnable;
import app.media2.VideoPlayerView;
import app.ui.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class ChannelGuideView extends FrameLayout {
    public final MainActivityEventListener host;
    public final Handler mainHandler;
    public final ItemAdapter groupAdapter;
    public final ItemAdapter channelAdapter;
    public final ImageLoader listener;
    /**
     * Key code whose ACTION_UP is swallowed by dispatchKeyEvent. It is set when Enter, D-pad
     * center, Back or Escape ends a digit entry, so the release of that key does not also reach
     * other views.
     */
    public int pendingKeyCode;
    /**
     * Last isFullscreen value given to updateChannelInfo. It is part of that method's skip check
     * and picks the pause button's label.
     */
    public boolean currentFullscreenFlag;
    public String selectedGroup;
    public String sortOrder;
    public String sortLabel;
    /**
     * buildLayout sets this to true before building. When true, the group list sits beside the
     * channel area and stays visible. When false, the group list is a drawer that
     * setCompactDrawerOpen shows and hides.
     */
    public boolean compactLayout;
    /**
     * Set by setSelectedGroup and cleared by resetState. Exactly one of this flag and
     * scrollChannelsPending is raised per group selection.
     */
    public boolean scrollGroupsPending;
    public boolean searchResetPending;
    public boolean scrollChannelsPending;
    /**
     * Raised only around programmatic setText calls on searchEditText (resetState, handleBack,
     * refreshView) and lowered right after each one.
     */
    public boolean ignoreSearchChange;
    /**
     * Set to true by setSelectedGroup and reset to false by resetState.
     */
    public boolean initialScrollDone;
    public LinearLayout categoriesButton;
    public LinearLayout gamesButton;
    public LinearLayout searchContainer;
    public EditText searchEditText;
    public LinearLayout sortButton;
    public TextView channelNumberOverlay;
    /**
     * Holds the channel number typed on the remote, at most four digits, so parsing it as an int
     * in commitChannelDigits cannot overflow.
     */
    public final StringBuilder channelDigits;
    /**
     * Posted 1400 ms after each digit or deletion, and cancelled by every later key that changes
     * the buffer, by clearChannelDigits and by commitChannelDigits.
     */
    public final PanelRunnable digitCommitTask;
    /**
     * Posted by showChannelNumber 1200 ms after the overlay is shown. Typing a digit cancels it so
     * the overlay stays up while numbers are being entered.
     */
    public final PanelRunnable hideOverlayTask;
    public DelegatingRunnable pendingSearchTask;
    public String pendingSearch;
    public boolean currentFavoriteFlag;
    public RecyclerView groupRecycler;
    public LinearLayout showAllContainer;
    public LinearLayout showAllButton;
    public RecyclerView channelRecycler;
    public LinearLayout loadingContainer;
    public TextView loadingText;
    public LinearLayout retryButton;
    public LinearLayout clearSearchButton;
    public TextView programTitleText;
    public TextView currentProgramText;
    public TextView nextProgramText;
    public AspectRatioFrameLayout previewView;
    public LinearLayout emptyPreviewState;
    public LinearLayout fullscreenButton;
    public LinearLayout pauseButton;
    public LinearLayout favoriteButton;
    public LinearLayout guideButton;
    public LinearLayout settingsButton;
    public FrameLayout previewContainer;
    public LayoutChangeListener previewLayoutListener;
    public LinearLayout rootLayout;
    public LinearLayout homeButton;
    public String currentChannelId;
    public String currentProgramKey;
    /**
     * Raw list of WatchProgress entries. Entry 0 is shown as the current program and entry 1 as
     * the next one. It is reset to an empty list whenever the channel changes or state is reset,
     * and it is never left null by this class.
     */
    public List epgList;
    public CatalogItem currentChannel;
    /**
     * Tri-state cache of the last value applied by setPreviewControlsEnabled. Null means unknown,
     * so the next call always applies, which matters after the buttons are rebuilt.
     */
    public Boolean previewEnabled;

    /**
     * Zero matches no real key that is pressed, so it marks that no key release is waiting to be
     * swallowed.
     */
    public static final int NO_KEY = 0;

    /**
     * Static entry point that forwards to setCompactDrawerOpen, which does nothing while
     * compactLayout is true or the group list does not exist yet.
     */
    public static void applyCompactDrawer(ChannelGuideView view, boolean isVisible) {
        view.setCompactDrawerOpen(isVisible);
    }

    /**
     * Resizes a labeled button for the current orientation. In landscape it uses 7/5 dp padding, a
     * 32 dp minimum height, 14 dp icons and 11.5-unit text. In portrait it uses 5/3 dp, 28 dp, 13
     * dp and 11. Every icon gets a 4 dp right margin.
     */
    public static void styleControlButton(LinearLayout button) {
        Context context = button.getContext();
        boolean landscape = UiUtils.isLandscape(context);
        int horizontalPadding = UiUtils.dpToPx(context, landscape ? 7 : 5);
        int verticalPadding = UiUtils.dpToPx(context, landscape ? 5 : 3);
        int paddingRight = UiUtils.dpToPx(context, landscape ? 7 : 5);
        int paddingBottom = UiUtils.dpToPx(context, landscape ? 5 : 3);
        button.setPadding(horizontalPadding, verticalPadding, paddingRight, paddingBottom);
        button.setMinimumHeight(UiUtils.dpToPx(context, landscape ? 32 : 28));
        int iconSize = UiUtils.dpToPx(context, landscape ? 14 : 13);
        int iconMargin = UiUtils.dpToPx(context, 4.0F);
        for (int i = 0; i < button.getChildCount(); i++) {
            View child = button.getChildAt(i);
            if (child instanceof ImageView) {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                // Only icons whose params are LinearLayout params are resized. Other image
                // children keep their size.
                if (params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) params;
                    layoutParams.width = iconSize;
                    layoutParams.height = iconSize;
                    layoutParams.rightMargin = iconMargin;
                    child.setLayoutParams(params);
                }
            } else if (child instanceof TextView) {
                ((TextView) child).setTextSize(2, landscape ? 11.5f : 11f);
            }
        }
    }

    /**
     * Dims and disables the preview and its five controls together: alpha is 0.45 when disabled
     * and 1.0 when enabled. Focus links are rebuilt afterwards because updateFocusLinks uses
     * fullscreenButton.isEnabled() to decide where many D-pad moves land.
     */
    private void setPreviewControlsEnabled(boolean enabled) {
        // A repeated call with the same value returns early. Null never matches, so the first call
        // after construction or refreshView always runs.
        if (this.previewEnabled != null && this.previewEnabled == enabled) return;
        this.previewEnabled = enabled;
        float alpha = enabled ? 1.0f : 0.45f;
        this.previewView.setEnabled(enabled);
        this.previewView.setFocusable(enabled);
        this.fullscreenButton.setEnabled(enabled);
        this.fullscreenButton.setFocusable(enabled);
        this.fullscreenButton.setAlpha(alpha);
        this.pauseButton.setEnabled(enabled);
        this.pauseButton.setFocusable(enabled);
        this.pauseButton.setAlpha(alpha);
        this.favoriteButton.setEnabled(enabled);
        this.favoriteButton.setFocusable(enabled);
        this.favoriteButton.setAlpha(alpha);
        this.guideButton.setEnabled(enabled);
        this.guideButton.setFocusable(enabled);
        this.guideButton.setAlpha(alpha);
        this.settingsButton.setEnabled(enabled);
        this.settingsButton.setFocusable(enabled);
        this.settingsButton.setAlpha(alpha);
        updateFocusLinks();
    }

    /**
     * Shows the selected channel in the preview card. A null item is treated as the id "" and a
     * null title as "". The call is skipped only when the id, fullscreen flag, favorite flag and
     * title all match the last call. For example, toggling the favorite on the same channel passes
     * the check, keeps the loaded guide, relabels the favorite button and refreshes the adapter
     * rows.
     */
    public final void updateChannelInfo(CatalogItem item, boolean isFavorite, boolean isFullscreen, String programTitle) {
        String itemId = item != null ? item.id : "";
        String title = programTitle != null ? programTitle : "";
        // A null currentChannelId or currentProgramKey (after resetState or refreshView) always
        // fails this check, forcing the views to be refilled.
        if (currentChannelId != null && currentChannelId.equals(itemId)
                && currentFullscreenFlag == isFullscreen
                && currentFavoriteFlag == isFavorite
                && currentProgramKey != null && currentProgramKey.equals(title)) {
            return;
        }
        String previousId = currentChannelId;
        boolean previousFav = currentFavoriteFlag;
        currentChannelId = itemId;
        currentFullscreenFlag = isFullscreen;
        currentFavoriteFlag = isFavorite;
        currentProgramKey = title;
        currentChannel = item;
        // No channel: the guide is cleared, the placeholder texts are restored and the controls
        // are disabled. The preview container's visibility is not changed here.
        if (item == null) {
            epgList = Collections.emptyList();
            programTitleText.setText("Sua programação ao vivo");
            currentProgramText.setText("Escolha um canal para consultar o guia.");
            nextProgramText.setText("");
            setPreviewControlsEnabled(false);
        } else {
            // The guide text is reset to the loading message only when the channel id differs. An
            // update for the same channel keeps whatever updateEpgInfo last showed.
            if (previousId == null || !previousId.equals(itemId)) {
                epgList = Collections.emptyList();
                currentProgramText.setText("Carregando programação...");
                nextProgramText.setText("");
            }
            programTitleText.setText(item.name);
            setPreviewControlsEnabled(true);
            previewContainer.setVisibility(VISIBLE);
            // The fullscreen flag picks between the two icon-and-label pairs of the pause button:
            // "Tocar" when true, "Pausar" when false.
            UiUtils.setIconAndText(pauseButton, isFullscreen ? 13 : 14, isFullscreen ? "Tocar" : "Pausar");
            UiUtils.setIconAndText(favoriteButton, isFavorite ? 6 : 5, isFavorite ? "Salvo" : "Favorito");
        }
        // The adapter is refreshed only when the channel or the favorite flag changed, and both
        // the old and new ids are passed. A change to only the fullscreen flag or the title leaves
        // the list rows alone.
        boolean favChanged = previousId == null || !previousId.equals(itemId) || previousFav != isFavorite;
        if (favChanged) {
            channelAdapter.refreshItem(previousId, itemId);
        }
    }

    /**
     * Stores the guide (null becomes an empty list) and shows the first two entries as now and
     * next. Each entry's positionMs, when above zero, is formatted as HH:mm in the default locale
     * and placed before a middle dot and the entry's id. An entry with positionMs 0 shows as
     * "AGORA: " followed directly by its id.
     */
    public final void updateEpgInfo(List guideList) {
        List list = guideList != null ? guideList : Collections.emptyList();
        epgList = list;
        if (guideList != null && !guideList.isEmpty()) {
            // A new formatter is built on each call because SimpleDateFormat instances are not
            // thread-safe to share.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            WatchProgress current = (WatchProgress) guideList.get(0);
            String nowTime = current.positionMs > 0 ? formatter.format(new Date(current.positionMs)) + " · " : "";
            currentProgramText.setText("AGORA: " + nowTime + current.id);
            if (guideList.size() > 1) {
                WatchProgress next = (WatchProgress) guideList.get(1);
                String nextTime = next.positionMs > 0 ? formatter.format(new Date(next.positionMs)) + " · " : "";
                nextProgramText.setText("A SEGUIR: " + nextTime + next.id);
            } else {
                nextProgramText.setText("");
            }
        } else {
            currentProgramText.setText("Programação detalhada indisponível para este canal.");
            nextProgramText.setText("");
        }
    }

    /**
     * Removes only the delayed search runnable. The pendingSearch text is left for the caller to
     * clear, as resetState and handleBack do.
     */
    public final void cancelPendingSearch() {
        if (pendingSearchTask != null) {
            mainHandler.removeCallbacks(pendingSearchTask);
            pendingSearchTask = null;
        }
    }

    /**
     * Abandons any channel-number entry: both delayed tasks are cancelled, the buffer is emptied
     * and the overlay is hidden if it exists.
     */
    public final void clearChannelDigits() {
        mainHandler.removeCallbacks(digitCommitTask);
        mainHandler.removeCallbacks(hideOverlayTask);
        channelDigits.setLength(0);
        if (channelNumberOverlay != null) channelNumberOverlay.setVisibility(GONE);
    }

    /**
     * Returns the stored guide as a typed list without checking its elements, so it is empty
     * rather than null before any guide arrives.
     */
    public List<WatchProgress> getLastEpgList() {
        return epgList != null ? epgList : Collections.emptyList();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Handles digit entry before children see the key; anything not consumed here goes to the
        // normal FrameLayout dispatch.
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Swallow the release of a key whose press was already handled here.
            if (keyCode == pendingKeyCode) {
                pendingKeyCode = NO_KEY;
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Only ACTION_DOWN takes part in digit handling. Other actions go straight to the default
        // dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        // While the search field has focus, digits are typed into it instead of starting a channel
        // number.
        boolean searchFocused = searchEditText != null && searchEditText.hasFocus();
        int digit = -1;
        if (!searchFocused) {
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // Top-row digit codes are consecutive from KEYCODE_0, so subtracting its value
                // turns KEYCODE_7 into 7. The numpad branch does the same relative to
                // KEYCODE_NUMPAD_0.
                digit = keyCode - 7;
            } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                digit = keyCode - 144;
            }
        }
        // Digits typed on the remote build a channel number that is committed after a short pause.
        if (digit >= 0) {
            // A fifth or later digit is dropped but still consumed and still restarts the timer.
            // Typing 1, 2, 3, 4, 5 shows "Canal 1234_".
            if (channelDigits.length() < 4) channelDigits.append(digit);
            // Cancels a pending hide so the overlay stays visible while the number is still being
            // typed.
            mainHandler.removeCallbacks(hideOverlayTask);
            if (channelNumberOverlay != null) {
                channelNumberOverlay.setText("Canal " + channelDigits.toString() + "_");
                channelNumberOverlay.setVisibility(VISIBLE);
            }
            mainHandler.removeCallbacks(digitCommitTask);
            mainHandler.postDelayed(digitCommitTask, 1400L);
            return true;
        }
        // These keys are intercepted only while a number is being typed. With an empty buffer,
        // Enter, Delete and Back behave normally.
        if (channelDigits.length() > 0) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                // Recording the key code makes the matching ACTION_UP be swallowed at the top of
                // this method.
                pendingKeyCode = keyCode;
                commitChannelDigits();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                // The buffer is non-empty here, so removing one character never makes the length
                // negative. Typing 12 and pressing Delete leaves "Canal 1_" and restarts the
                // timer.
                channelDigits.setLength(channelDigits.length() - 1);
                if (channelDigits.length() == 0) {
                    clearChannelDigits();
                } else if (channelNumberOverlay != null) {
                    channelNumberOverlay.setText("Canal " + channelDigits.toString() + "_");
                    mainHandler.removeCallbacks(digitCommitTask);
                    mainHandler.postDelayed(digitCommitTask, 1400L);
                }
                return true;
            }
            // Back or Escape cancels the typed number instead of leaving the screen, and the
            // release of the same key is swallowed as well.
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                pendingKeyCode = keyCode;
                clearChannelDigits();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Turns the buffered digits into a channel number and clears the buffer. Leading zeros are
     * dropped by parseInt, so "0012" tunes channel 12, while "0000" gives 0 and only hides the
     * overlay. A parse failure is also treated as 0. When a channel is tuned, the overlay is not
     * hidden here.
     */
    public final void commitChannelDigits() {
        mainHandler.removeCallbacks(digitCommitTask);
        if (channelDigits.length() == 0) return;
        int channelNumber;
        try {
            channelNumber = Integer.parseInt(channelDigits.toString());
        } catch (Exception ex) {
            channelNumber = 0;
        }
        channelDigits.setLength(0);
        if (channelNumber > 0 && host != null) {
            // The number is handed to MainActivity.tuneChannelNumber with the host's activity and
            // false. A null host turns the commit into a plain buffer reset.
            MainActivity.tuneChannelNumber(host.activity, channelNumber, false);
        } else if (channelNumberOverlay != null) {
            channelNumberOverlay.setVisibility(GONE);
        }
    }

    /**
     * Creates every view of the screen from scratch. Any previous root and overlay are removed
     * first, so the method can run again from refreshView. The adapters are final fields and are
     * attached to the new recyclers, so list data survives a rebuild. Views that need D-pad links
     * get generated ids, because updateFocusLinks connects views only by id. The overlay is added
     * after the root, so it is drawn on top of it.
     */
    public final void buildLayout() {
        Context context = getContext();
        // Both old views are detached and nulled. Without this, a rebuild would stack a second
        // root layout and overlay inside this FrameLayout.
        if (channelNumberOverlay != null) {
            removeView(channelNumberOverlay);
            channelNumberOverlay = null;
        }
        if (rootLayout != null) {
            removeView(rootLayout);
            rootLayout = null;
        }

        boolean landscape = UiUtils.isLandscape(context);
        boolean narrow = UiUtils.isNarrowScreen(context);
        // Fixed at true before any branch below reads it, so the categories button is not built
        // and the group list is placed beside the channel area.
        compactLayout = true;

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        int sidePadding = UiUtils.toTouchTargetPx(context, landscape ? 16 : 10);
        int topPadding = UiUtils.toCompactTouchPx(context, narrow ? 6 : 10);
        // The top padding adds the status bar height so the toolbar starts below it. The side
        // paddings are 16 units in landscape and 10 in portrait.
        UiUtils.applyPaddingWithInsets(rootLayout, sidePadding, UiUtils.getStatusBarHeight(context) + topPadding,
                UiUtils.toTouchTargetPx(context, landscape ? 16 : 10), UiUtils.toCompactTouchPx(context, narrow ? 6 : 8));

        LinearLayout toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(-1, -2);
        toolbarParams.bottomMargin = UiUtils.dpToPx(context, narrow ? 6 : 10);

        // On narrow screens the home button is created with an empty label.
        homeButton = UiUtils.createLabeledButton(context, 15, narrow ? "" : "Início", false);
        homeButton.setId(View.generateViewId());
        homeButton.setOnClickListener(new PanelClickListener(this, 11));
        LinearLayout.LayoutParams homeParams = new LinearLayout.LayoutParams(-2, -2);
        homeParams.rightMargin = UiUtils.dpToPx(context, narrow ? 6 : 10);
        toolbar.addView(homeButton, homeParams);

        if (!narrow) {
            TextView title = UiUtils.createTextView(context, "TV ao vivo", 20F, -460036, true);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
            titleParams.rightMargin = UiUtils.dpToPx(context, 12.0F);
            toolbar.addView(title, titleParams);
        }

        searchContainer = new LinearLayout(context);
        searchContainer.setId(View.generateViewId());
        searchContainer.setOrientation(LinearLayout.HORIZONTAL);
        searchContainer.setGravity(Gravity.CENTER_VERTICAL);
        searchContainer.setBackground(UiUtils.createTextFieldBackground(context));
        searchContainer.setPadding(UiUtils.dpToPx(context, 10.0F), 0, UiUtils.dpToPx(context, 10.0F), 0);
        // The container takes D-pad focus and clicks while the EditText itself starts
        // non-focusable, so the remote lands on the container rather than opening the keyboard.
        searchContainer.setFocusable(true);
        searchContainer.setClickable(true);
        searchContainer.setOnClickListener(new PanelClickListener(this, 12));

        ImageView searchIcon = new ImageView(context);
        int iconSize = UiUtils.dpToPx(context, 16.0F);
        searchIcon.setImageDrawable(new IconDrawable(19, iconSize, -7035976));
        LinearLayout.LayoutParams searchIconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        searchIconParams.rightMargin = UiUtils.dpToPx(context, 6.0F);
        searchContainer.addView(searchIcon, searchIconParams);

        searchEditText = new EditText(context);
        searchEditText.setHint("Digite o nome do canal...");
        searchEditText.setHintTextColor(-7035976);
        searchEditText.setTextColor(-460036);
        searchEditText.setTextSize(2, narrow ? 13F : 14F);
        searchEditText.setSingleLine(true);
        searchEditText.setBackgroundColor(0);
        searchEditText.setImeOptions(3);
        // The field stays non-focusable until something enables it, and hideKeyboard and
        // resetState turn focus off again afterwards.
        searchEditText.setFocusable(false);
        searchEditText.setFocusableInTouchMode(false);
        searchEditText.setOnClickListener(new PanelClickListener(this, 13));
        searchEditText.addTextChangedListener(new FilterTextWatcher(this, 1));
        UiUtils.setupSearchField(searchContainer, searchEditText, new PanelRunnable(this, 3), new PanelRunnable(this, 4));
        // Zero width with weight 1 lets the field fill the container after the icon. The container
        // uses the same weighting inside the toolbar.
        searchContainer.addView(searchEditText, new LinearLayout.LayoutParams(0, UiUtils.dpToPx(context, 36.0F), 1F));
        LinearLayout.LayoutParams searchContainerParams = new LinearLayout.LayoutParams(0, -2, 1F);
        searchContainerParams.rightMargin = UiUtils.dpToPx(context, 6.0F);
        toolbar.addView(searchContainer, searchContainerParams);

        sortButton = UiUtils.createLabeledButton(context, 0, "Ordenar", false);
        sortButton.setId(View.generateViewId());
        sortButton.setMinimumHeight(UiUtils.dpToPx(context, 36.0F));
        sortButton.setOnClickListener(new PanelClickListener(this, 14));
        LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(-2, -2);
        // Because compactLayout is true, the sort button gets a right margin only on screens that
        // are not narrow.
        if (!compactLayout || !narrow) sortParams.rightMargin = UiUtils.dpToPx(context, 6.0F);
        toolbar.addView(sortButton, sortParams);

        categoriesButton = null;
        if (!compactLayout) {
            categoriesButton = UiUtils.createLabeledButton(context, 0, "Categorias", false);
            categoriesButton.setId(View.generateViewId());
            categoriesButton.setMinimumHeight(UiUtils.dpToPx(context, 36.0F));
            categoriesButton.setOnClickListener(new PanelClickListener(this, 0));
            toolbar.addView(categoriesButton, new LinearLayout.LayoutParams(-2, -2));
        }

        gamesButton = null;
        // The games button exists only on screens that are not narrow. updateFocusLinks and the
        // preview's up link fall back to the sort button when it is null.
        if (!narrow) {
            gamesButton = UiUtils.createLabeledButton(context, 25, "Jogos", false);
            gamesButton.setId(View.generateViewId());
            gamesButton.setMinimumHeight(UiUtils.dpToPx(context, 36.0F));
            gamesButton.setBackground(UiUtils.createStateBackground(context, -866378700, -667870673, -3060366, 999F, false));
            gamesButton.setOnClickListener(new PanelClickListener(this, 1));
            toolbar.addView(gamesButton);
        }

        rootLayout.addView(toolbar, toolbarParams);

        showAllContainer = new LinearLayout(context);
        showAllContainer.setOrientation(LinearLayout.HORIZONTAL);
        showAllContainer.setGravity(Gravity.CENTER_VERTICAL);
        showAllContainer.setVisibility(GONE);
        LinearLayout.LayoutParams showAllParams = new LinearLayout.LayoutParams(-1, -2);
        showAllParams.bottomMargin = UiUtils.dpToPx(context, 6.0F);
        showAllButton = UiUtils.createLabeledButton(context, 19, "Ver todos", false);
        showAllButton.setId(View.generateViewId());
        showAllButton.setMinimumHeight(UiUtils.dpToPx(context, 32.0F));
        showAllButton.setOnClickListener(new PanelClickListener(this, 2));
        showAllContainer.addView(showAllButton, new LinearLayout.LayoutParams(-2, -2));
        rootLayout.addView(showAllContainer, showAllParams);

        LinearLayout body = new LinearLayout(context);
        // Horizontal when compact, so the group list is placed to the left of the channel area.
        body.setOrientation(compactLayout ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        groupRecycler = new RecyclerView(context);
        groupRecycler.setId(View.generateViewId());
        groupRecycler.setLayoutManager(new LinearLayoutManager(context));
        // Item animations are turned off on the group list.
        groupRecycler.setItemAnimator(null);
        groupRecycler.setItemViewCacheSize(20);
        groupRecycler.setAdapter(groupAdapter);
        groupRecycler.setHasFixedSize(false);
        if (!compactLayout) groupRecycler.setVisibility(GONE);
        int panelWidthDp = UiUtils.getPanelWidth(context);
        // The height is the smaller of 180 dp and 28% of the screen height. For example, on a 1920
        // px tall screen 28% is 538 px, so at density 2 the 360 px of 180 dp wins. It is used only
        // for the non-compact, full-width group list.
        int height = Math.min(UiUtils.dpToPx(context, 180.0F), Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.28F));
        LinearLayout.LayoutParams groupParams;
        // In compact mode the width comes from UiUtils.getPanelWidth in dp and the height fills
        // the body. Otherwise the list is full width with the capped height above.
        if (compactLayout) groupParams = new LinearLayout.LayoutParams(UiUtils.dpToPx(context, panelWidthDp), -1);
        else groupParams = new LinearLayout.LayoutParams(-1, height);
        if (compactLayout) groupParams.rightMargin = UiUtils.dpToPx(context, narrow || !landscape ? 8 : 12);
        else groupParams.bottomMargin = UiUtils.dpToPx(context, 6.0F);
        body.addView(groupRecycler, groupParams);

        previewContainer = new FrameLayout(context);
        previewContainer.setBackground(UiUtils.createCardBackground(context, 14F));
        int padding = UiUtils.dpToPx(context, landscape ? 10 : 6);
        previewContainer.setPadding(padding, padding, padding, padding);

        LinearLayout previewContent = new LinearLayout(context);
        previewContent.setOrientation(LinearLayout.VERTICAL);
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // The preview height is 22% of the screen height on narrow screens and 26% otherwise. On a
        // 1080 px tall screen that is not narrow this is round(280.8) = 281 px.
        int previewHeight = Math.round(screenHeight * (narrow ? 0.22F : 0.26F));

        previewView = new AspectRatioFrameLayout(previewHeight, context, landscape);
        previewView.setId(View.generateViewId());
        previewView.setClickable(true);
        // The preview starts non-focusable. setPreviewControlsEnabled(true) makes it focusable
        // once a channel is shown.
        previewView.setFocusable(false);
        previewView.setFocusableInTouchMode(false);
        int borderWidth = UiUtils.dpToPx(context, 2.0F);
        previewView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        previewView.setBackground(UiUtils.createStateBackground(context, -16777216, -16777216, 1147434123, 8F, false));
        previewView.setOnClickListener(new PanelClickListener(this, 3));

        emptyPreviewState = new LinearLayout(context);
        emptyPreviewState.setOrientation(LinearLayout.VERTICAL);
        emptyPreviewState.setGravity(Gravity.CENTER);

        ImageView emptyIcon = new ImageView(context);
        int emptyIconSize = UiUtils.dpToPx(context, 38.0F);
        int emptyTintColor = -7035976;
        emptyIcon.setImageDrawable(new IconDrawable(2, emptyIconSize, emptyTintColor));
        emptyPreviewState.addView(emptyIcon, new LinearLayout.LayoutParams(emptyIconSize, emptyIconSize));

        TextView emptyTitle = UiUtils.createTextView(context, "Escolha um canal", 14F, -460036, true);
        emptyTitle.setGravity(Gravity.CENTER);
        emptyPreviewState.addView(emptyTitle);

        TextView emptySubtitle = UiUtils.createTextView(context, "Selecione um canal para abrir a prévia 16:9.", 11F, -3418655, false);
        emptySubtitle.setGravity(Gravity.CENTER);
        emptyPreviewState.addView(emptySubtitle);

        // The placeholder fills the preview until showPreviewView hides it. clearPreview makes it
        // visible again when the player is removed.
        previewView.addView(emptyPreviewState, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, -2);
        previewParams.bottomMargin = UiUtils.dpToPx(context, landscape ? 8 : 5);
        previewContent.addView(previewView, previewParams);

        LinearLayout headerRow = new LinearLayout(context);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        programTitleText = UiUtils.createTextView(context, "Sua programação ao vivo", landscape ? 15F : 12.5F, -460036, true);
        programTitleText.setSingleLine(true);
        programTitleText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1F);
        titleParams.rightMargin = UiUtils.dpToPx(context, 6.0F);
        headerRow.addView(programTitleText, titleParams);

        fullscreenButton = UiUtils.createLabeledButton(context, 21, "Tela cheia", true);
        fullscreenButton.setId(View.generateViewId());
        // In portrait the fullscreen button gets the compact control style, and its padding is
        // then replaced with 8 dp horizontal and 3 dp vertical.
        if (!landscape) {
            styleControlButton(fullscreenButton);
            fullscreenButton.setMinimumHeight(UiUtils.dpToPx(context, 28.0F));
            fullscreenButton.setPadding(UiUtils.dpToPx(context, 8.0F), UiUtils.dpToPx(context, 3.0F), UiUtils.dpToPx(context, 8.0F), UiUtils.dpToPx(context, 3.0F));
        }

        fullscreenButton.setOnClickListener(new PanelClickListener(this, 4));
        headerRow.addView(fullscreenButton);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
        headerParams.bottomMargin = UiUtils.dpToPx(context, landscape ? 6 : 3);
        previewContent.addView(headerRow, headerParams);

        currentProgramText = UiUtils.createTextView(context, "Escolha um canal para consultar o guia.", 11.5F, -3418655, false);
        currentProgramText.setSingleLine(true);
        currentProgramText.setEllipsize(TextUtils.TruncateAt.END);
        previewContent.addView(currentProgramText);

        nextProgramText = UiUtils.createTextView(context, "", 11F, -7035976, false);
        nextProgramText.setSingleLine(true);
        nextProgramText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(-1, -2);
        nextParams.bottomMargin = UiUtils.dpToPx(context, landscape ? 8 : 5);
        previewContent.addView(nextProgramText, nextParams);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);

        pauseButton = UiUtils.createLabeledButton(context, 14, "Pausar", false);
        styleControlButton(pauseButton);
        pauseButton.setId(View.generateViewId());
        pauseButton.setOnClickListener(new PanelClickListener(this, 5));

        favoriteButton = UiUtils.createLabeledButton(context, 5, "Favorito", false);
        styleControlButton(favoriteButton);
        favoriteButton.setId(View.generateViewId());
        favoriteButton.setOnClickListener(new PanelClickListener(this, 6));

        guideButton = UiUtils.createLabeledButton(context, 27, "Guia", false);
        styleControlButton(guideButton);
        guideButton.setId(View.generateViewId());
        guideButton.setOnClickListener(new PanelClickListener(this, 7));

        settingsButton = UiUtils.createIconButton(context, 10, "Ajustes do Player", landscape ? 36 : 32);
        settingsButton.setId(View.generateViewId());
        settingsButton.setOnClickListener(new PanelClickListener(this, 8));

        // Pause, favorite and guide share the row width in a 1 : 1.15 : 0.85 ratio. The settings
        // icon button keeps its own size at the end.
        LinearLayout.LayoutParams pauseParams = new LinearLayout.LayoutParams(0, -2, 1F);
        pauseParams.rightMargin = UiUtils.dpToPx(context, 4.0F);
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(0, -2, 1.15F);
        favoriteParams.rightMargin = UiUtils.dpToPx(context, 4.0F);
        LinearLayout.LayoutParams guideParams = new LinearLayout.LayoutParams(0, -2, 0.85F);
        guideParams.rightMargin = UiUtils.dpToPx(context, 4.0F);
        buttonRow.addView(pauseButton, pauseParams);
        buttonRow.addView(favoriteButton, favoriteParams);
        buttonRow.addView(guideButton, guideParams);
        buttonRow.addView(settingsButton);
        previewContent.addView(buttonRow);
        previewContainer.addView(previewContent, new FrameLayout.LayoutParams(-1, -2));
        // The controls start disabled. This call also records false in previewEnabled, so a later
        // enable is not skipped.
        setPreviewControlsEnabled(false);

        FrameLayout channelArea = new FrameLayout(context);
        channelRecycler = new RecyclerView(context);
        channelRecycler.setId(View.generateViewId());
        channelRecycler.setLayoutManager(new LinearLayoutManager(context));
        channelRecycler.setItemAnimator(null);
        channelRecycler.setItemViewCacheSize(20);
        channelRecycler.setAdapter(channelAdapter);
        channelRecycler.setHasFixedSize(false);
        channelArea.addView(channelRecycler, new FrameLayout.LayoutParams(-1, -1));

        loadingContainer = new LinearLayout(context);
        loadingContainer.setOrientation(LinearLayout.VERTICAL);
        loadingContainer.setGravity(Gravity.CENTER);
        loadingContainer.setPadding(UiUtils.dpToPx(context, 18.0F), UiUtils.dpToPx(context, 18.0F), UiUtils.dpToPx(context, 18.0F), UiUtils.dpToPx(context, 18.0F));
        // The loading or empty state starts hidden. setLoading and refreshView decide when it
        // covers the channel list.
        loadingContainer.setVisibility(GONE);

        loadingText = UiUtils.createTextView(context, "Carregando canais…", 14F, -3418655, false);
        loadingText.setGravity(Gravity.CENTER);
        loadingContainer.addView(loadingText);

        LinearLayout emptyButtons = new LinearLayout(context);
        emptyButtons.setOrientation(LinearLayout.HORIZONTAL);
        emptyButtons.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams emptyButtonsParams = new LinearLayout.LayoutParams(-2, -2);
        emptyButtonsParams.topMargin = UiUtils.dpToPx(context, 12.0F);

        // The retry and clear-search buttons start hidden. updateFocusLinks checks their
        // visibility before routing focus to them.
        retryButton = UiUtils.createLabeledButton(context, 9, "Tentar novamente", true);
        retryButton.setId(View.generateViewId());
        retryButton.setVisibility(GONE);
        retryButton.setOnClickListener(new PanelClickListener(this, 9));
        emptyButtons.addView(retryButton);

        clearSearchButton = UiUtils.createLabeledButton(context, 38, "Limpar busca", false);
        clearSearchButton.setId(View.generateViewId());
        clearSearchButton.setVisibility(GONE);
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(-2, -2);
        clearParams.leftMargin = UiUtils.dpToPx(context, 8.0F);
        clearSearchButton.setLayoutParams(clearParams);
        clearSearchButton.setOnClickListener(new PanelClickListener(this, 10));
        emptyButtons.addView(clearSearchButton);
        loadingContainer.addView(emptyButtons, emptyButtonsParams);

        channelArea.addView(loadingContainer, new FrameLayout.LayoutParams(-1, -1));

        // Landscape puts the channel list (weight 0.48) and the always-visible preview (0.52) side
        // by side. In portrait the preview is stacked above the channel list and starts hidden
        // until updateChannelInfo or showPreviewView makes it visible.
        if (landscape) {
            LinearLayout.LayoutParams channelLayoutParams = new LinearLayout.LayoutParams(0, -1, 0.48F);
            channelLayoutParams.rightMargin = UiUtils.dpToPx(context, 12.0F);
            body.addView(channelArea, channelLayoutParams);
            LinearLayout.LayoutParams previewLayoutParams = new LinearLayout.LayoutParams(0, -1, 0.52F);
            body.addView(previewContainer, previewLayoutParams);
        } else if (compactLayout) {
            previewContainer.setVisibility(GONE);
            LinearLayout mobileCol = new LinearLayout(context);
            mobileCol.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams mobilePreviewParams = new LinearLayout.LayoutParams(-1, -2);
            mobilePreviewParams.bottomMargin = UiUtils.dpToPx(context, 8.0F);
            mobileCol.addView(previewContainer, mobilePreviewParams);
            mobileCol.addView(channelArea, new LinearLayout.LayoutParams(-1, 0, 1F));
            body.addView(mobileCol, new LinearLayout.LayoutParams(0, -1, 1F));
        } else {
            previewContainer.setVisibility(GONE);
            LinearLayout.LayoutParams tabletPreviewParams = new LinearLayout.LayoutParams(-1, -2);
            tabletPreviewParams.bottomMargin = UiUtils.dpToPx(context, 6.0F);
            body.addView(previewContainer, tabletPreviewParams);
            body.addView(channelArea, new LinearLayout.LayoutParams(-1, 0, 1F));
        }

        // Zero height with weight 1 lets the body take all height left under the toolbar and the
        // show-all row.
        rootLayout.addView(body, new LinearLayout.LayoutParams(-1, 0, 1F));
        addView(rootLayout, new FrameLayout.LayoutParams(-1, -1));

        channelNumberOverlay = UiUtils.createTextView(context, "", 22F, -1, true);
        channelNumberOverlay.setBackground(UiUtils.createStateBackground(context, -333962696, -267710176, -51624, 14F, false));
        channelNumberOverlay.setPadding(UiUtils.dpToPx(context, 18.0F), UiUtils.dpToPx(context, 10.0F), UiUtils.dpToPx(context, 18.0F), UiUtils.dpToPx(context, 10.0F));
        channelNumberOverlay.setFocusable(false);
        channelNumberOverlay.setVisibility(GONE);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
        overlayParams.topMargin = UiUtils.dpToPx(context, 56.0F);
        overlayParams.rightMargin = UiUtils.dpToPx(context, 20.0F);
        // Added last, so it is drawn over the rest of the screen, and it is never focusable, so it
        // cannot steal D-pad focus.
        addView(channelNumberOverlay, overlayParams);

        // Runs after every view exists. Before that, the null checks at the start of
        // updateFocusLinks would make the call return early.
        updateFocusLinks();
    }

    /**
     * Shows a loading message over an emptied channel list. The retry and clear buttons are
     * hidden, and focus links are recomputed because the list now has no items.
     */
    public void setLoading(String text) {
        loadingText.setText(text);
        if (retryButton != null) retryButton.setVisibility(GONE);
        if (clearSearchButton != null) clearSearchButton.setVisibility(GONE);
        loadingContainer.setVisibility(VISIBLE);
        channelAdapter.setStreams(Collections.emptyList());
        updateFocusLinks();
    }

    /**
     * Null or empty ids are ignored. Otherwise the adapter is asked to refresh the given row, with
     * no previous id.
     */
    public final void selectChannel(String channelId) {
        if (channelId == null || channelId.isEmpty()) return;
        channelAdapter.refreshItem(null, channelId);
    }

    /**
     * Prepares the screen for a new group and search: pending search work is dropped, sort goes
     * back to its default, the remembered channel id and title are cleared so the next
     * updateChannelInfo call cannot be skipped, the typed number is discarded, and the search text
     * is replaced while ignoreSearchChange is raised. currentChannel and the favorite and
     * fullscreen flags are kept.
     */
    public final void resetState(String group, String search) {
        cancelPendingSearch();
        pendingSearch = null;
        if (showAllContainer != null) showAllContainer.setVisibility(GONE);
        ignoreSearchChange = true;
        searchResetPending = true;
        scrollChannelsPending = false;
        scrollGroupsPending = false;
        initialScrollDone = false;
        selectedGroup = group;
        sortOrder = "default";
        sortLabel = "Ordenar";
        UiUtils.setIconAndText(sortButton, 0, "Ordenar");
        currentChannelId = null;
        currentProgramKey = null;
        epgList = Collections.emptyList();
        clearChannelDigits();
        // Focus is turned off before the text is replaced, so setting the search text does not
        // leave the field focused or editable.
        searchEditText.setFocusable(false);
        searchEditText.setFocusableInTouchMode(false);
        searchEditText.setText(search);
        ignoreSearchChange = false;
        // Closes the drawer only in non-compact mode, where setCompactDrawerOpen does anything at
        // all.
        if (!compactLayout) setCompactDrawerOpen(false);
        hideKeyboard();
        groupAdapter.notifyDataSetChanged();
    }

    public final void clearPreview() {
        // Walks the children backwards so removeViewAt does not shift the indexes still to be
        // visited. Only VideoPlayerView children are removed, and the placeholder stays.
        for (int i = previewView.getChildCount() - 1; i >= 0; i--) {
            View child = previewView.getChildAt(i);
            if (child instanceof VideoPlayerView) previewView.removeViewAt(i);
        }
        emptyPreviewState.setVisibility(VISIBLE);
        // In portrait the whole preview card is hidden without a player. In landscape it stays
        // visible, showing the placeholder.
        if (!UiUtils.isLandscape(getContext())) previewContainer.setVisibility(GONE);
    }

    /**
     * Linear search over the channel adapter's items, which are cast to CatalogItem. It returns
     * the first index whose id matches, and -1 for a null, empty or unknown id.
     */
    public final int findChannelIndex(String channelId) {
        if (channelId == null || channelId.isEmpty()) return -1;
        for (int i = 0; i < channelAdapter.items.size(); i++) {
            if (channelId.equals(((CatalogItem) channelAdapter.items.get(i)).id)) return i;
        }
        return -1;
    }

    /**
     * An unknown channel falls back to the first row. With an empty list nothing is scrolled or
     * focused.
     */
    public final void scrollToChannel(String channelId) {
        if (channelAdapter.items.isEmpty()) return;
        int index = findChannelIndex(channelId);
        if (index < 0) index = 0;
        channelRecycler.scrollToPosition(index);
        focusChannelAt(index);
    }

    /**
     * Only one layout retry is kept. Any earlier listener is removed before trying again, so an
     * old index cannot steal focus after a newer request.
     */
    public final void focusChannelAt(int index) {
        if (previewLayoutListener != null && channelRecycler != null) {
            channelRecycler.removeOnLayoutChangeListener(previewLayoutListener);
            previewLayoutListener = null;
        }
        if (!focusChannelItem(index)) {
            // The row is not laid out yet; retry once the list has been laid out.
            previewLayoutListener = new LayoutChangeListener(this, index);
            channelRecycler.addOnLayoutChangeListener(previewLayoutListener);
        }
    }

    /**
     * Shows or hides the drawer-style group list and restyles the categories button to match. It
     * returns at once while compactLayout is true.
     */
    private void setCompactDrawerOpen(boolean open) {
        if (groupRecycler == null || compactLayout) return;
        groupRecycler.setVisibility(open ? VISIBLE : GONE);
        if (categoriesButton != null) categoriesButton.setBackground(UiUtils.createButtonBackground(getContext(), open));
    }

    /**
     * Focuses the row of the selected group, or row 0 when the group is not found. If the row has
     * no view holder right after the scroll, or refuses focus, a UiTask carrying the index is
     * posted to the group list's queue so it runs after the scroll.
     */
    public final void focusGroupItem() {
        if (groupRecycler == null || groupAdapter.items.isEmpty()) return;
        int index = groupAdapter.indexOfCategory(selectedGroup);
        if (index < 0) index = 0;
        groupRecycler.scrollToPosition(index);
        RecyclerView.ViewHolder viewHolder = groupRecycler.findViewHolderForAdapterPosition(index);
        if (viewHolder != null && viewHolder.itemView != null && viewHolder.itemView.requestFocus()) return;
        groupRecycler.post(new UiTask(index, 5, this));
    }

    /**
     * Runs one Back step and reports whether it handled it: close the drawer, else clear a
     * non-empty search and reload, else in compact mode pull focus from the toolbar or preview
     * back to the group list. If it returns false, Back is left to the caller.
     */
    public final boolean handleBack() {
        if (!compactLayout && groupRecycler != null && groupRecycler.getVisibility() == VISIBLE) {
            setCompactDrawerOpen(false);
            return true;
        }
        if (searchEditText != null && searchEditText.getText() != null && searchEditText.getText().length() > 0) {
            cancelPendingSearch();
            // As in resetState, the flag brackets the programmatic clear. The reload then comes
            // from submitSearch, which runs with the now empty text.
            ignoreSearchChange = true;
            searchEditText.setText("");
            ignoreSearchChange = false;
            pendingSearch = null;
            hideKeyboard();
            submitSearch();
            return true;
        }
        if (compactLayout && groupRecycler != null && groupRecycler.getVisibility() == VISIBLE) {
            // Each && pair binds before ||, so each view's null check guards only its own hasFocus
            // call.
            boolean handled = previewContainer != null && (previewContainer.hasFocus())
                    || sortButton != null && (sortButton.hasFocus())
                    || searchContainer != null && (searchContainer.hasFocus())
                    || searchEditText != null && (searchEditText.hasFocus());
            if (handled) {
                focusGroupItem();
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onDetachedFromWindow() {
        clearChannelDigits();
        if (previewLayoutListener != null && channelRecycler != null) {
            channelRecycler.removeOnLayoutChangeListener(previewLayoutListener);
            previewLayoutListener = null;
        }
        // A null token removes every callback and message of this Handler. The Handler is created
        // per instance, so only this view's tasks are affected.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Drops focus from the search field, makes it non-focusable again and asks the input method to
     * hide its keyboard for this window. Any exception is swallowed, so a failure here never
     * interrupts the caller.
     */
    public final void hideKeyboard() {
        try {
            if (searchEditText.hasFocus()) searchEditText.clearFocus();
            searchEditText.setFocusable(false);
            searchEditText.setFocusableInTouchMode(false);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService("input_method");
            if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the current group, search text and sort order to the host activity. The values are
     * stored in its live fields before loadLiveChannels is called with both flags false. With no
     * host, nothing happens.
     */
    public final void submitSearch() {
        if (host == null) return;
        String group = this.selectedGroup;
        String search = this.searchEditText.getText().toString();
        String sort = this.sortOrder;
        MainActivity activity = host.activity;
        activity.liveGroup = group;
        activity.liveSearch = search;
        activity.liveSort = sort;
        activity.loadLiveChannels(group, search, sort, false, false);
    }

    /**
     * A null group becomes "". On a television in compact mode the group list is scrolled and
     * focused at once. Otherwise a channel-list scroll is marked as pending.
     */
    public final void setSelectedGroup(String groupName) {
        selectedGroup = groupName != null ? groupName : "";
        if (compactLayout && UiUtils.isTelevision(getContext())) {
            scrollChannelsPending = false;
            scrollGroupsPending = true;
        } else {
            scrollGroupsPending = false;
            scrollChannelsPending = true;
        }
        initialScrollDone = true;
        if (!compactLayout) setCompactDrawerOpen(false);
        groupAdapter.notifyDataSetChanged();
        if (compactLayout && UiUtils.isTelevision(getContext())) focusGroupItem();
    }

    /**
     * Rebuilds the whole layout while keeping the visible state. The preview player is detached
     * first so it survives buildLayout, and the search text, loading message, channel, flags and
     * guide are copied into locals, because buildLayout recreates the views that held them.
     * Everything is then reapplied to the new views, and focus links are rebuilt last.
     */
    public final void refreshView() {
        getContext();
        VideoPlayerView previewPlayer = null;
        if (previewView != null) {
            for (int i = previewView.getChildCount() - 1; i >= 0; i--) {
                View child = previewView.getChildAt(i);
                // If more than one player child exists, all are removed, and only the last one
                // removed (the lowest index) is re-added later.
                if (child instanceof VideoPlayerView) {
                    previewPlayer = (VideoPlayerView) child;
                    previewView.removeViewAt(i);
                }
            }
        }

        String currentSearch = searchEditText != null && searchEditText.getText() != null ? searchEditText.getText().toString() : "";
        boolean isLoading = loadingText != null && loadingText.getVisibility() == VISIBLE;
        CharSequence loadingMessage = loadingText != null ? loadingText.getText() : "";
        CatalogItem channel = currentChannel;
        boolean fullscreen = currentFullscreenFlag;
        boolean favorite = currentFavoriteFlag;
        String currentProgram = currentProgramKey != null ? currentProgramKey : "";
        List guide = epgList;

        buildLayout();

        ignoreSearchChange = true;
        searchEditText.setText(currentSearch);
        ignoreSearchChange = false;

        // buildLayout always creates the sort button with the default label, so only a custom
        // label needs to be written back.
        if (!"Ordenar".equals(sortLabel)) {
            UiUtils.setIconAndText(sortButton, 0, sortLabel);
        }

        // A previous loading message is shown again only if it had text. Otherwise the empty state
        // is shown exactly when the channel adapter has no items.
        if (isLoading && loadingMessage != null && loadingMessage.length() > 0) {
            loadingText.setText(loadingMessage);
            loadingContainer.setVisibility(VISIBLE);
        } else {
            loadingContainer.setVisibility(channelAdapter.items.isEmpty() ? VISIBLE : GONE);
        }

        // These are reset so that updateChannelInfo cannot short-circuit against the old values
        // and skip filling the freshly built views.
        // That call also empties epgList, so the guide captured above is shown again.
        currentChannelId = null;
        currentProgramKey = null;
        // The rebuilt buttons start disabled, so the cached value must be forgotten for
        // setPreviewControlsEnabled to apply the real state to them.
        previewEnabled = null;
        if (channel != null) {
            updateChannelInfo(channel, favorite, fullscreen, currentProgram);
            if (!guide.isEmpty()) updateEpgInfo(guide);
        } else {
            setPreviewControlsEnabled(false);
        }

        // Re-adding the player also hides the placeholder and makes the preview card visible
        // again.
        if (previewPlayer != null) showPreviewView(previewPlayer);
        updateFocusLinks();
    }

    /**
     * Moves the player into the preview, detaching it from any other parent first, because a view
     * can have only one parent. Calling it again with a player already in the preview adds nothing
     * and only refreshes the visibility of the placeholder and card.
     */
    public final void showPreviewView(VideoPlayerView playerView) {
        if ((playerView.getParent()) instanceof ViewGroup) {
            if ((playerView.getParent()) != previewView) {
                ((ViewGroup) playerView.getParent()).removeView(playerView);
            }
        }
        ViewParent parent = playerView.getParent();
        if (parent != previewView) {
            previewView.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        }
        emptyPreviewState.setVisibility(GONE);
        previewContainer.setVisibility(VISIBLE);
    }

    /**
     * Shows the given text as it is (no "Canal" prefix) and hides it after 1200 ms. Each call
     * restarts that timer, and null or empty text hides the overlay at once.
     */
    public final void showChannelNumber(String number) {
        if (channelNumberOverlay == null) return;
        if (number == null || number.isEmpty()) {
            channelNumberOverlay.setVisibility(GONE);
            return;
        }
        channelNumberOverlay.setText(number);
        channelNumberOverlay.setVisibility(VISIBLE);
        mainHandler.removeCallbacks(hideOverlayTask);
        mainHandler.postDelayed(hideOverlayTask, 1200L);
    }

    public final boolean focusChannelItem(int index) {
        // The call fails while this view is hidden or the index is negative. The fallback reads
        // the attached child at that index only when it is laid out at that position.
        if (getVisibility() != VISIBLE || index < 0) return false;
        RecyclerView.ViewHolder viewHolder = channelRecycler.findViewHolderForAdapterPosition(index);
        View focusTarget = null;
        if (viewHolder != null) focusTarget = viewHolder.itemView;
        else if (index < channelRecycler.getChildCount()
                && channelRecycler.getChildLayoutPosition(channelRecycler.getChildAt(index)) == index) focusTarget = channelRecycler.getChildAt(index);
        // Returns false also when the row refuses focus, which makes focusChannelAt wait for the
        // next layout and try again.
        return focusTarget != null && focusTarget.requestFocus();
    }

    // Wires D-pad focus navigation between the toolbar, lists, preview and player controls.
    public final void updateFocusLinks() {
        // Returns until buildLayout has created the toolbar and both lists. Every id used below
        // belongs to views made there.
        if (homeButton == null || groupRecycler == null || channelRecycler == null) return;

        // The enabled state of the fullscreen button, set by setPreviewControlsEnabled, stands for
        // whether a channel is loaded into the preview.
        boolean hasFullscreen = fullscreenButton != null && fullscreenButton.isEnabled();
        boolean hasChannels = channelAdapter.items.size() > 0;
        boolean landscape = UiUtils.isLandscape(getContext());

        View searchOrSort = searchContainer.isFocusable() ? searchContainer : sortButton;
        // Pointing a direction at the view's own id keeps focus from leaving that way, so Left and
        // Up from the home button go nowhere.
        homeButton.setNextFocusLeftId(homeButton.getId());
        homeButton.setNextFocusRightId(searchOrSort.getId());
        homeButton.setNextFocusUpId(homeButton.getId());
        homeButton.setNextFocusDownId((groupRecycler.getVisibility() == VISIBLE ? groupRecycler
                : hasChannels ? channelRecycler : homeButton).getId());

        boolean showAllVisible = showAllContainer != null && showAllContainer.getVisibility() == VISIBLE && showAllButton != null && showAllButton.getVisibility() == VISIBLE;
        // The target below the toolbar is the channel list if it has items, else the visible group
        // list, else the sort button.
        View below = hasChannels ? channelRecycler : (groupRecycler.getVisibility() == VISIBLE ? groupRecycler : sortButton);
        int downTarget = showAllVisible ? showAllButton.getId() : below.getId();

        if (searchContainer.isFocusable()) {
            searchContainer.setNextFocusLeftId(homeButton.getId());
            searchContainer.setNextFocusRightId(sortButton.getId());
            searchContainer.setNextFocusUpId(searchContainer.getId());
            searchContainer.setNextFocusDownId(downTarget);
        }

        sortButton.setNextFocusLeftId((searchContainer.isFocusable() ? searchContainer : homeButton).getId());
        // Right from sort goes to the games button, then to the categories button, and otherwise
        // stays on sort.
        View nextAfterSort = gamesButton != null ? gamesButton : categoriesButton != null ? categoriesButton : sortButton;
        sortButton.setNextFocusRightId(nextAfterSort.getId());
        sortButton.setNextFocusUpId(sortButton.getId());
        sortButton.setNextFocusDownId(downTarget);

        if (showAllVisible) {
            showAllButton.setNextFocusLeftId((compactLayout && groupRecycler.getVisibility() == VISIBLE ? groupRecycler : showAllButton).getId());
            showAllButton.setNextFocusRightId((landscape && hasFullscreen ? fullscreenButton : showAllButton).getId());
            showAllButton.setNextFocusUpId((searchContainer.isFocusable() ? searchContainer : sortButton).getId());
            showAllButton.setNextFocusDownId(below.getId());
        }

        if (categoriesButton != null) {
            categoriesButton.setNextFocusLeftId(sortButton.getId());
            categoriesButton.setNextFocusRightId(categoriesButton.getId());
            categoriesButton.setNextFocusUpId(categoriesButton.getId());
            categoriesButton.setNextFocusDownId((groupRecycler.getVisibility() == VISIBLE ? groupRecycler : channelRecycler).getId());
        }

        if (gamesButton != null) {
            gamesButton.setNextFocusLeftId(sortButton.getId());
            gamesButton.setNextFocusRightId(gamesButton.getId());
            gamesButton.setNextFocusUpId(gamesButton.getId());
            View belowGames = hasFullscreen ? previewView : hasChannels ? channelRecycler : groupRecycler;
            gamesButton.setNextFocusDownId(belowGames.getId());
        }

        boolean retryVisible = retryButton != null && retryButton.getVisibility() == VISIBLE;
        boolean clearVisible = clearSearchButton != null && clearSearchButton.getVisibility() == VISIBLE;
        // Right from the group list goes to the channel list when it has items, else to a visible
        // retry button, then clear-search, then fullscreen when a channel is loaded, and otherwise
        // back to the group list.
        int firstEmptyState = retryVisible ? retryButton.getId() : (clearVisible ? clearSearchButton.getId() : -1);
        if (hasChannels) firstEmptyState = channelRecycler.getId();
        else if (firstEmptyState == -1) firstEmptyState = (hasFullscreen ? fullscreenButton : groupRecycler).getId();

        // In portrait with a channel loaded, the preview controls sit directly above the list, so
        // Up from the list goes to the pause button. Otherwise Up goes to the show-all button or
        // the sort button.
        int aboveChannels = (!landscape && hasFullscreen ? pauseButton : showAllVisible ? showAllButton : sortButton).getId();
        groupRecycler.setNextFocusLeftId(groupRecycler.getId());
        groupRecycler.setNextFocusRightId(firstEmptyState);
        groupRecycler.setNextFocusUpId(homeButton.getId());

        channelRecycler.setNextFocusLeftId((compactLayout ? groupRecycler.getId() : channelRecycler.getId()));
        channelRecycler.setNextFocusRightId((landscape && hasFullscreen ? fullscreenButton : channelRecycler).getId());
        channelRecycler.setNextFocusUpId(aboveChannels);

        if (retryButton != null) {
            retryButton.setNextFocusLeftId((compactLayout ? groupRecycler.getId() : retryButton.getId()));
            retryButton.setNextFocusRightId((clearVisible ? clearSearchButton
                    : landscape && hasFullscreen ? fullscreenButton : retryButton).getId());
            retryButton.setNextFocusUpId(aboveChannels);
            retryButton.setNextFocusDownId(retryButton.getId());
        }

        if (clearSearchButton != null) {
            clearSearchButton.setNextFocusLeftId(retryVisible ? retryButton.getId() : (compactLayout ? groupRecycler : clearSearchButton).getId());
            clearSearchButton.setNextFocusRightId((landscape && hasFullscreen ? fullscreenButton : clearSearchButton).getId());
            clearSearchButton.setNextFocusUpId(aboveChannels);
            clearSearchButton.setNextFocusDownId(clearSearchButton.getId());
        }

        int previewTarget = landscape && hasFullscreen ? fullscreenButton.getId() : -1;
        int drawerTarget = compactLayout ? groupRecycler.getId() : -1;
        // Only rows attached right now are updated, so rows bound later keep whatever links they
        // already had. A value of -1 leaves no explicit target, so the default focus search
        // decides.
        for (int i = 0; i < channelRecycler.getChildCount(); i++) {
            View child = channelRecycler.getChildAt(i);
            child.setNextFocusLeftId(drawerTarget);
            child.setNextFocusRightId(previewTarget);
        }

        // Group rows point right to the channel side only in compact mode, where the two lists sit
        // side by side.
        int groupRightTarget = compactLayout ? firstEmptyState : -1;
        for (int i = 0; i < groupRecycler.getChildCount(); i++) {
            groupRecycler.getChildAt(i).setNextFocusRightId(groupRightTarget);
        }

        int topRightTarget = (gamesButton != null ? gamesButton : sortButton).getId();
        previewView.setNextFocusLeftId((landscape && hasChannels ? channelRecycler : groupRecycler).getId());
        previewView.setNextFocusRightId(previewView.getId());
        previewView.setNextFocusUpId(topRightTarget);
        previewView.setNextFocusDownId(fullscreenButton.getId());

        fullscreenButton.setNextFocusLeftId((landscape && hasChannels ? channelRecycler : groupRecycler).getId());
        fullscreenButton.setNextFocusRightId(fullscreenButton.getId());
        fullscreenButton.setNextFocusUpId(previewView.getId());
        fullscreenButton.setNextFocusDownId(pauseButton.getId());

        // Left from the pause button goes to the channel list in landscape with channels, else to
        // the group list in compact mode, and otherwise stays on the pause button.
        int controlsLeftTarget = landscape && hasChannels ? channelRecycler.getId() : (compactLayout ? groupRecycler.getId() : -1);
        pauseButton.setNextFocusLeftId((controlsLeftTarget == -1 ? pauseButton.getId() : controlsLeftTarget));
        pauseButton.setNextFocusRightId(favoriteButton.getId());
        favoriteButton.setNextFocusLeftId(pauseButton.getId());
        favoriteButton.setNextFocusRightId(guideButton.getId());
        guideButton.setNextFocusLeftId(favoriteButton.getId());
        guideButton.setNextFocusRightId(settingsButton.getId());
        settingsButton.setNextFocusLeftId(guideButton.getId());
        settingsButton.setNextFocusRightId(settingsButton.getId());

        // Up from each control returns to the fullscreen button. Down goes to the channel list
        // only in portrait with channels, where the list is below the card, and otherwise stays
        // put.
        View[] controls = new View[]{pauseButton, favoriteButton, guideButton, settingsButton};
        for (View control : controls) {
            control.setNextFocusUpId(fullscreenButton.getId());
            control.setNextFocusDownId((!landscape && hasChannels ? channelRecycler : control).getId());
        }
    }

    public ChannelGuideView(MainActivity activity, ImageLoader imageLoader,
                            MainActivityEventListener eventListener) {
        // The fields are filled before buildLayout, because it attaches both adapters and calls
        // setPreviewControlsEnabled and updateFocusLinks, which read this state.
        super(activity);
        channelDigits = new StringBuilder();
        digitCommitTask = new PanelRunnable(this, 0);
        hideOverlayTask = new PanelRunnable(this, 2);
        selectedGroup = "";
        sortOrder = "default";
        sortLabel = "Ordenar";
        epgList = Collections.emptyList();
        pendingSearch = null;
        currentChannelId = null;
        currentProgramKey = null;
        previewEnabled = null;
        pendingKeyCode = NO_KEY;
        // Bound to the main looper, so the digit, overlay and search tasks posted through it run
        // on the UI thread that owns these views.
        mainHandler = new Handler(Looper.getMainLooper());
        // The adapter for the group list (mode 0) and for the channel list (mode 1). Both are
        // built once and attached to the new recyclers on every rebuild.
        groupAdapter = new ItemAdapter(this, 0);
        channelAdapter = new ItemAdapter(this, 1);
        this.listener = imageLoader;
        this.host = eventListener;
        setBackground(new GradientDrawable(
                GradientDrawable.Orientation.BL_TR,
                new int[]{-16249832, -15722195, -15069669}));
        buildLayout();
    }
}
