/*
 * Runs one of three UI jobs, picked by mode. Mode 0 re-filters an episode list to the chosen
 * season chip. Mode 1 applies a subtitle style to a summary, a preview, storage and possibly the
 * running player. Any other mode rebuilds one tab of a settings dialog. The constructor stores
 * untyped slots (source, buffer, target, values, callback) whose real types depend on mode, and
 * run() casts them back, so a caller must pass objects that match the mode it picks. Several slots
 * and locals are one-element arrays shared with the listeners this code creates, so every holder
 * sees any write to the same selection, tab index or reload hook.
 */
package app.episodes;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.filter.PlayerOverlayMenus;
import app.iptv.ApiClient;
import app.iptv.AppPrefs;
import app.iptv.ContentRepository;
import app.iptv.EpisodeInfo;
import app.iptv.ImageTask;
import app.iptv.MediaInfo2;
import app.iptv.MediaGroup;
import app.iptv.OverlayStyle;
import app.iptv.PlayerSettings;
import app.iptv.SavedAccess;
import app.iptv.TaskCallable;
import app.media2.PlaybackState;
import app.proxy.CallbackRunner;
import app.subtitle.MultiRoleHolder;
import app.ui.UiUtils;
import app.ui2.FocusLayoutListener;
import app.player.PlayerHost;
import util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import shop.narutoonline.red.android.AppUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * Has no state beyond its final slots, so each instance performs one fixed job. Running it again
 * repeats that job with whatever the shared arrays hold at that moment.
 */
public final class SettingsPanelTask implements Runnable {
    /**
     * Chooses the branch in run(): 0 filters episodes, 1 applies a subtitle style, and any other
     * value builds the settings tab named by buffer[0].
     */
    public final int mode;
    public final PlayerOverlayMenus menus;
    /**
     * Mode 0: the MediaGroup. Mode 1: the OverlayStyle. Other modes: the LinearLayout that
     * receives the tab content.
     */
    public final Object source;
    /**
     * Mode 0: the chip views, indexed like the group's season names. Mode 1: the summary TextView.
     * Other modes: an int[1] holding the tab index.
     */
    public final Object buffer;
    /**
     * Mode 0: the list the adapter displays. Mode 1: the preview TextView. Other modes: the
     * MainActivityEventListener handed to every listener of the tab.
     */
    public final Object target;
    /**
     * Mode 0: a String[1] with the selected season. Mode 1: a boolean[1] that says whether to push
     * the style to the player. Other modes: the Dialog that hosts the tab.
     */
    public final Object values;
    /**
     * Mode 0: the EpisodeAdapter. Mode 1: the PlayerHost, which may be null. Other modes: a
     * Runnable[1] whose first entry is the refresh hook used by tab 1.
     */
    public final Object callback;

    /**
     * Stores the slots exactly as given, with no type checks. A slot whose type does not match the
     * mode only fails with a ClassCastException when run() casts it.
     */
    public SettingsPanelTask(PlayerOverlayMenus menus, Object source, Object buffer, Object target, Object values,
            Object callback, int mode) {
        this.mode = mode;
        this.menus = menus;
        this.source = source;
        this.buffer = buffer;
        this.target = target;
        this.values = values;
        this.callback = callback;
    }

    /**
     * Builds a mode 0 task. The selected season goes to values and the item list goes to target,
     * which matches the casts in case 0.
     */
    public SettingsPanelTask(PlayerOverlayMenus menus, MediaGroup group, ArrayList buttons, String[] selected,
            ArrayList items, EpisodeAdapter adapter) {
        this.mode = 0;
        this.menus = menus;
        this.source = group;
        this.buffer = buttons;
        this.values = selected;
        this.target = items;
        this.callback = adapter;
    }

    @Override
    public void run() {
        PlayerOverlayMenus menus = this.menus;
        Object callback = this.callback;
        Object values = this.values;
        Object target = this.target;
        Object buffer = this.buffer;
        Object source = this.source;
        switch (this.mode) {
            case 0: {
                // Highlight the selected chip and keep only the items that belong to it
                MediaGroup group = (MediaGroup) source;
                String[] selected = (String[]) values;
                ArrayList buttons = (ArrayList) buffer;
                // Walks chips and season names together by index and stops at the shorter list, so
                // an extra name or chip is skipped. A chip is drawn active only when its name
                // equals selected[0].
                for (int index = 0; index < group.episodes.size() && index < buttons.size(); index++) {
                    boolean active = ((String) group.episodes.get(index)).equals(selected[0]);
                    ((LinearLayout) buttons.get(index))
                            .setBackground(UiUtils.createButtonBackground((MainActivity) menus.host, active));
                }

                ArrayList items = (ArrayList) target;
                // Clears before refilling so episodes from the previously chosen season do not
                // remain. This list backs the adapter, so it is changed in place and then the
                // adapter is notified.
                items.clear();
                // Keeps an episode only when its season string equals the selection. For example,
                // selection "2" keeps only episodes whose season is "2".
                for (EpisodeInfo episode : (ArrayList<EpisodeInfo>) group.related) {
                    if (selected[0].equals(episode.season)) {
                        items.add(episode);
                    }
                }

                ((EpisodeAdapter) callback).notifyDataSetChanged();
                return;
            }
            case 1: {
                // Show the style summary and preview, persist it and apply it to the running player
                OverlayStyle style = (OverlayStyle) source;
                String colorName;
                // Two exact text color values get their own names, and every other color gets the
                // default name. A color close to either value still counts as the default.
                if (style.textColor == -8121) {
                    colorName = "Amarelo";
                } else if (style.textColor == -9967367) {
                    colorName = "Ciano";
                } else {
                    colorName = "Branco";
                }

                String backgroundName;
                // A background of 0 means no fill. One specific value gets its own name, and any
                // other value gets the generic name.
                if (style.backgroundColor == 0) {
                    backgroundName = "Sem fundo";
                } else if (style.backgroundColor == -687865856) {
                    backgroundName = "Preto";
                } else {
                    backgroundName = "Suave";
                }

                // Locale.US keeps a dot as the decimal separator. alpha is shown as the size in sp
                // and opacity as a signed delay, so alpha 20 with opacity 0.5 gives "Tam: 20sp |
                // ... | Atraso: +0.5s", and opacity -1.0 gives "-1.0s".
                String summary = String.format(Locale.US,
                        "Tam: %dsp  |  Cor: %s  |  Fundo: %s  |  Atraso: %+.1fs",
                        Integer.valueOf(style.alpha), colorName, backgroundName, Double.valueOf(style.opacity));
                ((TextView) buffer).setText(summary);
                // Caps only the preview at 28sp; the stored style keeps its full value. For
                // example, alpha 40 previews at 28sp and alpha 18 previews at 18sp.
                float textSize = Math.min(28, style.alpha);
                TextView preview = (TextView) target;
                // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the preview scales with the system font
                // size.
                preview.setTextSize(2, textSize);
                preview.setTextColor(style.textColor);
                preview.setBackgroundColor(style.backgroundColor);
                ((ContentRepository) menus.source).store.saveSubtitleStyle(style);
                // The style has already been saved on every run by this point. values[0] only
                // decides whether the running player also receives it.
                if (((boolean[]) values)[0]) {
                    PlayerHost playerHost = (PlayerHost) callback;
                    // With no player host the branch ends after saving and previewing.
                    if (playerHost != null) {
                        MainActivityEventListener eventListener = (MainActivityEventListener) playerHost.listener;
                        PlayerOverlayView playerView = eventListener.activity.playerView;
                        if (style != null) {
                            playerView.epgStyle = style;
                        }

                        // Re-renders the subtitle at the current position so the new style shows
                        // at once. Without playback the position falls back to 0.
                        PlaybackState playback = playerView.playback;
                        playerView.updateSubtitle(playback != null ? playback.positionMs : 0L);
                        eventListener.activity.applySubtitleStyle(style);
                    }
                }

                return;
            }
            default: {
                // Build the settings tab whose index is held in buffer
                LinearLayout group = (LinearLayout) source;
                // Clears the container first, so switching tabs replaces the old content instead
                // of adding to it.
                group.removeAllViews();
                // The index is read on every run, so changing buffer[0] and running the task again
                // builds a different tab.
                int tab = ((int[]) buffer)[0];
                // One settings object is passed to every listener of the tab, so they all work on
                // the same instance.
                PlayerSettings settings = ((ContentRepository) menus.source).store.getPlayerSettings();
                MainActivityEventListener listener = (MainActivityEventListener) target;
                Context context = (MainActivity) menus.host;
                // Tab 0 holds playback options. It returns early, before the dialog and repository
                // lookups that the other tabs share.
                if (tab == 0) {
                    group.addView(menus.createSectionTitle("Formato preferido ao vivo"));
                    LinearLayout formatRow = new LinearLayout(context);
                    formatRow.setOrientation(LinearLayout.HORIZONTAL);
                    // Each pair is value then label. The value is compared with
                    // settings.audioTrack to mark the current choice.
                    String[][] formats = new String[][]{{"auto", "Automático"}, {"hls", "HLS (.m3u8)"}, {"ts", "MPEG-TS (.ts)"}};
                    // Each listener gets this shared button list and the full option table, so one
                    // click can reach every button of the row.
                    ArrayList formatButtons = new ArrayList();

                    for (int index = 0; index < 3; index++) {
                        String[] format = formats[index];
                        View button = UiUtils.createLabeledButton(context, 0, format[1], format[0].equals(settings.audioTrack));
                        // -2 is WRAP_CONTENT for width and height. The 8dp right margin spaces the
                        // chips apart.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                        params.rightMargin = UiUtils.dpToPx(context, 8.0F);
                        button.setLayoutParams(params);
                        formatButtons.add(button);
                        // The trailing 0 marks this row as the format row for the shared listener
                        // class; the fit row below passes 1.
                        button.setOnClickListener(new SeasonChipListener(menus, settings, format, listener, formatButtons, formats, 0));
                        formatRow.addView(button);
                    }

                    group.addView(formatRow);
                    group.addView(menus.createSectionTitle("Proporção padrão do player"));
                    // The fit row sits in a horizontal scroller with the bar hidden, so its six
                    // chips can extend past the dialog width.
                    HorizontalScrollView fitScroll = new HorizontalScrollView(context);
                    fitScroll.setHorizontalScrollBarEnabled(false);
                    LinearLayout fitRow = new LinearLayout(context);
                    fitRow.setOrientation(LinearLayout.HORIZONTAL);
                    fitScroll.addView(fitRow);
                    String[][] fitModes = new String[][]{{"contain", "Original"}, {"fill", "Tela Inteira"}, {"cover", "Zoom"}, {"16:9", "16:9"}, {"4:3", "4:3"}, {"21:9", "21:9"}};
                    ArrayList fitButtons = new ArrayList();

                    for (int index = 0; index < 6; index++) {
                        String[] fitMode = fitModes[index];
                        // The chip whose value equals settings.fitMode starts highlighted; if no
                        // value matches, none is.
                        View button = UiUtils.createLabeledButton(context, 0, fitMode[1], fitMode[0].equals(settings.fitMode));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                        params.rightMargin = UiUtils.dpToPx(context, 8.0F);
                        button.setLayoutParams(params);
                        fitButtons.add(button);
                        button.setOnClickListener(new SeasonChipListener(menus, settings, fitMode, listener, fitButtons, fitModes, 1));
                        fitRow.addView(button);
                    }

                    group.addView(fitScroll);
                    group.addView(menus.createSectionTitle("Brilho do player (10% a 100%)"));
                    HorizontalScrollView brightnessScroll = new HorizontalScrollView(context);
                    brightnessScroll.setHorizontalScrollBarEnabled(false);
                    LinearLayout brightnessRow = new LinearLayout(context);
                    brightnessRow.setOrientation(LinearLayout.HORIZONTAL);
                    brightnessScroll.addView(brightnessRow);
                    // Levels run from 100 down to 10 in steps of 10, matching the 10% to 100%
                    // range in the title.
                    int[] levels = new int[]{100, 90, 80, 70, 60, 50, 40, 30, 20, 10};
                    ArrayList brightnessButtons = new ArrayList();
                    // Only a chip whose level equals this clamped value is highlighted.
                    int currentBrightness = AppPrefs.clampBrightness(settings.brightness);

                    for (int index = 0; index < 10; index++) {
                        int level = levels[index];
                        String label;
                        // 100 gets a label that marks it as the default; any other level is just a
                        // percent, so 70 gives "70%".
                        if (level == 100) {
                            label = "100% (Padrão)";
                        } else {
                            label = new StringBuilder(String.valueOf(level)).append("%").toString();
                        }

                        View button = UiUtils.createLabeledButton(context, 0, label, currentBrightness == level);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                        params.rightMargin = UiUtils.dpToPx(context, 8.0F);
                        button.setLayoutParams(params);
                        brightnessButtons.add(button);
                        // The brightness listener gets the level, the whole button list and the
                        // level table.
                        button.setOnClickListener(new ChoiceClickListener(menus, settings, level, listener, brightnessButtons, levels));
                        brightnessRow.addView(button);
                    }

                    group.addView(brightnessScroll);
                    // Each checkbox shows one boolean from settings. Its listener receives an
                    // index, 0 to 2, that tells it which checkbox it serves.
                    View tmdbCheck = menus.createCheckBox("Exibir recomendações e capas TMDB", settings.showSubtitles);
                    tmdbCheck.setOnClickListener(new CheckBoxListener(menus, settings, listener, 0));
                    group.addView(tmdbCheck);
                    View backdropCheck = menus.createCheckBox("Exibir fundo dinâmico do TMDB (desative para só o fundo estático)", settings.showTimeline);
                    backdropCheck.setOnClickListener(new CheckBoxListener(menus, settings, listener, 1));
                    group.addView(backdropCheck);
                    View nextEpisodeCheck = menus.createCheckBox("Avançar automaticamente para o próximo episódio", settings.showNextButton);
                    nextEpisodeCheck.setOnClickListener(new CheckBoxListener(menus, settings, listener, 2));
                    group.addView(nextEpisodeCheck);
                    View footballCheck = menus.createCheckBox("Ativar Modo Futebol (menor atraso ao vivo)", settings.autoplay);
                    // The fourth checkbox uses a different listener class. That listener also
                    // receives the checkbox view itself, with index 3.
                    footballCheck.setOnClickListener(new DialogClickListener(menus, footballCheck, settings, listener, 3));
                    group.addView(footballCheck);
                    TextView footballHint = UiUtils.createTextView(context, "Procura reduzir o atraso ao vivo, mas aumenta a chance de travamentos em redes instáveis.", 11.5F, -7035976, false);
                    // The 32dp left padding indents the hint relative to the checkbox above it,
                    // and the 6dp bottom padding separates it from the next row.
                    footballHint.setPadding(UiUtils.dpToPx(context, 32.0F), 0, 0, UiUtils.dpToPx(context, 6.0F));
                    group.addView(footballHint);
                    return;
                }

                // All tabs other than 0 read the dialog and repository here, after tab 0 has
                // already returned.
                Dialog dialog = (Dialog) values;
                ContentRepository manager = (ContentRepository) menus.source;
                if (tab == 1) {
                    // Tab 1 (parental control) takes its refresh hook from the callback slot and
                    // passes it to its buttons.
                    Runnable refresh = ((Runnable[]) callback)[0];
                    AppPrefs prefs = manager.store;
                    boolean unlocked = prefs.isParentalUnlocked();
                    Set protectedCategories = settings.recentIds;
                    boolean noProtectedCategories = protectedCategories.isEmpty();
                    boolean protectionEnabled = settings.keepScreenOn;
                    // The lock button is offered whenever protection is on or at least one
                    // category still needs a PIN. For example, protection off with 2 protected
                    // categories still shows it.
                    boolean showUnlockButton = protectionEnabled || !noProtectedCategories;

                    String status;
                    // With protection off, the status adds the count of PIN-protected categories
                    // when there are any, so 3 gives "(3 categoria(s) ...)". With protection on,
                    // it tells whether the temporary unlock is active.
                    if (!protectionEnabled) {
                        status = new StringBuilder("Proteção adulta desativada")
                                .append(!noProtectedCategories
                                        ? " (" + protectedCategories.size() + " categoria(s) ainda protegida(s) por PIN na aba Categorias)"
                                        : "")
                                .toString();
                    } else if (unlocked) {
                        status = "Conteúdo adulto desbloqueado temporariamente (até 10 min)";
                    } else {
                        status = "Conteúdo adulto bloqueado por PIN";
                    }

                    group.addView(UiUtils.createTextView(context, status, 13.5F, -460036, true));
                    // The hint about the initial PIN appears only while the stored PIN is still
                    // the default one.
                    if (prefs.isDefaultPin()) {
                        group.addView(UiUtils.createTextView(context, "Dica: O PIN inicial padrão é 0000.", 12.0F, -33644, false));
                    }

                    HorizontalScrollView actionScroll = new HorizontalScrollView(context);
                    actionScroll.setHorizontalScrollBarEnabled(false);
                    LinearLayout actionRow = new LinearLayout(context);
                    actionRow.setOrientation(LinearLayout.HORIZONTAL);
                    actionRow.setPadding(0, UiUtils.dpToPx(context, 10.0F), 0, UiUtils.dpToPx(context, 12.0F));
                    if (showUnlockButton) {
                        // The button label follows the unlock state. The listener, mode 5, also
                        // receives the refresh hook.
                        View lockButton = UiUtils.createLabeledButton(context, 12, unlocked ? "Bloquear agora" : "Desbloquear com PIN", true);
                        lockButton.setOnClickListener(new ActionClickListener(menus, listener, refresh, 5));
                        actionRow.addView(lockButton);
                    }

                    View protectionButton = UiUtils.createLabeledButton(context, 0, settings.keepScreenOn ? "Desativar proteção" : "Ativar proteção", false);
                    LinearLayout.LayoutParams protectionParams = new LinearLayout.LayoutParams(-2, -2);
                    // The left margin is needed only when the unlock button sits before this one
                    // in the row.
                    if (showUnlockButton) {
                        protectionParams.leftMargin = UiUtils.dpToPx(context, 8.0F);
                    }

                    protectionButton.setLayoutParams(protectionParams);
                    protectionButton.setOnClickListener(new DialogClickListener(menus, settings, listener, refresh, 4));
                    actionRow.addView(protectionButton);
                    actionScroll.addView(actionRow);
                    group.addView(actionScroll);
                    group.addView(menus.createSectionTitle("Alterar PIN parental (4 dígitos)"));
                    // Both PIN fields pass true as the second argument, as the password field
                    // further down does, while the username field passes false.
                    EditText currentPin = menus.createEditText("PIN atual", true);
                    EditText newPin = menus.createEditText("Novo PIN (4 dígitos)", true);
                    group.addView(currentPin);
                    group.addView(newPin);
                    TextView pinStatus = UiUtils.createTextView(context, "", 12.0F, -33644, false);
                    group.addView(pinStatus);
                    LinearLayout saveButton = UiUtils.createLabeledButton(context, 10, "Salvar novo PIN", false);
                    // The save listener holds both PIN fields, its own button, the status label,
                    // the dialog, the event listener and the refresh hook.
                    saveButton.setOnClickListener(new PinChangeListener(menus, currentPin, newPin, saveButton, pinStatus, dialog, listener, refresh));
                    group.addView(saveButton);
                } else if (tab == 2) {
                    // Tab 2 (category management) needs a session. Without one, only a login hint
                    // is shown.
                    if (manager.hasSession()) {
                        // These one-element arrays are shared by the adapter, the loader and the
                        // type buttons. Any write to the chosen type, list name or unlock flag is
                        // therefore visible to all of them.
                        String[] selectedType = new String[]{"live"};
                        LinearLayout typeRow = new LinearLayout(context);
                        typeRow.setOrientation(LinearLayout.HORIZONTAL);
                        typeRow.setPadding(0, 0, 0, UiUtils.dpToPx(context, 10.0F));
                        group.addView(typeRow);
                        TextView loadingLabel = UiUtils.createTextView(context, "Carregando categorias...", 12.5F, -7035976, false);
                        group.addView(loadingLabel);
                        ArrayList categories = new ArrayList();
                        MediaInfo2 session = manager.session;
                        // With no session object, the list name falls back to an empty string.
                        String[] playlistName = new String[]{session != null ? session.providerId : ""};
                        boolean[] unlocked = new boolean[]{manager.store.isParentalUnlocked()};
                        // reload is empty when it is handed to the CallbackRunner, and reload[0]
                        // is set later. Because the array itself is shared, the runner sees
                        // whatever reload[0] holds when it reads it.
                        Runnable[] reload = new Runnable[1];
                        CallbackRunner callbackRunner = new CallbackRunner(listener, reload, 7);
                        RecyclerView categoryList = new RecyclerView(context);
                        categoryList.setLayoutManager(new LinearLayoutManager(context));
                        // With no item animator, rebuilding the list swaps rows without change
                        // animations.
                        categoryList.setItemAnimator(null);
                        categoryList.setNestedScrollingEnabled(true);
                        // Width -1 is MATCH_PARENT. Height is 44% of the screen height, so a
                        // 1080px screen gives Math.round(475.2) = 475px.
                        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1,
                                Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.44F));
                        listParams.topMargin = UiUtils.dpToPx(context, 8.0F);
                        categoryList.setLayoutParams(listParams);
                        CategoryAdapter adapter = new CategoryAdapter(menus, categories, selectedType, playlistName, unlocked, settings, callbackRunner, listener);
                        categoryList.setAdapter(adapter);
                        group.addView(categoryList);
                        // loadState is an int holder shared only with the loader.
                        int[] loadState = new int[1];
                        // The loader receives everything the adapter reads, plus the loading
                        // label, the dialog and the load state.
                        reload[0] = new ChannelRepoRef(menus, loadState, selectedType, categories, adapter, loadingLabel, dialog, playlistName, unlocked);
                        String[][] types = new String[][]{{"live", "TV ao vivo"}, {"movie", "Filmes"}, {"series", "Séries"}};
                        ArrayList typeButtons = new ArrayList();

                        for (int index = 0; index < 3; index++) {
                            String[] type = types[index];
                            // The button whose type equals selectedType[0] starts highlighted; at
                            // first that is "live".
                            View button = UiUtils.createLabeledButton(context, 0, type[1], type[0].equals(selectedType[0]));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                            params.rightMargin = UiUtils.dpToPx(context, 8.0F);
                            button.setLayoutParams(params);
                            typeButtons.add(button);
                            // Each type button gets the shared selection, the button list, the
                            // type table and the reload holder.
                            button.setOnClickListener(new MultiActionClickListener(menus, selectedType, type, typeButtons, types, reload, 3));
                            typeRow.addView(button);
                        }

                        // The first load runs only after the list, adapter and type buttons all
                        // exist. The null check covers the case where reload[0] was never set.
                        Runnable firstLoad = reload[0];
                        if (firstLoad != null) {
                            firstLoad.run();
                        }
                        return;
                    }

                    group.addView(UiUtils.createTextView(context, "Faça login para gerenciar as categorias da sua lista.", 13.0F, -7035976, false));
                } else if (tab == 3) {
                    // Tab 3 holds the guide clock format and the time-zone offset.
                    group.addView(menus.createSectionTitle("Formato do relógio no Guia EPG"));
                    LinearLayout clockRow = new LinearLayout(context);
                    clockRow.setOrientation(LinearLayout.HORIZONTAL);
                    // settings.showControls true highlights the 24-hour chip and false highlights
                    // the 12-hour chip, so exactly one chip starts highlighted.
                    LinearLayout format24 = UiUtils.createLabeledButton(context, 0, "24 horas", settings.showControls);
                    LinearLayout format12 = UiUtils.createLabeledButton(context, 0, "12 horas (AM/PM)", !settings.showControls);
                    LinearLayout.LayoutParams clockParams = new LinearLayout.LayoutParams(-2, -2);
                    clockParams.leftMargin = UiUtils.dpToPx(context, 8.0F);
                    format12.setLayoutParams(clockParams);
                    // Both listeners receive both chips, with 0 for the 24-hour chip and 1 for the
                    // 12-hour chip.
                    format24.setOnClickListener(new ClockFormatListener(menus, settings, format24, format12, listener, 0));
                    format12.setOnClickListener(new ClockFormatListener(menus, settings, format24, format12, listener, 1));
                    clockRow.addView(format24);
                    clockRow.addView(format12);
                    group.addView(clockRow);
                    group.addView(menus.createSectionTitle("Ajuste de fuso horário do Guia EPG"));
                    LinearLayout offsetRow = new LinearLayout(context);
                    offsetRow.setOrientation(LinearLayout.HORIZONTAL);
                    // Gravity 16 is CENTER_VERTICAL, which lines the label up with the buttons.
                    offsetRow.setGravity(16);
                    // The offset comes from settings.volume. Non-negative values get a plus sign,
                    // so 0 gives "+0h" and 3 gives "+3h", while -2 already carries its minus and
                    // gives "-2h".
                    TextView offsetLabel = UiUtils.createTextView(context,
                            new StringBuilder(settings.volume >= 0 ? "+" : "").append(settings.volume).append("h").toString(),
                            15.0F, -460036, true);
                    View minusButton = UiUtils.createLabeledButton(context, 0, "-1h", false);
                    View plusButton = UiUtils.createLabeledButton(context, 0, "+1h", false);
                    offsetLabel.setPadding(UiUtils.dpToPx(context, 14.0F), 0, UiUtils.dpToPx(context, 14.0F), 0);
                    // Both listeners share the label; 0 is passed for the -1h button and 1 for the
                    // +1h button.
                    minusButton.setOnClickListener(new TimeOffsetListener(menus, settings, offsetLabel, listener, 0));
                    plusButton.setOnClickListener(new TimeOffsetListener(menus, settings, offsetLabel, listener, 1));
                    offsetRow.addView(minusButton);
                    offsetRow.addView(offsetLabel);
                    offsetRow.addView(plusButton);
                    group.addView(offsetRow);
                } else if (tab == 4) {
                    // Tab 4 (storage) looks at the image cache folder inside the app cache
                    // directory.
                    File cacheDir = new File(context.getCacheDir(), "dal_img_cache");
                    TextView cacheLabel = UiUtils.createTextView(context, "Cache local de imagens: calculando...", 13.5F, -3418655, false);
                    group.addView(cacheLabel);
                    // The cache size is computed by a background task, mode 4, which holds the
                    // label. Until then, the label shows a placeholder.
                    manager.client.executeInBackground(new ImageTask(menus, cacheDir, dialog, cacheLabel, 4));
                    LinearLayout actionRow = new LinearLayout(context);
                    actionRow.setOrientation(LinearLayout.HORIZONTAL);
                    actionRow.setPadding(0, UiUtils.dpToPx(context, 12.0F), 0, 0);
                    View clearCacheButton = UiUtils.createLabeledButton(context, 9, "Limpar cache de imagens", false);
                    // The clear-cache listener holds the label, its own button, the cache folder
                    // and the dialog.
                    clearCacheButton.setOnClickListener(new ActionClickListener3(menus, cacheLabel, clearCacheButton, cacheDir, dialog, 4));
                    actionRow.addView(clearCacheButton);
                    View clearHistoryButton = UiUtils.createLabeledButton(context, 7, "Limpar histórico", false);
                    LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(-2, -2);
                    historyParams.leftMargin = UiUtils.dpToPx(context, 8.0F);
                    clearHistoryButton.setLayoutParams(historyParams);
                    // Clearing history goes through ItemClickListener mode 4 with the event
                    // listener.
                    clearHistoryButton.setOnClickListener(new ItemClickListener(menus, listener, 4));
                    actionRow.addView(clearHistoryButton);
                    HorizontalScrollView actionScroll = new HorizontalScrollView(context);
                    actionScroll.setHorizontalScrollBarEnabled(false);
                    // The scroll view itself is not focusable, so directional focus goes to the
                    // buttons inside it.
                    actionScroll.setFocusable(false);
                    actionScroll.addView(actionRow, new ViewGroup.LayoutParams(-2, -2));
                    group.addView(actionScroll, new LinearLayout.LayoutParams(-1, -2));
                } else {
                    // Any tab value not handled above, 5 or otherwise, builds the account tab. It
                    // starts with the stored device identity.
                    FocusLayoutListener identity = manager.store.loadDeviceIdentity();
                    group.addView(menus.createSectionTitle("Identidade do dispositivo"));
                    LinearLayout identityRow = new LinearLayout(context);
                    identityRow.setOrientation(LinearLayout.HORIZONTAL);
                    identityRow.setGravity(16);
                    identityRow.setBackground(UiUtils.createRoundedFill(context, -15853783, 1147042990));
                    int rowPadding = UiUtils.dpToPx(context, 10.0F);
                    identityRow.setPadding(rowPadding, rowPadding, rowPadding, rowPadding);
                    // The QR image starts GONE and cannot be clicked or focused, so it never takes
                    // focus. Its white background and padding frame the picture.
                    ImageView qrImage = new ImageView(context);
                    qrImage.setClickable(false);
                    qrImage.setFocusable(false);
                    qrImage.setFocusableInTouchMode(false);
                    qrImage.setBackgroundColor(-1);
                    int imagePadding = UiUtils.dpToPx(context, 4.0F);
                    qrImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                    qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    qrImage.setVisibility(View.GONE);
                    // The image is a 76dp square with 12dp of space before the text column.
                    int imageSize = UiUtils.dpToPx(context, 76.0F);
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
                    imageParams.rightMargin = UiUtils.dpToPx(context, 12.0F);
                    identityRow.addView(qrImage, imageParams);
                    LinearLayout identityText = new LinearLayout(context);
                    identityText.setOrientation(LinearLayout.VERTICAL);
                    identityText.addView(UiUtils.createTextView(context,
                            "MAC Virtual: " + (String) identity.cache + "   |   Device Key: " + (String) identity.buffer,
                            13.0F, -3418655, true));
                    // The status line starts hidden with empty text. The background status task
                    // below holds it.
                    View statusLabel = UiUtils.createTextView(context, "", 12.0F, -219739, true);
                    statusLabel.setVisibility(View.GONE);
                    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
                    statusParams.topMargin = UiUtils.dpToPx(context, 4.0F);
                    identityText.addView(statusLabel, statusParams);
                    TextView uploadHint = UiUtils.createTextView(context, "Envie sua lista em painel.example/my/login", 11.5F, -7035976, false);
                    LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
                    hintParams.topMargin = UiUtils.dpToPx(context, 3.0F);
                    identityText.addView(uploadHint, hintParams);
                    // Width 0 with weight 1 lets the text column take the row width left after the
                    // image.
                    identityRow.addView(identityText, new LinearLayout.LayoutParams(0, -2, 1.0F));
                    group.addView(identityRow);
                    String qrUrl = manager.getDeviceQrUrl();
                    // The QR image is fetched from the repository's QR URL in the background and
                    // written into qrImage.
                    ImageTask qrTask = new ImageTask(menus, qrUrl, dialog, qrImage);
                    ApiClient client = manager.client;
                    client.executeInBackground(qrTask);
                    MediaInfo2 session = manager.session;
                    MultiRoleHolder statusTask = new MultiRoleHolder(menus, dialog, session, statusLabel, 9);
                    // The account status is requested through submitTask with TaskCallable 3. The
                    // MultiRoleHolder, mode 9, holds statusLabel for the result.
                    client.submitTask(new TaskCallable(3, manager), statusTask);
                    MediaInfo2 activeSession = manager.session;
                    // The active-list section appears only when there is a session and its extra
                    // data is present.
                    if (activeSession != null && activeSession.extra != null) {
                        group.addView(menus.createSectionTitle("Lista ativa"));
                        String validity;
                        // Validity shows the expiry timestamp as dd/MM/yyyy in the device locale,
                        // "Acesso Demo" for a flagged session with no timestamp, and "Ativo"
                        // otherwise.
                        if (activeSession.timestamp != null) {
                            validity = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                                    .format(new Date(activeSession.timestamp.longValue()));
                        } else if (activeSession.flagged) {
                            validity = "Acesso Demo";
                        } else {
                            validity = "Ativo";
                        }

                        group.addView(UiUtils.createTextView(context,
                                StringUtil.appendThree(new StringBuilder("Servidor: ")
                                        .append(!activeSession.provider.isEmpty() ? activeSession.provider : "NOVA TV")
                                        .append("  •  Usuário: "), activeSession.extra.username, "  •  Validade: ", validity),
                                13.0F, -460036, true));
                        LinearLayout sessionRow = new LinearLayout(context);
                        sessionRow.setOrientation(LinearLayout.HORIZONTAL);
                        sessionRow.setPadding(0, UiUtils.dpToPx(context, 10.0F), 0, 0);
                        View refreshButton = UiUtils.createLabeledButton(context, 9, "Atualizar lista", true);
                        // Both session buttons use ConfirmDialogListener with the dialog: 0 for
                        // refreshing the list and 1 for logging out.
                        refreshButton.setOnClickListener(new ConfirmDialogListener(dialog, listener, 0));
                        sessionRow.addView(refreshButton);
                        View logoutButton = UiUtils.createLabeledButton(context, 11, "Sair da conta", false);
                        LinearLayout.LayoutParams logoutParams = new LinearLayout.LayoutParams(-2, -2);
                        logoutParams.leftMargin = UiUtils.dpToPx(context, 10.0F);
                        logoutButton.setLayoutParams(logoutParams);
                        logoutButton.setOnClickListener(new ConfirmDialogListener(dialog, listener, 1));
                        sessionRow.addView(logoutButton);
                        group.addView(sessionRow);
                    }

                    group.addView(menus.createSectionTitle("Cofre de acessos salvos"));
                    // activeKey is passed as a holder to the loader. The loop then compares each
                    // record's id with activeKey[0] to find the active record.
                    String[] activeKey = new String[1];
                    ArrayList savedAccesses = manager.store.loadSavedAccesses(activeKey);
                    if (!savedAccesses.isEmpty()) {
                        for (SavedAccess record : (ArrayList<SavedAccess>) savedAccesses) {
                            // If activeKey[0] was left unset, equals returns false and no record
                            // is marked active.
                            boolean active = record.id.equals(activeKey[0]);
                            LinearLayout recordRow = new LinearLayout(context);
                            recordRow.setOrientation(LinearLayout.HORIZONTAL);
                            recordRow.setGravity(16);
                            recordRow.setPadding(0, UiUtils.dpToPx(context, 4.0F), 0, UiUtils.dpToPx(context, 4.0F));
                            String title;
                            // The title is the display name, then the host, then a fixed M3U
                            // label, in that order of preference.
                            if (!record.displayName.isEmpty()) {
                                title = record.displayName;
                            } else if (!record.host.isEmpty()) {
                                title = record.host;
                            } else {
                                title = "Lista M3U";
                            }

                            String kind;
                            // The kind is the host when present; otherwise the mode is matched
                            // without regard to case against m3u, xc and code, with a generic
                            // label for anything else.
                            if (!record.host.isEmpty()) {
                                kind = record.host;
                            } else if ("m3u".equalsIgnoreCase(record.mode)) {
                                kind = "M3U";
                            } else if ("xc".equalsIgnoreCase(record.mode)) {
                                kind = "Xtream";
                            } else if ("code".equalsIgnoreCase(record.mode)) {
                                kind = "Código";
                            } else {
                                kind = "Lista";
                            }

                            // The kind is added in parentheses only when it differs from the
                            // title. Name "Casa" with an empty host and mode "xc" gives "Casa
                            // (Xtream)". Name "" with host "h" gives just "h", because title and
                            // kind are equal.
                            if (!title.equals(kind)) {
                                title = new StringBuilder(title).append(" (").append(kind).append(")").toString();
                            }

                            // The active record gets an " [Ativo]" suffix, a different color and
                            // bold text.
                            View recordLabel = UiUtils.createTextView(context, String.valueOf(title).concat(active ? " [Ativo]" : ""),
                                    13.0F, active ? -1 : -3418655, active);
                            recordLabel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
                            recordRow.addView(recordLabel);
                            // Only inactive records get a "Usar" button, which uses
                            // ActionClickListener mode 6 with the record.
                            if (!active) {
                                View useButton = UiUtils.createLabeledButton(context, 13, "Usar", true);
                                useButton.setOnClickListener(new ActionClickListener(dialog, listener, record, 6));
                                recordRow.addView(useButton);
                            }

                            View removeButton = UiUtils.createLabeledButton(context, 38, "Remover", false);
                            LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(-2, -2);
                            removeParams.leftMargin = UiUtils.dpToPx(context, 6.0F);
                            removeButton.setLayoutParams(removeParams);
                            // The remove listener receives the full list, the record, whether it
                            // is active, the key holder, the dialog and the event listener.
                            removeButton.setOnClickListener(new ToggleClickListener(menus, savedAccesses, record, active, activeKey, dialog, listener));
                            recordRow.addView(removeButton);
                            group.addView(recordRow);
                        }
                    } else {
                        // An empty vault shows a single note instead of rows.
                        group.addView(UiUtils.createTextView(context, "Nenhum outro acesso salvo neste aparelho.", 12.5F, -7035976, false));
                    }

                    // The new-account fields feed ActionClickListener3 mode 5, which also gets the
                    // dialog and the event listener.
                    EditText usernameInput = menus.createEditText("Novo usuário", false);
                    EditText passwordInput = menus.createEditText("Nova senha", true);
                    group.addView(usernameInput);
                    group.addView(passwordInput);
                    View addButton = UiUtils.createLabeledButton(context, 8, "Adicionar e entrar", false);
                    addButton.setOnClickListener(new ActionClickListener3(menus, usernameInput, passwordInput, dialog, listener, 5));
                    group.addView(addButton);
                    group.addView(menus.createSectionTitle("Atualizações na Loja"));
                    group.addView(UiUtils.createTextView(context,
                            new StringBuilder("Versão instalada: ").append(AppUtils.getAppVersion(context)).append("  •  ")
                                    .append(AppUtils.isFireOsDevice(context) ? "Fire OS (Amazon Appstore)" : "Android (Google Play)")
                                    .toString(),
                            13.0F, -3418655, false));
                    View updateButton = UiUtils.createLabeledButton(context, 0, "Verificar atualização na loja", false);
                    LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(-2, -2);
                    updateParams.topMargin = UiUtils.dpToPx(context, 8.0F);
                    updateButton.setLayoutParams(updateParams);
                    // The update check uses ActionClickListener2 mode 1 with menus.
                    updateButton.setOnClickListener(new ActionClickListener2(1, menus));
                    group.addView(updateButton);
                }
                return;
            }
        }
    }
}
