/*
 * Builds and runs a catalog search screen: a header row with home, search box and sort button, a
 * hidden action row, and a side list next to a result grid with an overlaid loading or empty
 * panel. bindResult takes a ListPage, derives the labels and visibility of the action-row buttons,
 * then hands off to updateResults. updateResults fills the side list adapter, patching it in place
 * when the titles line up, then fills the grid adapter, count text and empty panel, and on TV
 * moves focus. Every step that changes what is visible ends in updateFocusLinks, which rewires the
 * D-pad neighbours by view id. submitSearch passes filter, activeQuery and sortOrder to the
 * activity; focusPending, restoreFocus and scrollPending are one-shot flags that updateResults
 * reads and clears.
 */
package app.episodes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.iptv.ImageLoader;
import app.iptv.ListPage;
import app.iptv.MediaTrack;
import app.iptv.UiTask;
import app.media.DelegatingRunnable;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class SearchLayout extends FrameLayout {

   public static final int DEFAULT_INDEX;

   public String activeQuery;
   public TextView countView;
   /**
    * Copy of the last result's tags; when it is non-empty the empty panel stays hidden even with
    * zero grid sections.
    */
   public List currentItems;
   public ListPage currentResult;
   public EditText searchInput;
   public String sortLabel;
   public String sortOrder;
   public LinearLayout sortButton;
   public RecyclerView groupList;
   public RecyclerView gridList;
   public LinearLayout homeButton;
   public LinearLayout searchBox;
   public TextView titleView;
   public LinearLayout retryButton;
   public LinearLayout clearButton;
   public final ImageLoader listener;
   public final MainActivityEventListener navigator;
   public String selectedCategory;
   public TextView messageView;
   public LinearLayout emptyState;
   public boolean dirty;
   public String mediaType;
   public String resultLabel;
   public final Handler mainHandler;
   /**
    * One-shot request, consumed only on TV by updateResults, to move focus into the fresh results
    * or back to the header.
    */
   public boolean focusPending;
   public LinearLayout seriesButton;
   public String filter;
   /**
    * Runnable posted on mainHandler; cancelPendingSearch removes it and clears this reference.
    */
   public DelegatingRunnable pendingSearch;
   public LinearLayout moreRow;
   public LinearLayout seeAllButton;
   /**
    * Set to true in buildViews before any layout decision reads it: the side list and grid sit
    * side by side and get horizontal focus links between them.
    */
   public boolean wideLayout;
   public LinearLayout categoryButton;
   /**
    * Listener that waits for the grid's first layout to place deferred focus; at most one is
    * registered at a time.
    */
   public LayoutChangeListener2 layoutListener;
   /**
    * Consumed and cleared at the start of the next updateResults; it makes that call focus the
    * side list on TV.
    */
   public boolean restoreFocus;
   /**
    * One-shot flag: the next updateResults scrolls the side list to the row matching activeQuery.
    */
   public boolean scrollPending;
   /**
    * Defensive copies of the lists last passed to updateResults, so later changes to the caller's
    * lists do not reach them.
    */
   public List lastItems;
   public List lastSections;
   /**
    * Mode 0 adapter for the side list; updateResults edits its items and captions lists directly.
    */
   public final ContentAdapter groupAdapter;
   /**
    * Mode 1 adapter for the grid; its item count decides whether focus links point into the grid.
    */
   public final ContentAdapter gridAdapter;

   static {
      DEFAULT_INDEX = 0;
   }

   /**
    * The handler, both adapters and every default value are set before buildViews, because
    * buildViews attaches the adapters and ends in updateFocusLinks, which reads gridAdapter.items.
    */
   public SearchLayout(MainActivity activity, ImageLoader listener, MainActivityEventListener navigator) {
      super(activity);
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.groupAdapter = new ContentAdapter(this, 0);
      this.gridAdapter = new ContentAdapter(this, 1);
      this.lastItems = Collections.emptyList();
      this.lastSections = Collections.emptyList();
      this.currentItems = Collections.emptyList();
      this.selectedCategory = null;
      this.mediaType = "";
      this.resultLabel = "";
      // Starting filter and sort values, later sent as-is by submitSearch.
      this.filter = "movie";
      this.activeQuery = "";
      this.sortOrder = "default";
      this.sortLabel = "Ordenar";
      this.listener = listener;
      this.navigator = navigator;
      // Three-colour diagonal gradient drawn from bottom-left to top-right behind the whole
      // screen.
      GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{-16249832, -15787472, -14741212});
      this.setBackground(bg);
      this.buildViews();
   }

   /**
    * Returns the first attached grid child that accepts focus, in child order. It returns null
    * when the grid is missing or no rows are laid out yet; updateResults treats that null as a cue
    * to wait for layout.
    */
   public final View findFocusableChild() {
      if (this.gridList == null) {
         return null;
      } else {
         for (int i = 0; i < this.gridList.getChildCount(); ++i) {
            View child = this.gridList.getChildAt(i);
            if (child != null && child.isFocusable()) {
               return child;
            }
         }
         return null;
      }
   }

   /**
    * Targets the side-list row that matches activeQuery; indexOfItem returning a negative value,
    * for example no match, falls back to row 0. Nothing happens when the list is missing or empty.
    */
   public final void focusFirstItem() {
      if (this.groupList != null && !this.groupAdapter.items.isEmpty()) {
         int targetIndex = this.groupAdapter.indexOfItem(this.activeQuery);
         if (targetIndex < 0) {
            targetIndex = 0;
         }
         // scrollToPosition takes effect on the next layout, so the holder looked up right after
         // may still be null for a row that was off screen.
         this.groupList.scrollToPosition(targetIndex);
         RecyclerView.ViewHolder holder = this.groupList.findViewHolderForAdapterPosition(targetIndex);
         // A retry is posted to run after layout when the row view is not bound yet, or when it
         // neither has focus already nor accepts requestFocus.
         if (holder == null || holder.itemView == null || !holder.itemView.hasFocus() && !holder.itemView.requestFocus()) {
            this.groupList.post(new UiTask(targetIndex, 2, this));
         }
      }
   }

   /**
    * Turns focus off on the EditText as well as clearing it, so the D-pad cannot land on the field
    * again until focus is re-enabled, then asks the input method to hide. Any exception is
    * swallowed, for example a null searchInput before buildViews.
    */
   public final void hideKeyboard() {
      try {
         if (this.searchInput.hasFocus()) {
            this.searchInput.clearFocus();
         }

         this.searchInput.setFocusable(false);
         this.searchInput.setFocusableInTouchMode(false);
         // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
         InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService("input_method");
         if (imm != null) {
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Sends the raw field text, untrimmed, and does nothing when navigator is null. currentCategory
    * is set to the filter before searchCatalog runs.
    */
   public final void submitSearch() {
      if (this.navigator != null) {
         String query = this.searchInput.getText().toString();
         MainActivity activity = this.navigator.activity;
         activity.currentCategory = this.filter;
         activity.searchCatalog(this.filter, this.activeQuery, query, this.sortOrder, false);
      }
   }

   /**
    * Recomputes explicit D-pad neighbours from current visibility, so it must run after any
    * visibility or grid-content change. Pointing a direction at a view's own id keeps focus in
    * place on that key. Nothing is changed until the home button and both lists exist.
    */
   public final void updateFocusLinks() {
      if (this.homeButton != null && this.groupList != null && this.gridList != null) {
         boolean hasHistory = this.groupList.getVisibility() == View.VISIBLE;
         boolean hasResults = this.gridAdapter.items.size() > 0;
         boolean hasRetry = this.retryButton != null && this.retryButton.getVisibility() == View.VISIBLE;
         boolean hasClear = this.clearButton != null && this.clearButton.getVisibility() == View.VISIBLE;
         // -1 is View.NO_ID and means "no target" throughout this method.
         int fallbackId = -1;
         // Fallback priority is grid with items, then retry, then clear. Example: empty grid with
         // only clear visible gives the clear button.
         if (hasResults) {
            fallbackId = this.gridList.getId();
         } else if (hasRetry) {
            fallbackId = this.retryButton.getId();
         } else if (hasClear) {
            fallbackId = this.clearButton.getId();
         }

         // The sort button stands in for the search box in the header whenever the box is not
         // focusable.
         View sortAnchor = this.searchBox.isFocusable() ? this.searchBox : this.sortButton;
         this.homeButton.setNextFocusLeftId(this.homeButton.getId());
         this.homeButton.setNextFocusRightId(sortAnchor.getId());
         this.homeButton.setNextFocusUpId(this.homeButton.getId());
         // Down from home prefers the visible side list, then the fallback, and otherwise stays on
         // home.
         this.homeButton.setNextFocusDownId(hasHistory ? this.groupList.getId() : (fallbackId != -1 ? fallbackId : this.homeButton.getId()));
         // Unlike home, targets coming from the action row prefer content over the side list.
         int topTarget = fallbackId != -1 ? fallbackId : (hasHistory ? this.groupList.getId() : -1);
         boolean hasActionRow = this.moreRow != null && this.moreRow.getVisibility() == View.VISIBLE;
         boolean hasSeeAll = hasActionRow && this.seeAllButton != null && this.seeAllButton.getVisibility() == View.VISIBLE;
         boolean hasSeries = hasActionRow && this.seriesButton != null && this.seriesButton.getVisibility() == View.VISIBLE;
         int moreAnchor = -1;
         if (hasSeeAll) {
            moreAnchor = this.seeAllButton.getId();
         } else if (hasSeries) {
            moreAnchor = this.seriesButton.getId();
         }

         // Down from the header lands on the action row first when it shows a button. Example:
         // see-all visible and grid filled means search box leads down to see-all, and see-all
         // down to the grid.
         int searchAnchor = moreAnchor != -1 ? moreAnchor : topTarget;
         if (this.searchBox.isFocusable()) {
            this.searchBox.setNextFocusLeftId(this.homeButton.getId());
            this.searchBox.setNextFocusRightId(this.sortButton.getId());
            this.searchBox.setNextFocusUpId(this.searchBox.getId());
            this.searchBox.setNextFocusDownId(searchAnchor != -1 ? searchAnchor : this.searchBox.getId());
         }

         int sortLeftTarget = this.searchBox.isFocusable() ? this.searchBox.getId() : this.homeButton.getId();
         this.sortButton.setNextFocusLeftId(sortLeftTarget);
         this.sortButton.setNextFocusRightId(this.categoryButton != null ? this.categoryButton.getId() : this.sortButton.getId());
         this.sortButton.setNextFocusUpId(this.sortButton.getId());
         this.sortButton.setNextFocusDownId(searchAnchor != -1 ? searchAnchor : this.sortButton.getId());
         if (hasSeeAll) {
            // Left leads to the side list only when it sits beside the content, which is the wide
            // layout.
            this.seeAllButton.setNextFocusLeftId(this.wideLayout && hasHistory ? this.groupList.getId() : this.seeAllButton.getId());
            this.seeAllButton.setNextFocusRightId(hasSeries ? this.seriesButton.getId() : this.seeAllButton.getId());
            this.seeAllButton.setNextFocusUpId(this.searchBox.isFocusable() ? this.searchBox.getId() : this.sortButton.getId());
            this.seeAllButton.setNextFocusDownId(topTarget != -1 ? topTarget : this.seeAllButton.getId());
         }

         if (hasSeries) {
            // Left from series goes to see-all when that is shown; otherwise it follows the same
            // wide-layout rule as see-all.
            int seriesLeftTarget = hasSeeAll ? this.seeAllButton.getId() : (this.wideLayout && hasHistory ? this.groupList.getId() : this.seriesButton.getId());
            this.seriesButton.setNextFocusLeftId(seriesLeftTarget);
            this.seriesButton.setNextFocusRightId(this.seriesButton.getId());
            this.seriesButton.setNextFocusUpId(this.sortButton.getId());
            this.seriesButton.setNextFocusDownId(topTarget != -1 ? topTarget : this.seriesButton.getId());
         }

         if (this.categoryButton != null) {
            this.categoryButton.setNextFocusLeftId(this.sortButton.getId());
            this.categoryButton.setNextFocusRightId(this.categoryButton.getId());
            this.categoryButton.setNextFocusUpId(this.categoryButton.getId());
            this.categoryButton.setNextFocusDownId(hasHistory ? this.groupList.getId() : (fallbackId != -1 ? fallbackId : this.categoryButton.getId()));
         }

         // The side list is pinned on the left edge; right reaches the content only in the wide
         // layout.
         this.groupList.setNextFocusLeftId(this.groupList.getId());
         this.groupList.setNextFocusRightId(this.wideLayout && fallbackId != -1 ? fallbackId : this.groupList.getId());
         this.groupList.setNextFocusUpId(this.homeButton.getId());
         this.gridList.setNextFocusLeftId(this.wideLayout && hasHistory ? this.groupList.getId() : this.gridList.getId());
         this.gridList.setNextFocusUpId(moreAnchor != -1 ? moreAnchor : (this.searchBox.isFocusable() ? this.searchBox.getId() : this.sortButton.getId()));
         // Up from the retry and clear buttons prefers the action row, then the search box, then
         // home, never the sort button.
         int rowTopTarget = moreAnchor != -1 ? moreAnchor : (this.searchBox.isFocusable() ? this.searchBox.getId() : this.homeButton.getId());
         if (this.retryButton != null) {
            this.retryButton.setNextFocusLeftId(this.wideLayout && hasHistory ? this.groupList.getId() : this.retryButton.getId());
            this.retryButton.setNextFocusRightId(hasClear ? this.clearButton.getId() : this.retryButton.getId());
            this.retryButton.setNextFocusUpId(rowTopTarget);
            this.retryButton.setNextFocusDownId(this.retryButton.getId());
         }

         if (this.clearButton != null) {
            int clearLeftTarget = hasRetry ? this.retryButton.getId() : (this.wideLayout && hasHistory ? this.groupList.getId() : this.clearButton.getId());
            this.clearButton.setNextFocusLeftId(clearLeftTarget);
            this.clearButton.setNextFocusRightId(this.clearButton.getId());
            this.clearButton.setNextFocusUpId(rowTopTarget);
            this.clearButton.setNextFocusDownId(this.clearButton.getId());
         }

         // Focus search reads next-focus ids from the focused item view, not from the
         // RecyclerView, so each attached side-list child gets the right-hand target; -1 clears
         // the override.
         if (this.groupList != null) {
            int rightTarget = this.resolveFocusId();

            for (int i = 0; i < this.groupList.getChildCount(); ++i) {
               this.groupList.getChildAt(i).setNextFocusRightId(rightTarget);
            }
         }
      }
   }

   /**
    * Rebuilds the whole view tree from scratch. categoryButton is reset so focus links cannot
    * point at a button from an earlier build. Each view that takes part in focus links gets a
    * generated id, since links are stored as ids.
    */
   public final void buildViews() {
      this.removeAllViews();
      this.categoryButton = null;
      Context ctx = this.getContext();
      // Landscape widens the outer horizontal padding from 10 to 18.
      boolean isTV = UiUtils.isLandscape(ctx);
      LinearLayout root = new LinearLayout(ctx);
      root.setOrientation(LinearLayout.VERTICAL);
      int padH = UiUtils.toTouchTargetPx(ctx, isTV ? 18 : 10);
      int padV = UiUtils.toCompactTouchPx(ctx, 10.0F);
      int padFooter = UiUtils.toTouchTargetPx(ctx, isTV ? 18 : 10);
      int padFooterV = UiUtils.toCompactTouchPx(ctx, 8.0F);
      // The top padding adds the status bar height so the header clears it.
      UiUtils.applyPaddingWithInsets(root, padH, UiUtils.getStatusBarHeight(ctx) + padV, padFooter, padFooterV);
      LinearLayout searchRow = new LinearLayout(ctx);
      searchRow.setOrientation(LinearLayout.HORIZONTAL);
      // Gravity 16 is Gravity.CENTER_VERTICAL; layout sizes -1 and -2 are MATCH_PARENT and
      // WRAP_CONTENT.
      searchRow.setGravity(16);
      LinearLayout.LayoutParams searchRowLp = new LinearLayout.LayoutParams(-1, -2);
      searchRowLp.bottomMargin = UiUtils.dpToPx(ctx, 10.0F);
      this.homeButton = UiUtils.createLabeledButton(ctx, 15, "In\u00edcio", false);
      this.homeButton.setId(View.generateViewId());
      this.homeButton.setOnClickListener(new SearchClickListener(this, 3));
      LinearLayout.LayoutParams homeLp = new LinearLayout.LayoutParams(-2, -2);
      homeLp.rightMargin = UiUtils.dpToPx(ctx, 10.0F);
      searchRow.addView(this.homeButton, homeLp);
      LinearLayout titleCol = new LinearLayout(ctx);
      titleCol.setOrientation(LinearLayout.VERTICAL);
      this.titleView = UiUtils.createTextView(ctx, "Filmes", 19.0F, -460036, true);
      this.countView = UiUtils.createTextView(ctx, "", 11.0F, -3418655, false);
      titleCol.addView(this.titleView);
      titleCol.addView(this.countView);
      LinearLayout.LayoutParams titleColLp = new LinearLayout.LayoutParams(-2, -2);
      titleColLp.rightMargin = UiUtils.dpToPx(ctx, 12.0F);
      searchRow.addView(titleCol, titleColLp);
      this.searchBox = new LinearLayout(ctx);
      this.searchBox.setId(View.generateViewId());
      this.searchBox.setOrientation(LinearLayout.HORIZONTAL);
      this.searchBox.setGravity(16);
      this.searchBox.setBackground(UiUtils.createTextFieldBackground(ctx));
      this.searchBox.setPadding(UiUtils.dpToPx(ctx, 10.0F), 0, UiUtils.dpToPx(ctx, 10.0F), 0);
      // D-pad focus lands on the box, while the EditText inside starts unfocusable, the same state
      // hideKeyboard returns it to.
      this.searchBox.setFocusable(true);
      this.searchBox.setClickable(true);
      this.searchBox.setOnClickListener(new SearchClickListener(this, 4));
      ImageView searchIcon = new ImageView(ctx);
      int iconSize = UiUtils.dpToPx(ctx, 16.0F);
      Drawable iconDr = new IconDrawable(19, iconSize, -7035976);
      searchIcon.setImageDrawable(iconDr);
      LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
      iconLp.rightMargin = UiUtils.dpToPx(ctx, 8.0F);
      this.searchBox.addView(searchIcon, iconLp);
      this.searchInput = new EditText(ctx);
      this.searchInput.setHint("Digite o nome do filme ou s\u00e9rie...");
      this.searchInput.setHintTextColor(-7035976);
      this.searchInput.setTextColor(-460036);
      this.searchInput.setTextSize(2, 14.0F);
      this.searchInput.setSingleLine(true);
      this.searchInput.setBackgroundColor(0);
      // IME option 3 is EditorInfo.IME_ACTION_SEARCH, and text size unit 2 is scaled pixels.
      this.searchInput.setImeOptions(3);
      this.searchInput.setFocusable(false);
      this.searchInput.setFocusableInTouchMode(false);
      this.searchInput.setOnClickListener(new SearchClickListener(this, 5));
      // Watcher mode 0 is called on every text change in the field.
      this.searchInput.addTextChangedListener(new FilterTextWatcher(this, 0));
      // Wires the box and field together with SearchRunnable modes 1 and 2 as its two callbacks.
      UiUtils.setupSearchField(this.searchBox, this.searchInput, new SearchRunnable(this, 1), new SearchRunnable(this, 2));
      // Zero width with weight 1 lets the field take whatever width the icon leaves inside the
      // box.
      LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(0, UiUtils.dpToPx(ctx, 38.0F), 1.0F);
      this.searchBox.addView(this.searchInput, inputLp);
      LinearLayout.LayoutParams searchBoxLp = new LinearLayout.LayoutParams(0, -2, 1.0F);
      searchBoxLp.rightMargin = UiUtils.dpToPx(ctx, 8.0F);
      searchRow.addView(this.searchBox, searchBoxLp);
      this.wideLayout = true;
      this.sortButton = UiUtils.createLabeledButton(ctx, 0, "Ordenar", false);
      this.sortButton.setId(View.generateViewId());
      this.sortButton.setMinimumHeight(UiUtils.dpToPx(ctx, 38.0F));
      this.sortButton.setOnClickListener(new SearchClickListener(this, 6));
      searchRow.addView(this.sortButton);
      if (!this.wideLayout) {
         this.categoryButton = UiUtils.createLabeledButton(ctx, 0, "Categorias", false);
         this.categoryButton.setId(View.generateViewId());
         this.categoryButton.setMinimumHeight(UiUtils.dpToPx(ctx, 38.0F));
         LinearLayout.LayoutParams catBtnLp = new LinearLayout.LayoutParams(-2, -2);
         catBtnLp.leftMargin = UiUtils.dpToPx(ctx, 6.0F);
         this.categoryButton.setOnClickListener(new SearchClickListener(this, 7));
         searchRow.addView(this.categoryButton, catBtnLp);
      }

      root.addView(searchRow, searchRowLp);
      this.moreRow = new LinearLayout(ctx);
      this.moreRow.setOrientation(LinearLayout.HORIZONTAL);
      this.moreRow.setGravity(16);
      // The row stays hidden until bindResult shows see-all or series.
      this.moreRow.setVisibility(View.GONE);
      LinearLayout.LayoutParams moreRowLp = new LinearLayout.LayoutParams(-1, -2);
      moreRowLp.bottomMargin = UiUtils.dpToPx(ctx, 8.0F);
      this.seeAllButton = UiUtils.createLabeledButton(ctx, 19, "Ver todos", false);
      this.seeAllButton.setId(View.generateViewId());
      this.seeAllButton.setMinimumHeight(UiUtils.dpToPx(ctx, 34.0F));
      this.seeAllButton.setVisibility(View.GONE);
      this.seeAllButton.setOnClickListener(new SearchClickListener(this, 8));
      LinearLayout.LayoutParams seeAllLp = new LinearLayout.LayoutParams(-2, -2);
      seeAllLp.rightMargin = UiUtils.dpToPx(ctx, 8.0F);
      this.moreRow.addView(this.seeAllButton, seeAllLp);
      this.seriesButton = UiUtils.createLabeledButton(ctx, 4, "Em S\u00e9ries \u203a", false);
      this.seriesButton.setId(View.generateViewId());
      this.seriesButton.setMinimumHeight(UiUtils.dpToPx(ctx, 34.0F));
      this.seriesButton.setVisibility(View.GONE);
      Drawable seriesBg = UiUtils.createStateBackground(ctx, -866378700, -668265436, -2024120, 999.0F, false);
      this.seriesButton.setBackground(seriesBg);
      this.seriesButton.setOnClickListener(new SearchClickListener(this, 0));
      LinearLayout.LayoutParams seriesLp = new LinearLayout.LayoutParams(-2, -2);
      this.moreRow.addView(this.seriesButton, seriesLp);
      root.addView(this.moreRow, moreRowLp);
      LinearLayout mainRow = new LinearLayout(ctx);
      // Wide layout puts the side list and grid side by side; otherwise they are stacked.
      mainRow.setOrientation(!this.wideLayout ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
      this.groupList = new RecyclerView(ctx);
      this.groupList.setId(View.generateViewId());
      LinearLayoutManager groupLayoutManager = new LinearLayoutManager(ctx);
      this.groupList.setLayoutManager(groupLayoutManager);
      // With no item animator, the in-place notifyItemChanged calls in updateResults redraw rows
      // without animation.
      this.groupList.setItemAnimator(null);
      this.groupList.setItemViewCacheSize(20);
      this.groupList.setAdapter(this.groupAdapter);
      int panelWidthPx = UiUtils.getPanelWidth(ctx);
      LinearLayout.LayoutParams groupListLp;
      if (this.wideLayout) {
         // getPanelWidth is treated as dp and converted, while the side list fills the height.
         groupListLp = new LinearLayout.LayoutParams(UiUtils.dpToPx(ctx, (float)panelWidthPx), -1);
      } else {
         groupListLp = new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(ctx, 185.0F));
      }

      if (this.wideLayout) {
         int gapDp = UiUtils.isNarrowScreen(ctx) ? 8 : 12;
         groupListLp.rightMargin = UiUtils.dpToPx(ctx, gapDp);
      } else {
         groupListLp.bottomMargin = UiUtils.dpToPx(ctx, 8.0F);
      }

      mainRow.addView(this.groupList, groupListLp);
      FrameLayout gridContainer = new FrameLayout(ctx);
      this.gridList = new RecyclerView(ctx);
      this.gridList.setId(View.generateViewId());
      int screenWidthDp = ctx.getResources().getConfiguration().screenWidthDp;
      int spanCount;
      // Column count follows screen width in dp. Example: 900 gives 4 columns, 1040 or more gives
      // 5, and below 640 gives 2.
      if (screenWidthDp >= 1040) {
         spanCount = 5;
      } else if (screenWidthDp >= 820) {
         spanCount = 4;
      } else if (screenWidthDp >= 640) {
         spanCount = 3;
      } else {
         spanCount = 2;
      }

      GridLayoutManager gridLm = new GridLayoutManager(ctx, spanCount);
      // GridSpanSizeLookup decides each position's span against this same manager.
      gridLm.setSpanSizeLookup(new GridSpanSizeLookup(this, gridLm));
      this.gridList.setLayoutManager(gridLm);
      this.gridList.setItemAnimator(null);
      this.gridList.setItemViewCacheSize(20);
      this.gridList.setAdapter(this.gridAdapter);
      this.gridList.setHasFixedSize(false);
      gridContainer.addView(this.gridList, new FrameLayout.LayoutParams(-1, -1));
      // Loading or empty panel stacked over the grid in the same FrameLayout, shown instead of
      // results.
      this.emptyState = new LinearLayout(ctx);
      this.emptyState.setOrientation(LinearLayout.VERTICAL);
      this.emptyState.setGravity(17);
      this.emptyState.setPadding(UiUtils.dpToPx(ctx, 20.0F), UiUtils.dpToPx(ctx, 20.0F), UiUtils.dpToPx(ctx, 20.0F), UiUtils.dpToPx(ctx, 20.0F));
      this.emptyState.setVisibility(View.GONE);
      this.messageView = UiUtils.createTextView(ctx, "Carregando\u2026", 15.0F, -3418655, false);
      this.messageView.setGravity(17);
      this.emptyState.addView(this.messageView);
      LinearLayout actionRow = new LinearLayout(ctx);
      actionRow.setOrientation(LinearLayout.HORIZONTAL);
      actionRow.setGravity(17);
      LinearLayout.LayoutParams actionRowLp = new LinearLayout.LayoutParams(-2, -2);
      actionRowLp.topMargin = UiUtils.dpToPx(ctx, 14.0F);
      this.retryButton = UiUtils.createLabeledButton(ctx, 9, "Tentar novamente", true);
      this.retryButton.setId(View.generateViewId());
      this.retryButton.setVisibility(View.GONE);
      this.retryButton.setOnClickListener(new SearchClickListener(this, 1));
      actionRow.addView(this.retryButton);
      this.clearButton = UiUtils.createLabeledButton(ctx, 38, "Limpar busca", false);
      this.clearButton.setId(View.generateViewId());
      this.clearButton.setVisibility(View.GONE);
      LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams(-2, -2);
      clearLp.leftMargin = UiUtils.dpToPx(ctx, 10.0F);
      this.clearButton.setLayoutParams(clearLp);
      this.clearButton.setOnClickListener(new SearchClickListener(this, 2));
      actionRow.addView(this.clearButton);
      this.emptyState.addView(actionRow, actionRowLp);
      gridContainer.addView(this.emptyState, new FrameLayout.LayoutParams(-1, -1));
      // Weight 1 along the row's axis: width 0 when side by side, height 0 when stacked.
      LinearLayout.LayoutParams gridContainerLp = new LinearLayout.LayoutParams(this.wideLayout ? 0 : -1, this.wideLayout ? -1 : 0, 1.0F);
      mainRow.addView(gridContainer, gridContainerLp);
      root.addView(mainRow, new LinearLayout.LayoutParams(-1, 0, 1.0F));
      this.addView(root, new FrameLayout.LayoutParams(-1, -1));
      // Runs once every id above is assigned, giving the initial focus links.
      this.updateFocusLinks();
   }

   /**
    * Removing and then clearing the reference makes a second call a no-op.
    */
   public final void cancelPendingSearch() {
      if (this.pendingSearch != null) {
         this.mainHandler.removeCallbacks(this.pendingSearch);
         this.pendingSearch = null;
      }

   }

   /**
    * Same priority as updateFocusLinks' fallback (grid, then retry, then clear), but it returns -1
    * outside the wide layout.
    */
   public final int resolveFocusId() {
      if (!this.wideLayout) {
         return -1;
      } else {
         if (this.gridList != null && this.gridAdapter.items.size() > 0) {
            return this.gridList.getId();
         } else if (this.retryButton != null && this.retryButton.getVisibility() == View.VISIBLE) {
            return this.retryButton.getId();
         } else {
            return this.clearButton != null && this.clearButton.getVisibility() == View.VISIBLE ? this.clearButton.getId() : -1;
         }
      }
   }

   /**
    * Never returns null; a missing field or text gives "".
    */
   public final String getQuery() {
      return this.searchInput != null && this.searchInput.getText() != null ? this.searchInput.getText().toString() : "";
   }

   /**
    * A null result is ignored and the screen keeps its previous state. Otherwise the tags are
    * copied, the count label is built, and the buttons are set before updateResults draws the
    * lists.
    */
   public final void bindResult(ListPage result) {
      if (result != null) {
         this.currentResult = result;
         String query = this.getQuery().trim();
         List items = result.tags != null ? new ArrayList(result.tags) : Collections.emptyList();
         this.currentItems = items;
         this.mediaType = result.label != null ? result.label : "";
         // Example: label "series", version 12 and non-empty tags give "Séries encontradas (12)";
         // any other non-empty label gives the "Filmes" wording.
         if (!items.isEmpty() && !this.mediaType.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("series".equals(this.mediaType) ? "S\u00e9ries encontradas (" : "Filmes encontrados (");
            sb.append(result.version);
            sb.append(")");
            this.resultLabel = sb.toString();
         } else {
            this.resultLabel = "";
         }

         boolean isEmptyQuery = query.isEmpty();
         if (isEmptyQuery) {
            // A blank query drops the selected category.
            this.selectedCategory = null;
         }

         // Favorites and history views never show the action row.
         boolean isCategoryView = "favorites".equals(this.filter) || "history".equals(this.filter);
         boolean showSeeAll = false;
         List sections = result.extras;
         if (!isCategoryView && !isEmptyQuery && this.seeAllButton != null) {
            // Inside a category with no active query, the button offers a way back, e.g. "Total
            // (57) · Voltar p/ categoria".
            // page is the number of titles found; total is the number of hits outside the category.
            if (this.selectedCategory != null && this.activeQuery.isEmpty()) {
               String label = "Voltar p/ categoria";
               StringBuilder mediacat = new StringBuilder();
               mediacat.append("Total (");
               mediacat.append(result.page);
               mediacat.append(") \u00b7 ");
               mediacat.append(label);
               UiUtils.setIconAndText(this.seeAllButton, 38, mediacat.toString());
               this.seeAllButton.setVisibility(View.VISIBLE);
               showSeeAll = true;
            } else if (result.total > 0 && !this.activeQuery.isEmpty()) {
               int pageSize = result.pageSize;
               String text;
               if (sections != null && !sections.isEmpty()) {
                  StringBuilder outros = new StringBuilder();
                  outros.append("Outras cat.: +");
                  outros.append(result.total);
                  outros.append(" \u00b7 Ver todos (");
                  outros.append(pageSize);
                  outros.append(")");
                  text = outros.toString();
               } else {
                  StringBuilder nada = new StringBuilder();
                  nada.append("Nada aqui! Ver todos (");
                  nada.append(pageSize);
                  nada.append(")");
                  text = nada.toString();
               }

               UiUtils.setIconAndText(this.seeAllButton, 19, text);
               this.seeAllButton.setVisibility(View.VISIBLE);
               showSeeAll = true;
            } else {
               this.seeAllButton.setVisibility(View.GONE);
            }
         } else if (this.seeAllButton != null) {
            this.seeAllButton.setVisibility(View.GONE);
         }

         boolean showSeries = false;
         // The series button needs a typed query, version above 0 and a known media type; series
         // uses icon 4 and anything else icon 3.
         if (!isCategoryView && !isEmptyQuery && result.version > 0 && !this.mediaType.isEmpty() && this.seriesButton != null) {
            showSeries = true;
            int iconType = "series".equals(this.mediaType) ? 4 : 3;
            StringBuilder filmegutsens = new StringBuilder();
            filmegutsens.append("series".equals(this.mediaType) ? "Em S\u00e9ries (" : "Em Filmes (");
            filmegutsens.append(result.version);
            filmegutsens.append(") \u203a");
            String seriesText = filmegutsens.toString();
            UiUtils.setIconAndText(this.seriesButton, iconType, seriesText);
            this.seriesButton.setVisibility(View.VISIBLE);
         } else if (this.seriesButton != null) {
            this.seriesButton.setVisibility(View.GONE);
         }

         if (this.moreRow != null) {
            // The row is shown only while at least one of its buttons is, so no empty band is left
            // behind.
            this.moreRow.setVisibility(showSeeAll || showSeries ? View.VISIBLE : View.GONE);
         }

         // result.items feed the side list; extras become the grid sections.
         this.updateResults(result.items, sections);
      }
   }

   @Override
   public final void onDetachedFromWindow() {
      // Removes the grid layout listener and every callback and message on mainHandler,
      // pendingSearch among them.
      super.onDetachedFromWindow();
      if (this.layoutListener != null && this.gridList != null) {
         this.gridList.removeOnLayoutChangeListener(this.layoutListener);
         this.layoutListener = null;
      }

      this.mainHandler.removeCallbacksAndMessages(null);
   }

   /**
    * Shows the message over an emptied grid with both action buttons hidden. Focus links are then
    * rebuilt, since the grid no longer counts as a target.
    */
   public void setLoading(String message) {
      this.messageView.setText(message);
      if (this.retryButton != null) {
         this.retryButton.setVisibility(View.GONE);
      }

      if (this.clearButton != null) {
         this.clearButton.setVisibility(View.GONE);
      }

      this.emptyState.setVisibility(View.VISIBLE);
      ArrayList items = new ArrayList();
      this.gridAdapter.replaceItems(items, "", null);
      this.updateFocusLinks();
   }

   public final void updateResults(List items, List sections) {
      // Read and cleared first, so the flag affects only this call.
      boolean shouldFocusKeyboard = this.restoreFocus;
      this.restoreFocus = false;
      this.lastItems = items != null ? new ArrayList(items) : Collections.emptyList();
      this.lastSections = sections != null ? new ArrayList(sections) : Collections.emptyList();
      ContentAdapter adapter = this.groupAdapter;
      // Despite its name, prevItems holds the incoming items; internalItems and prevKeys are the
      // adapter's live lists, edited in place.
      List<MediaTrack> prevItems = items != null ? items : Collections.emptyList();
      java.util.ArrayList internalItems = adapter.items;
      List prevKeys = adapter.captions;
      // Update the rail in place when the titles line up; otherwise rebuild it.
      boolean canPatch = prevItems.size() == internalItems.size() && prevItems.size() == prevKeys.size();
      int i;
      if (canPatch) {
         for (i = 0; i < prevItems.size(); ++i) {
            if (!((MediaTrack)internalItems.get(i)).title.equals(((MediaTrack)prevItems.get(i)).title)) {
               canPatch = false;
               break;
            }
         }
      }

      // Only rows whose key differs are replaced. Example: three matching titles with only row 1's
      // key changed give a single notifyItemChanged(1), which leaves scroll and focus intact.
      if (canPatch) {
         for (i = 0; i < prevItems.size(); ++i) {
            MediaTrack item = (MediaTrack)prevItems.get(i);
            String key = ContentAdapter.keyOf(item);
            if (!key.equals(prevKeys.get(i))) {
               internalItems.set(i, item);
               prevKeys.set(i, key);
               adapter.notifyItemChanged(i);
            }
         }
      } else {
         // Rebuilds both lists together so items and captions stay the same length and
         // index-aligned.
         internalItems.clear();
         prevKeys.clear();

         for (i = 0; i < prevItems.size(); ++i) {
            MediaTrack item = (MediaTrack)prevItems.get(i);
            internalItems.add(item);
            prevKeys.add(ContentAdapter.keyOf(item));
         }

         adapter.notifyDataSetChanged();
      }

      // Scroll happens only when the flag was set and the row exists.
      if (this.scrollPending) {
         this.scrollPending = false;
         int focusIndex = this.groupAdapter.indexOfItem(this.activeQuery);
         if (focusIndex >= 0 && this.groupList != null) {
            this.groupList.scrollToPosition(focusIndex);
         }
      }

      this.gridAdapter.replaceItems(sections, this.resultLabel, this.currentItems);
      int secSize = sections != null ? sections.size() : 0;
      // With no sections but some tags, the count shows resultLabel. Otherwise it shows the
      // section count: 1 gives "1 título" and 0 gives "0 títulos".
      if (secSize == 0 && !this.currentItems.isEmpty()) {
         this.countView.setText(this.resultLabel);
      } else {
         StringBuilder countText = new StringBuilder();
         countText.append(secSize);
         countText.append(secSize == 1 ? " t\u00edtulo" : " t\u00edtulos");
         this.countView.setText(countText.toString());
      }

      // A query counts if either the typed text or the active query is non-empty.
      boolean hasQuery = !this.getQuery().trim().isEmpty() || !this.activeQuery.isEmpty();
      if (this.retryButton != null) {
         this.retryButton.setVisibility(View.GONE);
      }

      if (this.clearButton != null) {
         // Clear is offered only for an empty grid that came from a query.
         this.clearButton.setVisibility(secSize == 0 && hasQuery ? View.VISIBLE : View.GONE);
      }

      // Links are rebuilt after the button visibility changes and before any focus request below
      // uses them.
      this.updateFocusLinks();
      // The empty panel is shown only when both the grid sections and the tags are empty.
      if (secSize == 0 && this.currentItems.isEmpty()) {
         this.messageView.setText("Nenhum t\u00edtulo encontrado.");
         this.emptyState.setVisibility(View.VISIBLE);
      } else {
         this.emptyState.setVisibility(View.GONE);
      }

      // A restored-focus request wins on TV in the wide layout and also consumes focusPending.
      if (shouldFocusKeyboard && UiUtils.isTelevision(this.getContext()) && this.wideLayout && this.groupList != null && this.groupList.getVisibility() == View.VISIBLE) {
         this.focusPending = false;
         this.focusFirstItem();
      } else {
         // With nothing to show, pending focus goes to the side list if visible, otherwise to
         // home.
         if (secSize == 0 && this.currentItems.isEmpty()) {
            if (UiUtils.isTelevision(this.getContext()) && this.focusPending) {
               this.focusPending = false;
               if (this.groupList.getVisibility() == View.VISIBLE) {
                  this.focusFirstItem();
               } else {
                  this.homeButton.requestFocus();
               }
            }
         } else if (UiUtils.isTelevision(this.getContext()) && this.focusPending) {
            this.focusPending = false;
            // Any earlier listener is dropped so two layouts cannot each move focus.
            if (this.layoutListener != null && this.gridList != null) {
               this.gridList.removeOnLayoutChangeListener(this.layoutListener);
               this.layoutListener = null;
            }

            View target = this.findFocusableChild();
            if (target != null) {
               target.requestFocus();
            } else {
               // Grid rows are not laid out yet; focus once they are.
               this.layoutListener = new LayoutChangeListener2(this, 0);
               this.gridList.addOnLayoutChangeListener(this.layoutListener);
            }
         }

      }
   }
}
