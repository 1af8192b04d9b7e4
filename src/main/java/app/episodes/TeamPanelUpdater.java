/*
 * Rebuilds the contents of one container each time it runs, picking between two layouts. While no
 * favorite team exists, or the busy flag is set, it shows a team picker: a header, four series
 * filter chips and a grid of team cards narrowed by filter and search text. Otherwise it shows the
 * favorite team's card with three action buttons, then today's match and the list of upcoming
 * matches. All mutable state lives in one-element arrays and lists supplied by the caller, and the
 * click listeners built here receive those same slots. After building, it runs onDone and posts a
 * focus restore to a tagged view or the scroll view.
 */
package app.episodes;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.iptv.ContentUtils;
import app.iptv.DispatchTask;
import app.iptv.ImageLoader;
import app.iptv.MatchInfo;
import app.iptv.SeriesGroup;
import app.iptv.TeamInfo;
import app.iptv.TeamStore;
import app.teams.FavTeam;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * Renders the favorite team panel: the team picker, or the chosen team's schedule.
 */
public final class TeamPanelUpdater implements Runnable {
    /**
     * Its host field is cast to MainActivity and used as the Context for every view built here,
     * and its target field is cast to ImageLoader to load team logos.
     */
    public final PlayerOverlayMenus host;
    public final LinearLayout container;
    public final TeamStore teamStore;
    /**
     * Slot 0 holds the raw search text; it is normalized once per run, and the resulting query
     * narrows both the team grid and the upcoming match list.
     */
    public final String[] searchText;
    /**
     * Only the first element is read, as a LinearLayout whose id becomes the upward focus target
     * for the top row of controls; an empty list yields -1.
     */
    public final ArrayList headerViews;
    /**
     * Slot 0, when true, forces the picker even though a favorite exists, and only in that case is
     * a back button added to the header.
     */
    public final boolean[] busyFlags;
    public final ArrayList teams;
    /**
     * Slot 0 shows the loading text only while the team list is still empty, so teams already held
     * stay visible during a reload.
     */
    public final boolean[] loadingFlags;
    public final String[] errorMessages;
    /**
     * Slot 0 is run instead of building anything when there are no teams, no load in progress and
     * no error; the change and remove listeners also receive this array.
     */
    public final Runnable[] emptyActions;
    public final boolean compact;
    /**
     * Slot 0 is compared with the keys "all", "serie_a", "serie_b" and "selecao"; a null value or
     * any other key lets every team through the series filter.
     */
    public final String[] filterKind;
    /**
     * When true, the grid has three columns instead of two, the favorite card lays its info and
     * actions side by side, and the action row is not wrapped in a scroller.
     */
    public final boolean wide;
    public final IconDrawable placeholderImage;
    /**
     * These three schedule slots mirror the team-list slots: the loading and error texts appear
     * only while slot 0 of scheduleHolders is still null.
     */
    public final boolean[] scheduleLoading;
    public final SeriesGroup[] scheduleHolders;
    public final String[] scheduleErrors;
    public final int matchCardSize;
    public final Dialog dialog;
    public final MainActivityEventListener controller;
    public final FocusUpdater onDone;
    /**
     * Slot 0 names the tag of a view to focus after the next rebuild; each run reads it and then
     * resets it to null, so a request applies once.
     */
    public final String[] pendingFocusTags;
    /**
     * Receives the deferred focus task when there is neither a pending tag nor a previously
     * focused tag.
     */
    public final ScrollView scroll;
    public final ChannelRepoRef teamHolder;
    public final Runnable[] refreshActions;
    public final String[] focusState;
    public final Runnable[] teamClickActions;
    public final ListRefresher filterListener;

    /**
     * Stores each argument reference as given; no array or list is copied here, so writes made
     * elsewhere to these slots are seen by the next run.
     */
    public TeamPanelUpdater(PlayerOverlayMenus host, LinearLayout container, TeamStore teamStore, String[] searchText, ArrayList headerViews, boolean[] busyFlags, ArrayList teams, boolean[] loadingFlags, String[] errorMessages, Runnable[] emptyActions, boolean compact, String[] filterKind, boolean wide, IconDrawable placeholderImage, boolean[] scheduleLoading, SeriesGroup[] scheduleHolders, String[] scheduleErrors, int matchCardSize, Dialog dialog, MainActivityEventListener controller, FocusUpdater onDone, String[] pendingFocusTags, ScrollView scroll, ChannelRepoRef teamHolder, Runnable[] refreshActions, String[] focusState, Runnable[] teamClickActions, ListRefresher filterListener) {
        this.host = host;
        this.container = container;
        this.teamStore = teamStore;
        this.searchText = searchText;
        this.headerViews = headerViews;
        this.busyFlags = busyFlags;
        this.teams = teams;
        this.loadingFlags = loadingFlags;
        this.errorMessages = errorMessages;
        this.emptyActions = emptyActions;
        this.compact = compact;
        this.filterKind = filterKind;
        this.wide = wide;
        this.placeholderImage = placeholderImage;
        this.scheduleLoading = scheduleLoading;
        this.scheduleHolders = scheduleHolders;
        this.scheduleErrors = scheduleErrors;
        this.matchCardSize = matchCardSize;
        this.dialog = dialog;
        this.controller = controller;
        this.onDone = onDone;
        this.pendingFocusTags = pendingFocusTags;
        this.scroll = scroll;
        this.teamHolder = teamHolder;
        this.refreshActions = refreshActions;
        this.focusState = focusState;
        this.teamClickActions = teamClickActions;
        this.filterListener = filterListener;
    }

    /**
     * Must run on the UI thread, since it removes and adds views and reads focus; each call
     * discards every child and builds the chosen layout from scratch.
     */
    @Override
    public final void run() {
        // Remember the focused view so focus can be restored after rebuilding
        String prevTag = null;
        // The focused view's tag has to be read before the container is cleared below, because the
        // old views are discarded and their focus is lost.
        View focused = container.findFocus();
        // Only String tags are kept, such as "team:<id>", "filter:all" or "match:0", so the
        // matching view can be found again among the new views.
        if (focused != null && focused.getTag() instanceof String) prevTag = (String) focused.getTag();

        // Every view created below gets a fresh id from View.generateViewId(), so the focus links
        // set later refer only to views built in this pass.
        container.removeAllViews();

        FavTeam favorite = teamStore.getFavorite();
        String query = ContentUtils.normalize(searchText[0]);
        // -1 equals View.NO_ID, so passing it to setNextFocusUpId leaves the platform's default
        // upward search in place.
        int headerId = !headerViews.isEmpty() ? ((LinearLayout) headerViews.get(0)).getId() : -1;

        // The picker shows when nothing is chosen yet or when a change of team is in progress; the
        // schedule branch below needs a non-null favorite.
        if (favorite == null || busyFlags[0]) {
            // Returning here skips both onDone and the focus restore at the end, leaving the work
            // to the empty action.
            if (teams.isEmpty() && !loadingFlags[0] && errorMessages[0].isEmpty()) {
                emptyActions[0].run();
                return;
            }
            MainActivity activity = (MainActivity) host.host;
            LinearLayout header = new LinearLayout(activity);
            header.setOrientation(LinearLayout.HORIZONTAL);
            // 16 is Gravity.CENTER_VERTICAL, which aligns the title and back button on one line.
            header.setGravity(16);
            float titleSize = compact ? 13.5F : 15.0F;
            // Width 0 with weight 1 lets the title take all width left over, which pushes the back
            // button to the right edge.
            header.addView(UiUtils.createTextView(activity, "Escolha seu time brasileiro (S\u00e9rie A, S\u00e9rie B e Sele\u00e7\u00e3o)",
                    titleSize, -460036, true), new LinearLayout.LayoutParams(0, -2, 1.0F));
            View backButton;
            // A favorite exists only when the busy flag brought us here, so the back button is a
            // way out of a team change.
            if (favorite != null) {
                backButton = UiUtils.createLabeledButton(activity, 0, "Voltar", false);
                backButton.setId(View.generateViewId());
                backButton.setTag("action:cancel");
                backButton.setMinimumHeight(UiUtils.dpToPx(activity, 30.0F));
                backButton.setPadding(UiUtils.dpToPx(activity, 10.0F), UiUtils.dpToPx(activity, 4.0F), UiUtils.dpToPx(activity, 10.0F), UiUtils.dpToPx(activity, 4.0F));
                backButton.setNextFocusUpId(headerId);
                backButton.setOnClickListener(new ActionClickListener(busyFlags, pendingFocusTags, filterListener, 2));
                header.addView(backButton);
            } else {
                backButton = null;
            }
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
            headerParams.bottomMargin = UiUtils.dpToPx(activity, 8.0F);
            container.addView(header, headerParams);

            HorizontalScrollView filterScroll = new HorizontalScrollView(activity);
            filterScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout filterRow = new LinearLayout(activity);
            filterRow.setOrientation(LinearLayout.HORIZONTAL);
            filterScroll.addView(filterRow);
            String[][] filters = {{"all", "Todos (" + teams.size() + ")"}, {"serie_a", "S\u00e9rie A"},
                    {"serie_b", "S\u00e9rie B"}, {"selecao", "Sele\u00e7\u00e3o"}};
            ArrayList filterButtons = new ArrayList<>(4);
            for (int filterIndex = 0; filterIndex < 4; filterIndex++) {
                String[] filter = filters[filterIndex];
                // The last argument marks the chip whose key equals the current filter as
                // selected.
                LinearLayout filterButton = UiUtils.createLabeledButton(activity, 0, filter[1], filter[0].equals(filterKind[0]));
                filterButton.setId(View.generateViewId());
                // The "filter:<key>" tag lets the focus restore land on the same chip after the
                // click rebuilds the panel.
                filterButton.setTag("filter:" + filter[0]);
                filterButton.setMinimumHeight(UiUtils.dpToPx(activity, 30.0F));
                filterButton.setPadding(UiUtils.dpToPx(activity, 10.0F), UiUtils.dpToPx(activity, 4.0F), UiUtils.dpToPx(activity, 10.0F), UiUtils.dpToPx(activity, 4.0F));
                LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(-2, -2);
                filterParams.rightMargin = UiUtils.dpToPx(activity, 6.0F);
                filterButton.setOnClickListener(new DialogClickListener(filterKind, filter, pendingFocusTags, refreshActions, 0));
                filterButtons.add(filterButton);
                filterRow.addView(filterButton, filterParams);
            }
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
            scrollParams.bottomMargin = UiUtils.dpToPx(activity, 10.0F);
            container.addView(filterScroll, scrollParams);

            // The chip list always holds four buttons, so in practice this is the first chip's id.
            int firstFilterId = !filterButtons.isEmpty() ? ((LinearLayout) filterButtons.get(0)).getId() : -1;
            if (backButton != null && firstFilterId != -1) {
                backButton.setNextFocusDownId(firstFilterId);
            }
            // Chips move up to the back button when it exists, or else to the header id.
            int filterUpId = backButton != null ? backButton.getId() : headerId;
            int position = 0;
            // Leftmost and rightmost chips point to themselves, so the D-pad stops at the row's
            // edges. With four chips, position 3 is advanced to 4 inside the right-link
            // expression, fails the size check and links to itself, which also ends the loop.
            while (position < filterButtons.size()) {
                View filterButton = (LinearLayout) filterButtons.get(position);
                filterButton.setNextFocusUpId(filterUpId);
                filterButton.setNextFocusLeftId(position > 0 ? ((LinearLayout) filterButtons.get(position - 1)).getId() : filterButton.getId());
                filterButton.setNextFocusRightId(++position < filterButtons.size() ? ((LinearLayout) filterButtons.get(position)).getId()
                        : filterButton.getId());
            }

            // Loading and error texts replace the grid only while no teams are held; once teams
            // exist they are shown even if a reload or error is pending.
            if (loadingFlags[0] && teams.isEmpty()) {
                TextView loadingText = UiUtils.createTextView(activity, "Carregando lista dos 41 clubes...", 13.0F, -3418655, false);
                loadingText.setPadding(0, UiUtils.dpToPx(activity, 16.0F), 0, UiUtils.dpToPx(activity, 16.0F));
                container.addView(loadingText);
            } else if (!errorMessages[0].isEmpty() && teams.isEmpty()) {
                container.addView(UiUtils.createTextView(activity, errorMessages[0], 13.0F, -219739, false));
            } else {
                // Apply the series filter and the search text (names, league and aliases)
                ArrayList filtered = new ArrayList<>();
                // A team is kept only if it passes the series filter and then the text search; a
                // failure of either skips it.
                for (int teamIndex = 0; teamIndex < teams.size(); teamIndex++) {
                    TeamInfo team = (TeamInfo) teams.get(teamIndex);
                    String kind = filterKind[0];
                    if (team == null) {
                        continue;
                    }
                    if (kind != null && !"all".equals(kind)) {
                        // The series keys are compared as lowercase unaccented substrings of the
                        // normalized division, such as "serie a".
                        String league = ContentUtils.normalize(team.division);
                        if ("serie_a".equals(kind) && !league.contains("serie a")
                                || "serie_b".equals(kind) && !league.contains("serie b")
                                || "selecao".equals(kind) && !league.contains("selecao")) {
                            continue;
                        }
                    }
                    // A null or empty query keeps every team. Otherwise name, short name,
                    // abbreviation and division are tried first, and only when none contains the
                    // query are the aliases scanned.
                    if (query != null && !query.isEmpty() && (!ContentUtils.normalize(team.name).contains(query)
                            && !ContentUtils.normalize(team.shortName).contains(query) && !ContentUtils.normalize(team.abbr).contains(query)
                            && !ContentUtils.normalize(team.division).contains(query))) {
                        boolean aliasMatch = false;
                        ArrayList aliases = team.aliases;
                        for (int aliasIndex = 0; aliasIndex < aliases.size(); aliasIndex++) {
                            if (ContentUtils.normalize((String) aliases.get(aliasIndex)).contains(query)) {
                                aliasMatch = true;
                                break;
                            }
                        }
                        if (!aliasMatch) {
                            continue;
                        }
                    }
                    filtered.add(team);
                }

                if (filtered.isEmpty()) {
                    container.addView(UiUtils.createTextView(activity, "Nenhum clube encontrado para esse filtro.", 13.0F, -3418655, false));
                } else {
                    // Rows use ceiling division: 5 teams in 2 columns give (5 + 1) / 2 = 3 rows,
                    // where the last row holds one card and one spacer.
                    int columns = wide ? 3 : 2;
                    int gap = UiUtils.dpToPx(activity, 8.0F);
                    int logoSize = UiUtils.dpToPx(activity, 26.0F);
                    int rowCount = (filtered.size() + columns - 1) / columns;
                    // Slots stay null where a spacer sits; the focus wiring below relies on those
                    // nulls to find the end of the last row.
                    LinearLayout[][] cells = new LinearLayout[rowCount][columns];
                    for (int start = 0; start < filtered.size(); start += columns) {
                        int row = start / columns;
                        LinearLayout rowLayout = new LinearLayout(activity);
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        for (int column = 0; column < columns; column++) {
                            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                            // Every column but the last gets the gap on its right, so cells share
                            // the width equally and no gap sits at the right edge.
                            if (column < columns - 1) {
                                cellParams.rightMargin = gap;
                            }
                            int itemIndex = start + column;
                            if (itemIndex >= filtered.size()) {
                                // Invisible filler keeps the last row's cells the same width
                                View spacer = new View(activity);
                                spacer.setVisibility(View.INVISIBLE);
                                rowLayout.addView(spacer, cellParams);
                            } else {
                                TeamInfo team = (TeamInfo) filtered.get(itemIndex);
                                // A card is marked selected when its id equals the current
                                // favorite's id; this uses team.id.equals, so a team with a null
                                // id cannot be compared here.
                                boolean selected = favorite != null && team.id.equals((String) favorite.id);
                                LinearLayout card = new LinearLayout(activity);
                                card.setId(View.generateViewId());
                                // The "team:<id>" tag lets the focus restore put focus back on the
                                // same team after a rebuild.
                                card.setTag("team:".concat(team.id));
                                card.setOrientation(LinearLayout.HORIZONTAL);
                                card.setGravity(16);
                                card.setClickable(true);
                                card.setFocusable(true);
                                // With touch mode focus off, a tap clicks at once instead of first
                                // moving focus to the card, while D-pad focus still works.
                                card.setFocusableInTouchMode(false);
                                // Selected cards get their own fill, focus and stroke colors so
                                // the current favorite stands out in the grid.
                                int fillColor = selected ? -864084678 : -653124818;
                                int focusColor = selected ? -431223004 : -435482338;
                                int strokeColor = selected ? -33644 : 2051497346;
                                card.setBackground(UiUtils.createStateBackground((MainActivity) host.host, fillColor, focusColor, strokeColor, 12.0F, false));
                                card.setPadding(UiUtils.dpToPx(activity, 10.0F), UiUtils.dpToPx(activity, 8.0F), UiUtils.dpToPx(activity, 10.0F),
                                        UiUtils.dpToPx(activity, 8.0F));
                                ImageView logo = new ImageView(activity);
                                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                // Teams whose logo counts as a placeholder get the shared
                                // placeholder drawable instead of a network load at the 26 dp logo
                                // size.
                                if (!ContentUtils.isPlaceholderImage(team.logo)) {
                                    ((ImageLoader) host.target).display(logo, team.logo, logoSize, logoSize);
                                } else {
                                    logo.setImageDrawable(placeholderImage);
                                }
                                LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoSize, logoSize);
                                logoParams.rightMargin = UiUtils.dpToPx(activity, 8.0F);
                                card.addView(logo, logoParams);
                                LinearLayout texts = new LinearLayout(activity);
                                texts.setOrientation(LinearLayout.VERTICAL);
                                String title;
                                // Title precedence is the trimmed short name, then the trimmed
                                // full name, then the empty string; a short name of "  " falls
                                // through to the full name.
                                if (team.shortName != null && !team.shortName.trim().isEmpty()) {
                                    title = team.shortName.trim();
                                } else if (team.name == null) {
                                    title = "";
                                } else {
                                    title = team.name.trim();
                                }
                                TextView titleView = UiUtils.createTextView(activity, title, 12.5F, -460036, true);
                                titleView.setSingleLine(true);
                                titleView.setEllipsize(TextUtils.TruncateAt.END);
                                texts.addView(titleView);
                                TextView leagueView = UiUtils.createTextView(activity, team.division, 10.0F, -7035976, false);
                                leagueView.setSingleLine(true);
                                texts.addView(leagueView);
                                card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0F));
                                // Each card's listener gets both the current favorite and this
                                // team, along with the busy flag, schedule slot and click actions.
                                card.setOnClickListener(new ProfileClickListener(favorite, teamStore, team, busyFlags, scheduleHolders, pendingFocusTags, controller, teamHolder, teamClickActions));
                                cells[row][column] = card;
                                rowLayout.addView(card, cellParams);
                            }
                        }
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                        rowParams.bottomMargin = gap;
                        container.addView(rowLayout, rowParams);
                    }

                    // D-pad navigation across the filter row and the team grid
                    View firstCell = cells[0][0];
                    int firstCellId = firstCell != null ? firstCell.getId() : -1;
                    // Down from any chip always goes to the first card, whichever chip is focused.
                    for (int buttonIndex = 0; buttonIndex < filterButtons.size(); buttonIndex++) {
                        View filterButton = (LinearLayout) filterButtons.get(buttonIndex);
                        if (firstCellId != -1) {
                            filterButton.setNextFocusDownId(firstCellId);
                        }
                    }
                    for (int row = 0; row < rowCount; row++) {
                        for (int column = 0; column < columns; column++) {
                            View cell = cells[row][column];
                            if (cell == null) {
                                continue;
                            }
                            // Every card in the top row moves up to the first chip, not to the
                            // chip above it.
                            if (row == 0) {
                                cell.setNextFocusUpId(firstFilterId);
                            } else {
                                View above = cells[row - 1][column];
                                if (above != null) {
                                    cell.setNextFocusUpId(above.getId());
                                }
                            }
                            View left;
                            // Cards at the left edge point left to themselves so focus cannot
                            // leave the grid sideways.
                            if (column > 0 && (left = cells[row][column - 1]) != null) {
                                cell.setNextFocusLeftId(left.getId());
                            } else {
                                cell.setNextFocusLeftId(cell.getId());
                            }
                            int nextColumn = column + 1;
                            View right;
                            // The right link points to itself at the last column, or when the cell
                            // to the right is a spacer.
                            if (nextColumn < columns && (right = cells[row][nextColumn]) != null) {
                                cell.setNextFocusRightId(right.getId());
                            } else {
                                cell.setNextFocusRightId(cell.getId());
                            }
                            // If the cell below is a spacer, focus drops to the first card of that
                            // row: with 5 teams in 2 columns, the 4th card at [1][1] sees [2][1]
                            // empty and moves to the 5th card at [2][0]. Cards in the last row
                            // point down to themselves.
                            int nextRow = row + 1;
                            if (nextRow < rowCount) {
                                LinearLayout[] below = cells[nextRow];
                                View down = below[column];
                                if (down == null) {
                                    down = below[0];
                                }
                                if (down != null) {
                                    cell.setNextFocusDownId(down.getId());
                                }
                            } else {
                                cell.setNextFocusDownId(cell.getId());
                            }
                        }
                    }
                }
            }
        } else {
            // Favorite branch: a team card with three actions, followed by the schedule read from
            // scheduleHolders[0].
            MainActivity activity = (MainActivity) host.host;
            LinearLayout teamCard = new LinearLayout(activity);
            // Wide screens place the info row and actions side by side; narrow screens stack them
            // with a gap under the info row.
            teamCard.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            teamCard.setGravity(16);
            teamCard.setBackground(UiUtils.createStateBackground((MainActivity) host.host, -870636228, -435350234, -2141160280, 14.0F, false));
            // Card padding is 10 dp in compact mode and 12 dp otherwise.
            int cardPadding = UiUtils.dpToPx(activity, compact ? 10 : 12);
            teamCard.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
            LinearLayout infoRow = new LinearLayout(activity);
            infoRow.setOrientation(LinearLayout.HORIZONTAL);
            infoRow.setGravity(16);
            int logoSize = UiUtils.dpToPx(activity, 40.0F);
            ImageView logo = new ImageView(activity);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setBackground(UiUtils.createRoundedFill(activity, -1441390024, 1432646795));
            int logoPadding = UiUtils.dpToPx(activity, 4.0F);
            logo.setPadding(logoPadding, logoPadding, logoPadding, logoPadding);
            if (!ContentUtils.isPlaceholderImage((String) favorite.logo)) {
                ((ImageLoader) host.target).display(logo, (String) favorite.logo, logoSize, logoSize);
            } else {
                logo.setImageDrawable(placeholderImage);
            }
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoSize, logoSize);
            logoParams.rightMargin = UiUtils.dpToPx(activity, 10.0F);
            infoRow.addView(logo, logoParams);
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            // An empty stored name falls back to displayName(). favorite.name and favorite.division
            // must be non-null for these checks.
            TextView nameView = UiUtils.createTextView(activity, ((String) favorite.name).isEmpty() ? favorite.displayName() : (String) favorite.name,
                    compact ? 15.0F : 16.0F, -460036, true);
            nameView.setSingleLine(true);
            TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
            nameView.setEllipsize(ellipsize);
            texts.addView(nameView);
            // The subtitle is the stored division, or "Clube brasileiro" when it is empty,
            // followed by a hint to click a match to look up its channel.
            TextView hintView = UiUtils.createTextView(activity,
                    String.valueOf(((String) favorite.division).isEmpty() ? "Clube brasileiro" : (String) favorite.division)
                            .concat(" \u00b7 Clique em um jogo para buscar o canal"), 11.0F, -3418655, false);
            hintView.setSingleLine(true);
            hintView.setEllipsize(ellipsize);
            texts.addView(hintView);
            infoRow.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0F));
            if (wide) {
                teamCard.addView(infoRow, new LinearLayout.LayoutParams(0, -2, 1.0F));
            } else {
                LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-1, -2);
                infoParams.bottomMargin = UiUtils.dpToPx(activity, 8.0F);
                teamCard.addView(infoRow, infoParams);
            }

            LinearLayout actions = new LinearLayout(activity);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setGravity(16);
            // The label text reads ON or OFF from notify30, and the same flag sets the button's
            // selected look.
            boolean notifyEnabled = favorite.notify30;
            LinearLayout notifyButton = UiUtils.createLabeledButton(activity, 0, notifyEnabled ? "Notificar 30 min antes: ON" : "Notificar 30 min antes: OFF", notifyEnabled);
            notifyButton.setId(View.generateViewId());
            notifyButton.setTag("action:notify");
            notifyButton.setMinimumHeight(UiUtils.dpToPx(activity, 32.0F));
            notifyButton.setPadding(UiUtils.dpToPx(activity, 10.0F), UiUtils.dpToPx(activity, 4.0F), UiUtils.dpToPx(activity, 10.0F), UiUtils.dpToPx(activity, 4.0F));
            PlayerOverlayMenus.enlargeLabels(notifyButton);
            // This listener receives this updater itself, along with the store, pending focus
            // slot, schedule slot and refresh actions.
            notifyButton.setOnClickListener(new MultiActionClickListener(this, teamStore, pendingFocusTags, controller, scheduleHolders, refreshActions, 1));
            LinearLayout.LayoutParams notifyParams = new LinearLayout.LayoutParams(-2, -2);
            notifyParams.rightMargin = UiUtils.dpToPx(activity, 6.0F);
            actions.addView(notifyButton, notifyParams);
            LinearLayout changeButton = UiUtils.createLabeledButton(activity, 0, "Trocar time", false);
            changeButton.setId(View.generateViewId());
            changeButton.setTag("action:change");
            changeButton.setMinimumHeight(UiUtils.dpToPx(activity, 32.0F));
            changeButton.setPadding(UiUtils.dpToPx(activity, 10.0F), UiUtils.dpToPx(activity, 4.0F), UiUtils.dpToPx(activity, 10.0F), UiUtils.dpToPx(activity, 4.0F));
            PlayerOverlayMenus.enlargeLabels(changeButton);
            // The change button's listener gets the busy flag, the team list and both the empty
            // and refresh actions, the inputs the picker branch reads.
            changeButton.setOnClickListener(new ActionClickListener3(busyFlags, pendingFocusTags, teams, emptyActions, refreshActions));
            LinearLayout.LayoutParams changeParams = new LinearLayout.LayoutParams(-2, -2);
            changeParams.rightMargin = UiUtils.dpToPx(activity, 6.0F);
            actions.addView(changeButton, changeParams);
            LinearLayout removeButton = UiUtils.createLabeledButton(activity, 0, "Remover", false);
            removeButton.setId(View.generateViewId());
            removeButton.setTag("action:remove");
            removeButton.setMinimumHeight(UiUtils.dpToPx(activity, 32.0F));
            removeButton.setPadding(UiUtils.dpToPx(activity, 10.0F), UiUtils.dpToPx(activity, 4.0F), UiUtils.dpToPx(activity, 10.0F), UiUtils.dpToPx(activity, 4.0F));
            PlayerOverlayMenus.enlargeLabels(removeButton);
            // Removal uses the other ProfileClickListener constructor, which takes the team list
            // and empty actions but no team.
            removeButton.setOnClickListener(new ProfileClickListener(teamStore, scheduleHolders, busyFlags, pendingFocusTags, controller, teamHolder, teams, emptyActions, refreshActions));
            actions.addView(removeButton);
            // All three buttons move up to the header; -1 there keeps the default search.
            notifyButton.setNextFocusUpId(headerId);
            changeButton.setNextFocusUpId(headerId);
            removeButton.setNextFocusUpId(headerId);
            // Left and right links form a chain with self-loops at both ends: notify, change,
            // remove.
            notifyButton.setNextFocusLeftId(notifyButton.getId());
            notifyButton.setNextFocusRightId(changeButton.getId());
            changeButton.setNextFocusLeftId(notifyButton.getId());
            changeButton.setNextFocusRightId(removeButton.getId());
            removeButton.setNextFocusLeftId(changeButton.getId());
            removeButton.setNextFocusRightId(removeButton.getId());
            // On narrow screens the three buttons sit in a horizontal scroller so they can scroll
            // sideways when they do not fit.
            if (wide) {
                teamCard.addView(actions);
            } else {
                HorizontalScrollView actionsScroll = new HorizontalScrollView(activity);
                actionsScroll.setHorizontalScrollBarEnabled(false);
                actionsScroll.addView(actions);
                teamCard.addView(actionsScroll);
            }
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.bottomMargin = UiUtils.dpToPx(activity, 12.0F);
            container.addView(teamCard, cardParams);

            // Loading and error texts appear only while no schedule is held; an existing schedule
            // keeps showing during a reload or after a later error.
            if (scheduleLoading[0] && scheduleHolders[0] == null) {
                TextView loadingText = UiUtils.createTextView(activity, "Carregando agenda de " + favorite.displayName() + "...", 13.0F, -3418655, false);
                loadingText.setPadding(0, UiUtils.dpToPx(activity, 12.0F), 0, UiUtils.dpToPx(activity, 12.0F));
                container.addView(loadingText);
            } else if (!scheduleErrors[0].isEmpty() && scheduleHolders[0] == null) {
                container.addView(UiUtils.createTextView(activity, scheduleErrors[0], 13.0F, -219739, false));
            } else {
                // The schedule can still be null here, when neither loading nor error is set; then
                // the "no match today" text and an empty upcoming list are shown.
                SeriesGroup schedule = scheduleHolders[0];
                ArrayList matchCards = new ArrayList<>();
                TextView currentTitle = UiUtils.createTextView(activity, "JOGO ATUAL / HOJE", 11.5F, -154449, true);
                LinearLayout.LayoutParams currentTitleParams = new LinearLayout.LayoutParams(-1, -2);
                currentTitleParams.bottomMargin = UiUtils.dpToPx(activity, 6.0F);
                container.addView(currentTitle, currentTitleParams);
                // Match tags are numbered in display order: with a current match it takes
                // "match:0" and upcoming ones start at 1, otherwise upcoming ones start at 0.
                int matchIndex;
                // The current match is shown whatever the search text; only the upcoming list is
                // filtered by the query.
                if (schedule != null && schedule.first != null) {
                    LinearLayout matchCard = PlayerOverlayMenus.createCardLayout(host, compact);
                    matchCard.setId(View.generateViewId());
                    matchCard.setTag("match:0");
                    PlayerOverlayMenus.addEpisodeCard(host, matchCard, schedule.first, compact, matchCardSize, placeholderImage, dialog, controller);
                    LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(-1, -2);
                    matchParams.bottomMargin = UiUtils.dpToPx(activity, 12.0F);
                    container.addView(matchCard, matchParams);
                    matchCards.add(matchCard);
                    matchIndex = 1;
                } else {
                    TextView noMatchText = UiUtils.createTextView(activity, "Sem jogo ao vivo ou programado para hoje.", 12.5F, -7035976,
                            false);
                    noMatchText.setBackground(UiUtils.createRoundedFill(activity, -1726866642, 1145527682));
                    noMatchText.setPadding(UiUtils.dpToPx(activity, 12.0F), UiUtils.dpToPx(activity, 10.0F), UiUtils.dpToPx(activity, 12.0F),
                            UiUtils.dpToPx(activity, 10.0F));
                    LinearLayout.LayoutParams noMatchParams = new LinearLayout.LayoutParams(-1, -2);
                    noMatchParams.bottomMargin = UiUtils.dpToPx(activity, 12.0F);
                    container.addView(noMatchText, noMatchParams);
                    matchIndex = 0;
                }
                ArrayList upcoming = new ArrayList<>();
                if (schedule != null) {
                    for (int upcomingIndex = 0; upcomingIndex < schedule.episodes.size(); upcomingIndex++) {
                        MatchInfo match = (MatchInfo) schedule.episodes.get(upcomingIndex);
                        // Upcoming matches are narrowed with the same normalized query used for
                        // the team grid.
                        if (PlayerOverlayMenus.matchesQuery(match, query)) {
                            upcoming.add(match);
                        }
                    }
                }
                // The heading shows the number of matches left after filtering, not the total in
                // the schedule.
                TextView upcomingTitle = UiUtils.createTextView(activity, "TODOS OS PR\u00d3XIMOS JOGOS (" + upcoming.size() + ")", 11.5F,
                        -7092739, true);
                LinearLayout.LayoutParams upcomingTitleParams = new LinearLayout.LayoutParams(-1, -2);
                upcomingTitleParams.bottomMargin = UiUtils.dpToPx(activity, 6.0F);
                container.addView(upcomingTitle, upcomingTitleParams);
                if (!upcoming.isEmpty()) {
                    for (int upcomingIndex = 0; upcomingIndex < upcoming.size(); upcomingIndex++) {
                        LinearLayout matchCard = PlayerOverlayMenus.createCardLayout(host, compact);
                        matchCard.setId(View.generateViewId());
                        matchCard.setTag("match:" + matchIndex);
                        MatchInfo match = (MatchInfo) upcoming.get(upcomingIndex);
                        PlayerOverlayMenus.addEpisodeCard(host, matchCard, match, compact, matchCardSize, placeholderImage, dialog, controller);
                        LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(-1, -2);
                        matchParams.bottomMargin = UiUtils.dpToPx(activity, 8.0F);
                        container.addView(matchCard, matchParams);
                        matchCards.add(matchCard);
                        matchIndex++;
                    }
                } else {
                    // The empty message tells apart "nothing scheduled" (no query) from "nothing
                    // matches the query".
                    TextView noUpcomingText = UiUtils.createTextView(activity,
                            query.isEmpty() ? "Nenhum pr\u00f3ximo jogo dispon\u00edvel no momento."
                                    : "Nenhum pr\u00f3ximo jogo corresponde ao filtro.", 12.5F, -7035976, false);
                    noUpcomingText.setBackground(UiUtils.createRoundedFill(activity, -1726866642, 1145527682));
                    noUpcomingText.setPadding(UiUtils.dpToPx(activity, 12.0F), UiUtils.dpToPx(activity, 10.0F), UiUtils.dpToPx(activity, 12.0F),
                            UiUtils.dpToPx(activity, 10.0F));
                    container.addView(noUpcomingText, new LinearLayout.LayoutParams(-1, -2));
                }
                // Vertical D-pad chain from the action buttons through the match cards
                if (!matchCards.isEmpty()) {
                    int firstMatchId = ((LinearLayout) matchCards.get(0)).getId();
                    notifyButton.setNextFocusDownId(firstMatchId);
                    changeButton.setNextFocusDownId(firstMatchId);
                    removeButton.setNextFocusDownId(firstMatchId);
                    int cardIndex = 0;
                    while (cardIndex < matchCards.size()) {
                        View matchCard = (LinearLayout) matchCards.get(cardIndex);
                        matchCard.setNextFocusUpId(cardIndex == 0 ? notifyButton.getId() : ((LinearLayout) matchCards.get(cardIndex - 1)).getId());
                        // As with the chips, the pre-increment advances the loop; the last card
                        // points down to itself, and every card points left and right to itself.
                        matchCard.setNextFocusDownId(++cardIndex < matchCards.size() ? ((LinearLayout) matchCards.get(cardIndex)).getId()
                                : matchCard.getId());
                        matchCard.setNextFocusLeftId(matchCard.getId());
                        matchCard.setNextFocusRightId(matchCard.getId());
                    }
                }
            }
        }

        // Runs after either layout is built, but never after the early return to the empty action.
        onDone.run();
        // Restore focus: a pending tag wins over the previously focused one
        String focusTag = pendingFocusTags[0];
        if (focusTag == null) {
            focusTag = prevTag;
        }
        pendingFocusTags[0] = null;
        if (focusTag != null) {
            View target = PlayerOverlayMenus.findViewByTag(container, focusTag);
            // When the tag matches no new view, the fallback to a focusable view applies only if a
            // view was focused before; a missing pending tag alone leaves focus unset.
            if (target == null && prevTag != null) {
                target = PlayerOverlayMenus.findFocusableView(container);
            }
            if (target != null) {
                // Posting delays the focus request to a later turn of the UI message loop, after
                // the views just added are attached.
                target.post(new DispatchTask(dialog, focusState, target, 5));
            }
        } else {
            // With no tag to restore, the deferred task targets the scroll view instead.
            View scrollView = scroll;
            scrollView.post(new DispatchTask(dialog, focusState, scrollView, 6));
        }
    }
}
