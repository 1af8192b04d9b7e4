/*
 * Builds a full-screen login screen for touch and remote-control use: a background image cropped
 * to fill the view, a header with a logo and a settings button, and a centered card whose fields
 * change with the login mode. setLoginMode runs updateFieldVisibility, which calls refreshState,
 * which calls updateFocusLinks. A mode change therefore re-derives field visibility, enabled
 * flags, error text and the explicit D-pad focus graph, in that order. Access changes from
 * setAccessState enter the same chain at refreshState. The shared flags expired, accessSet, busy
 * and loginMode decide whether input is locked. submitLogin reads the fields for the current mode
 * and hands them to the activity.
 */
package app.episodes;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.iptv.ImageLoader;
import app.media.DelegatingRunnable;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;
import app.ui.UiUtils;

/**
 * Tela de login acessível.
 *
 * O formulário fica centralizado, com foco visível para TV/controle remoto.
 * A tela bloqueia as ações de edição quando o acesso expirou (ou, no modo M3U,
 * quando já está configurado); o usuário ainda pode usar "Atualizar status",
 * "Meus acessos" e os links legais quando disponíveis.
 */
public final class LoginPanel extends FrameLayout {
    /**
     * Read only by submitLogin, which takes the activity from it; when it is null, submitLogin
     * returns without doing anything.
     */
    public final MainActivityEventListener session;
    public final EditText userInput;
    public final EditText passwordInput;
    public final EditText codeInput;
    public final EditText m3uNameInput;
    public final EditText m3uUrlInput;
    public final EditText xcServerInput;
    public final LinearLayout formPanel;
    public final LinearLayout modeRow;
    public final LinearLayout panelTab;
    public final LinearLayout codeTab;
    public final LinearLayout othersButton;
    public final LinearLayout m3uXcRow;
    public final LinearLayout m3uTab;
    public final LinearLayout xcTab;
    public final TextView codeServerLabel;
    public final TextView linkLabel;
    public final TextView playlistNameLabel;
    public final TextView m3uUrlLabel;
    public final TextView userLabel;
    public final TextView passwordLabel;
    public final LinearLayout passwordRow;
    public final LinearLayout showPasswordButton;
    public final LinearLayout loginButton;
    public final LinearLayout demoButton;
    public final LinearLayout refreshButton;
    public final LinearLayout savedAccessesButton;
    public final TextView errorLabel;
    public final TextView macLabel;
    public final TextView deviceInfoLabel;
    public final ImageView qrImage;
    public final TextView qrHintLabel;
    public final LinearLayout configButton;
    /**
     * Raw list holding the three legal-link TextViews in display order. updateFocusLinks casts
     * each entry back to TextView and chains the entries left and right. Entry 0 is the down
     * target of the refresh or saved-accesses button, so focus wiring is skipped while the list is
     * empty.
     */
    public final ArrayList legalLinks = new ArrayList<>(3);

    /**
     * Set by setAccessState to true when access is either present or expired. Combined with m3u
     * mode, it locks input even when not expired.
     */
    public boolean accessSet;
    /**
     * When true, input is locked in every mode and the demo and saved-accesses buttons are hidden,
     * regardless of their own flags.
     */
    public boolean expired;
    /**
     * Disables the login and demo buttons and makes submitLogin return early, but it does not lock
     * the text fields or change which buttons are visible.
     */
    public boolean busy;
    /**
     * The demo button shows only while this is true and expired is false; setDemoAvailable and
     * refreshState both apply that rule.
     */
    public boolean demoAvailable = true;
    /**
     * Kept at zero or above by setSavedAccessCount; a value above zero shows the saved-accesses
     * button unless access has expired.
     */
    public int savedAccessCount;
    /**
     * Never null and stored trimmed by setAccessState. While input is locked, refreshState shows
     * it as the error text, or a fixed fallback message when it is empty.
     */
    public String statusMessage = "";
    public String loginMode = "panel"; // panel | code | m3u | xc
    /**
     * True only for the m3u and xc modes. It shows the second tab strip, flips the arrow on the
     * "Outros" button and redirects the tabs' down focus into that strip.
     */
    public boolean advancedMode;
    /**
     * Marks that the visible error text was put there by the locked branch of refreshState, so
     * refreshState clears it only in that case once input unlocks. Errors set directly through
     * setError are left in place on unlock.
     */
    public boolean errorShown;
    public boolean ready;

    /**
     * Builds every view once, in order: background, overlay, header, then the scrolling card.
     * Every focusable control gets a generated id before updateFieldVisibility runs, because
     * updateFocusLinks wires navigation by id and reads the first legal link. Calling it any
     * earlier would wire View.NO_ID targets or find the legal list empty.
     */
    public LoginPanel(MainActivity activity, ImageLoader imageLoader, MainActivityEventListener session) {
        super(activity);
        this.session = session;
        setBackgroundColor(0xFF080C18);

        // Fundo com a imagem principal, escalada para cobrir a tela.
        final android.widget.ImageView bg = new android.widget.ImageView(activity);
        // MATRIX scale type leaves scaling entirely to the matrix built in the layout listener
        // below, which does its own cover-and-center crop.
        bg.setScaleType(android.widget.ImageView.ScaleType.MATRIX);
        final Bitmap bgBitmap = imageLoader != null ? imageLoader.loadKeyVisual() : null;
        if (bgBitmap != null) {
            bg.setImageBitmap(bgBitmap);
            bg.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(android.view.View v, int l, int t, int r, int b,
                        int ol, int ot, int or, int ob) {
                    int vw = r - l, vh = b - t;
                    // Before the first real layout the bounds can be zero; computing a scale from
                    // them would divide into a zero-sized view, so the matrix is left unset until
                    // a measured pass.
                    if (vw == 0 || vh == 0) return;
                    int bw = bgBitmap.getWidth(), bh = bgBitmap.getHeight();
                    // The larger of the two ratios makes the bitmap cover both axes. For example,
                    // a 1920x1080 view with a 1280x960 bitmap gives max(1.5, 1.125) = 1.5, a
                    // scaled size of 1920x1440, tx = 0 and ty = (1080 - 1440) / 2 = -180, so 180
                    // px are cropped from the top and the bottom.
                    float scale = Math.max((float) vw / bw, (float) vh / bh);
                    float tx = (vw - bw * scale) / 2f;
                    float ty = (vh - bh * scale) / 2f;
                    android.graphics.Matrix m = new android.graphics.Matrix();
                    m.setScale(scale, scale);
                    m.postTranslate(tx, ty);
                    bg.setImageMatrix(m);
                }
            });
        }
        bg.setAlpha(0.92f);
        bg.setFocusable(false);
        bg.setFocusableInTouchMode(false);
        // Added first so it draws beneath the overlay and the form; -1 is MATCH_PARENT on both
        // axes.
        addView(bg, new LayoutParams(-1, -1));

        View overlay = new View(activity);
        overlay.setFocusable(false);
        overlay.setFocusableInTouchMode(false);
        // The semi-transparent gradient dims the background behind the form; like the image, it is
        // kept out of focus so the D-pad never lands on it.
        overlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xA8080C18, 0x620C1222, 0x4A160C1A}));
        addView(overlay, new LayoutParams(-1, -1));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int headerPadding = UiUtils.dpToPx(activity, 18);
        int headerInset = UiUtils.getStatusBarHeight(activity);
        int vp = UiUtils.dpToPx(activity, 12);
        // The status bar height is added to the top padding so the header starts below it. The
        // insets listener attached at the end of the constructor later recomputes this padding.
        header.setPadding(headerPadding, vp + headerInset, headerPadding, vp);

        LinearLayout brand = new LinearLayout(activity);
        brand.setOrientation(LinearLayout.HORIZONTAL);
        brand.setGravity(Gravity.CENTER_VERTICAL);

        // Logo; sem imagem, usa um ícone desenhado e o texto.
        Bitmap logo = imageLoader != null ? imageLoader.loadLogo() : null;
        if (logo != null) {
            ImageView logoView = new ImageView(activity);
            logoView.setImageBitmap(logo);
            logoView.setAdjustViewBounds(true);
            logoView.setScaleType(ImageView.ScaleType.FIT_START);
            // The logo height is 30dp in landscape and 26dp otherwise. With the width left at wrap
            // content and adjustViewBounds on, the width follows the bitmap's aspect ratio.
            int logoH = UiUtils.dpToPx(activity, UiUtils.isLandscape(activity) ? 30 : 26);
            brand.addView(logoView, new LinearLayout.LayoutParams(-2, logoH));
        } else {
            ImageView logoIcon = new ImageView(activity);
            int s = UiUtils.dpToPx(activity, 26);
            logoIcon.setImageDrawable(new IconDrawable(1, s, 0xFFFFFFFF));
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(s, s);
            iconLp.rightMargin = UiUtils.dpToPx(activity, 8);
            brand.addView(logoIcon, iconLp);
            TextView logoWhite = UiUtils.createTextView(activity, "NOVA ", 17, 0xFFFFFFFF, true);
            TextView logoRed = UiUtils.createTextView(activity, "PLAY", 17, 0xFFFF3658, true);
            brand.addView(logoWhite);
            brand.addView(logoRed);
        }
        // Tira o logo do grafo de foco.
        brand.setFocusable(false);
        brand.setFocusableInTouchMode(false);
        // Weight 1 with zero width lets the brand take all spare room, which pushes the settings
        // button to the right edge of the header.
        header.addView(brand, new LinearLayout.LayoutParams(0, -2, 1f));

        // Botão "Configurações" no cabeçalho.
        configButton = UiUtils.createIconButton(activity, 10, "Configura\u00e7\u00f5es", 38);
        configButton.setId(View.generateViewId());
        // Each button in this class gets its own ToolbarClickListener tag, from 0 to 6; this one
        // uses 2.
        configButton.setOnClickListener(new ToolbarClickListener(this, 2));
        header.addView(configButton);

        root.addView(header, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches the stage to at least the viewport height, so the card's
        // Gravity.CENTER also centers it vertically when the content is shorter than the screen.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // O ScrollView não participa do foco.
        scroll.setFocusable(false);

        FrameLayout stage = new FrameLayout(activity);
        stage.setPadding(UiUtils.dpToPx(activity, 16), UiUtils.dpToPx(activity, 10), UiUtils.dpToPx(activity, 16), UiUtils.dpToPx(activity, 16));

        formPanel = new LinearLayout(activity);
        formPanel.setOrientation(LinearLayout.VERTICAL);
        formPanel.setBackground(UiUtils.createStateBackground(activity, 0xDF18243A, 0xEB0D1423, 0x8C6E8EC0, 20, false));
        // The card inset is 18dp on narrow screens and 22dp otherwise.
        int card = UiUtils.dpToPx(activity, UiUtils.isNarrowScreen(activity) ? 18 : 22);
        formPanel.setPadding(card, card, card, card);

        TextView authTitle = UiUtils.createTextView(activity, "Entre na sua conta", 21, 0xFFF8FAFC, true);
        // Decorativa — não deve roubar foco antes do primeiro EditText.
        authTitle.setFocusable(false);
        authTitle.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams atlp = new LinearLayout.LayoutParams(-1, -2);
        atlp.bottomMargin = UiUtils.dpToPx(activity, 8);
        formPanel.addView(authTitle, atlp);

        // ===== Tabs (Usuário e Senha | Código do provedor) =====
        modeRow = new LinearLayout(activity);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        // O grupo só recebe foco depois dos filhos.
        modeRow.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        modeRow.setOnFocusChangeListener(new FocusChangeListener(1));
        // Created as selected to match the default loginMode "panel"; updateFieldVisibility
        // replaces every tab background from loginMode anyway.
        panelTab = createTab(activity, "Usuário e Senha", "panel", true);
        panelTab.setId(View.generateViewId());
        codeTab = createTab(activity, "Código do provedor", "code", false);
        codeTab.setId(View.generateViewId());
        LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(0, -2, 1f);
        tabLp.rightMargin = UiUtils.dpToPx(activity, 5);
        modeRow.addView(panelTab, tabLp);
        LinearLayout.LayoutParams ctab = new LinearLayout.LayoutParams(0, -2, 1f);
        ctab.rightMargin = UiUtils.dpToPx(activity, 5);
        modeRow.addView(codeTab, ctab);

        // Botão "Outros" — faixa com Lista M3U / Xtream Account.
        othersButton = UiUtils.createLabeledButton(activity, 0, "Outros ▾", false);
        othersButton.setId(View.generateViewId());
        othersButton.setPadding(UiUtils.dpToPx(activity, 10), UiUtils.dpToPx(activity, 6),
                UiUtils.dpToPx(activity, 10), UiUtils.dpToPx(activity, 6));
        othersButton.setMinimumHeight(UiUtils.dpToPx(activity, 32));
        othersButton.setOnClickListener(new ToolbarClickListener(this, 3));
        modeRow.addView(othersButton, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams tabsLp = new LinearLayout.LayoutParams(-1, -2);
        tabsLp.bottomMargin = UiUtils.dpToPx(activity, 8);
        formPanel.addView(modeRow, tabsLp);

        // ===== Faixa de avançadas (Lista M3U / Xtream Account) =====
        // Escondida por padrão; aparece nos modos m3u e xc.
        m3uXcRow = new LinearLayout(activity);
        m3uXcRow.setOrientation(LinearLayout.HORIZONTAL);
        m3uXcRow.setVisibility(View.GONE);
        m3uTab = createTab(activity, "Lista M3U", "m3u", false);
        m3uTab.setId(View.generateViewId());
        xcTab = createTab(activity, "Xtream Account", "xc", false);
        xcTab.setId(View.generateViewId());
        LinearLayout.LayoutParams m3uLp = new LinearLayout.LayoutParams(0, -2, 1f);
        m3uLp.rightMargin = UiUtils.dpToPx(activity, 6);
        m3uXcRow.addView(m3uTab, m3uLp);
        LinearLayout.LayoutParams xcLp = new LinearLayout.LayoutParams(0, -2, 1f);
        m3uXcRow.addView(xcTab, xcLp);
        LinearLayout.LayoutParams m3uXcLp = new LinearLayout.LayoutParams(-1, -2);
        m3uXcLp.bottomMargin = UiUtils.dpToPx(activity, 8);
        formPanel.addView(m3uXcRow, m3uXcLp);

        // Horizontal inner padding shared by all text fields, including the password field inside
        // passwordRow.
        int inPad = UiUtils.dpToPx(activity, 12);

        // ===== Código do servidor (modo "code") =====
        codeServerLabel = UiUtils.createTextView(activity, "Código do servidor", 13, 0xFFCBD5E1, false);
        // Labels decorativas — não devem roubar foco do EditText.
        codeServerLabel.setFocusable(false);
        codeServerLabel.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams cslLp = new LinearLayout.LayoutParams(-1, -2);
        cslLp.bottomMargin = UiUtils.dpToPx(activity, 4);
        formPanel.addView(codeServerLabel, cslLp);
        // Code entry capitalises characters, turns off suggestions and offers Next on the
        // keyboard.
        codeInput = createInput(activity, "Ex: 1020", inPad,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                EditorInfo.IME_ACTION_NEXT);
        codeInput.setId(View.generateViewId());
        LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(activity, 42));
        codeLp.bottomMargin = UiUtils.dpToPx(activity, 8);
        formPanel.addView(codeInput, codeLp);

        // ===== Link do servidor (modo "xc") =====
        linkLabel = UiUtils.createTextView(activity, "Endereço do servidor (link)", 13, 0xFFCBD5E1, false);
        linkLabel.setFocusable(false);
        linkLabel.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams csLp = new LinearLayout.LayoutParams(-1, -2);
        csLp.bottomMargin = UiUtils.dpToPx(activity, 4);
        formPanel.addView(linkLabel, csLp);
        xcServerInput = createInput(activity, "http://servidor:8080", inPad,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, EditorInfo.IME_ACTION_NEXT);
        xcServerInput.setId(View.generateViewId());
        LinearLayout.LayoutParams xsLp = new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(activity, 42));
        xsLp.bottomMargin = UiUtils.dpToPx(activity, 8);
        formPanel.addView(xcServerInput, xsLp);

        // ===== Nome da lista (modo "m3u") =====
        playlistNameLabel = UiUtils.createTextView(activity, "Nome da lista", 13, 0xFFCBD5E1, false);
        playlistNameLabel.setFocusable(false);
        playlistNameLabel.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams pnLp = new LinearLayout.LayoutParams(-1, -2);
        pnLp.bottomMargin = UiUtils.dpToPx(activity, 4);
        formPanel.addView(playlistNameLabel, pnLp);
        m3uNameInput = createInput(activity, "Minha Lista M3U", inPad, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT);
        m3uNameInput.setId(View.generateViewId());
        LinearLayout.LayoutParams mnLp = new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(activity, 42));
        mnLp.bottomMargin = UiUtils.dpToPx(activity, 8);
        formPanel.addView(m3uNameInput, mnLp);

        // ===== URL M3U (modo "m3u") =====
        m3uUrlLabel = UiUtils.createTextView(activity, "URL da lista M3U", 13, 0xFFCBD5E1, false);
        m3uUrlLabel.setFocusable(false);
        m3uUrlLabel.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams muLp = new LinearLayout.LayoutParams(-1, -2);
        muLp.bottomMargin = UiUtils.dpToPx(activity, 4);
        formPanel.addView(m3uUrlLabel, muLp);
        m3uUrlInput = createInput(activity, "https://.../lista.m3u", inPad,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, EditorInfo.IME_ACTION_DONE);
        m3uUrlInput.setId(View.generateViewId());
        // The last m3u field offers Done and gets an EditorActionListener with tag 0; the password
        // field, which ends the other modes, uses tag 1.
        m3uUrlInput.setOnEditorActionListener(new EditorActionListener(this, 0));
        LinearLayout.LayoutParams muiLp = new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(activity, 42));
        muiLp.bottomMargin = UiUtils.dpToPx(activity, 10);
        formPanel.addView(m3uUrlInput, muiLp);

        // ===== Usuário =====
        userLabel = UiUtils.createTextView(activity, "Usuário", 13, 0xFFCBD5E1, false);
        userLabel.setFocusable(false);
        userLabel.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams ulLp = new LinearLayout.LayoutParams(-1, -2);
        ulLp.bottomMargin = UiUtils.dpToPx(activity, 5);
        formPanel.addView(userLabel, ulLp);
        userInput = createInput(activity, "Seu usuário", inPad,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, EditorInfo.IME_ACTION_NEXT);
        userInput.setId(View.generateViewId());
        LinearLayout.LayoutParams uLp = new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(activity, 44));
        uLp.bottomMargin = UiUtils.dpToPx(activity, 10);
        formPanel.addView(userInput, uLp);

        // ===== Senha + Mostrar senha =====
        passwordLabel = UiUtils.createTextView(activity, "Senha", 13, 0xFFCBD5E1, false);
        passwordLabel.setFocusable(false);
        passwordLabel.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams plLp = new LinearLayout.LayoutParams(-1, -2);
        plLp.bottomMargin = UiUtils.dpToPx(activity, 5);
        formPanel.addView(passwordLabel, plLp);
        passwordRow = new LinearLayout(activity);
        passwordRow.setOrientation(LinearLayout.HORIZONTAL);
        passwordRow.setGravity(Gravity.CENTER_VERTICAL);
        // A linha só agrupa o campo e o botão; não recebe foco.
        passwordRow.setFocusable(false);
        passwordRow.setFocusableInTouchMode(false);
        passwordRow.setBackground(UiUtils.createTextFieldBackground(activity));
        LinearLayout.LayoutParams pwRowLp = new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(activity, 44));
        pwRowLp.bottomMargin = UiUtils.dpToPx(activity, 14);
        // Built by hand instead of through createInput because it sits inside passwordRow, which
        // carries the field background. Its own background is transparent and its vertical padding
        // is zero so it fills the 44dp row height next to the eye button.
        passwordInput = new EditText(activity);
        passwordInput.setId(View.generateViewId());
        passwordInput.setHint("Digite sua senha");
        passwordInput.setHintTextColor(0xFF94A3B8);
        passwordInput.setTextColor(0xFFF8FAFC);
        passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        passwordInput.setSingleLine(true);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordInput.setBackgroundColor(0x00000000);
        passwordInput.setPadding(inPad, 0, inPad, 0);
        passwordInput.setOnEditorActionListener(new EditorActionListener(this, 1));
        passwordRow.addView(passwordInput, new LinearLayout.LayoutParams(0, -1, 1f));
        // The transparent background lets the row's field background show through, so the field
        // and the button look like a single input.
        showPasswordButton = UiUtils.createIconButton(activity, 28, "Mostrar senha", 36);
        showPasswordButton.setId(View.generateViewId());
        showPasswordButton.setBackgroundColor(0x00000000);
        showPasswordButton.setOnClickListener(new ToolbarClickListener(this, 4));
        LinearLayout.LayoutParams eyeLp = new LinearLayout.LayoutParams(
                UiUtils.dpToPx(activity, 40), UiUtils.dpToPx(activity, 40));
        eyeLp.rightMargin = UiUtils.dpToPx(activity, 4);
        passwordRow.addView(showPasswordButton, eyeLp);
        formPanel.addView(passwordRow, pwRowLp);

        // ===== Botão "Entrar" =====
        loginButton = UiUtils.createLabeledButton(activity, 16, "Entrar", true);
        loginButton.setId(View.generateViewId());
        loginButton.setOnClickListener(new ToolbarClickListener(this, 5));
        LinearLayout.LayoutParams loginLp = new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(activity, 44));
        loginLp.bottomMargin = UiUtils.dpToPx(activity, 10);
        formPanel.addView(loginButton, loginLp);

        demoButton = UiUtils.createLabeledButton(activity, 0, "Conhecer a demonstração", false);
        demoButton.setId(View.generateViewId());
        demoButton.setOnClickListener(new ToolbarClickListener(this, 6));
        LinearLayout.LayoutParams demoLp = new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(activity, 40));
        demoLp.bottomMargin = UiUtils.dpToPx(activity, 8);
        formPanel.addView(demoButton, demoLp);

        // Starts with the site-list label; refreshState relabels and restyles it whenever input is
        // locked.
        refreshButton = UiUtils.createLabeledButton(activity, 9, "Atualizar lista do site", false);
        refreshButton.setId(View.generateViewId());
        refreshButton.setOnClickListener(new ToolbarClickListener(this, 0));
        LinearLayout.LayoutParams refreshLp = new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(activity, 40));
        refreshLp.bottomMargin = UiUtils.dpToPx(activity, 8);
        formPanel.addView(refreshButton, refreshLp);

        savedAccessesButton = UiUtils.createLabeledButton(activity, 0, "Meus acessos", false);
        savedAccessesButton.setId(View.generateViewId());
        // Stays hidden until setSavedAccessCount or refreshState sees a positive count with access
        // not expired.
        savedAccessesButton.setVisibility(View.GONE);
        savedAccessesButton.setOnClickListener(new ToolbarClickListener(this, 1));
        LinearLayout.LayoutParams savedLp = new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(activity, 40));
        savedLp.bottomMargin = UiUtils.dpToPx(activity, 8);
        formPanel.addView(savedAccessesButton, savedLp);

        // ===== Mensagem de erro (escondida por padrão) =====
        errorLabel = UiUtils.createTextView(activity, "", 13, 0xFFFF909B, false);
        errorLabel.setFocusable(false);
        errorLabel.setFocusableInTouchMode(false);
        errorLabel.setGravity(Gravity.CENTER);
        errorLabel.setVisibility(View.GONE);
        LinearLayout.LayoutParams emLp = new LinearLayout.LayoutParams(-1, -2);
        emLp.bottomMargin = UiUtils.dpToPx(activity, 8);
        formPanel.addView(errorLabel, emLp);

        // ===== Painel "MAC/Key" + QR do dispositivo =====
        LinearLayout statusRow = new LinearLayout(activity);
        statusRow.setFocusable(false);
        statusRow.setFocusableInTouchMode(false);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.setBackground(UiUtils.createRoundedFill(activity, 0xFF0E1729, 0x445E7CAE));
        int sp = UiUtils.dpToPx(activity, 8);
        statusRow.setPadding(sp, sp, sp, sp);

        int qrSize = UiUtils.dpToPx(activity, 64);
        qrImage = new ImageView(activity);
        qrImage.setClickable(false);
        qrImage.setFocusable(false);
        qrImage.setFocusableInTouchMode(false);
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrImage.setBackgroundColor(0xFFFFFFFF);
        int qp = UiUtils.dpToPx(activity, 3);
        qrImage.setPadding(qp, qp, qp, qp);
        // Hidden until setDeviceQr receives a bitmap; the hint label below is shown in its place.
        qrImage.setVisibility(View.GONE);
        LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(qrSize, qrSize);
        qrLp.rightMargin = UiUtils.dpToPx(activity, 10);
        statusRow.addView(qrImage, qrLp);

        LinearLayout statusTextCol = new LinearLayout(activity);
        statusTextCol.setOrientation(LinearLayout.VERTICAL);
        statusTextCol.setFocusable(false);
        statusTextCol.setFocusableInTouchMode(false);

        // The "--" placeholders match what setDeviceInfo shows for a null or empty MAC or key.
        macLabel = UiUtils.createTextView(activity, "MAC: --  •  Key: --", 11.5f, 0xFFCBD5E1, true);
        macLabel.setFocusable(false);
        macLabel.setFocusableInTouchMode(false);
        statusTextCol.addView(macLabel);
        deviceInfoLabel = UiUtils.createTextView(activity, "", 11, 0xFFFCA5A5, true);
        deviceInfoLabel.setFocusable(false);
        deviceInfoLabel.setFocusableInTouchMode(false);
        deviceInfoLabel.setVisibility(View.GONE);
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(-1, -2);
        infoLp.topMargin = UiUtils.dpToPx(activity, 2);
        statusTextCol.addView(deviceInfoLabel, infoLp);
        TextView envie = UiUtils.createTextView(activity, "Envie sua lista em portal.example/my/login", 11, 0xFF94A3B8, false);
        envie.setFocusable(false);
        envie.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams envieLp = new LinearLayout.LayoutParams(-1, -2);
        envieLp.topMargin = UiUtils.dpToPx(activity, 2);
        statusTextCol.addView(envie, envieLp);
        qrHintLabel = UiUtils.createTextView(activity,
                "Toque em Atualizar lista do site para carregar o QR", 10.5f, 0xFFCBD5E1, false);
        qrHintLabel.setFocusable(false);
        qrHintLabel.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams qrHintLp = new LinearLayout.LayoutParams(-1, -2);
        qrHintLp.topMargin = UiUtils.dpToPx(activity, 2);
        statusTextCol.addView(qrHintLabel, qrHintLp);
        statusRow.addView(statusTextCol, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams statusRowLp = new LinearLayout.LayoutParams(-1, -2);
        statusRowLp.bottomMargin = UiUtils.dpToPx(activity, 8);
        formPanel.addView(statusRow, statusRowLp);

        // ===== Instruções =====
        // Só aparecem fora de telas estreitas.
        if (!UiUtils.isNarrowScreen(activity)) {
            TextView instructions = UiUtils.createTextView(activity,
                    "Entre com as credenciais da sua fonte independente.",
                    11.5f, 0xFF94A3B8, false);
            instructions.setFocusable(false);
            instructions.setFocusableInTouchMode(false);
            instructions.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(-1, -2);
            iLp.bottomMargin = UiUtils.dpToPx(activity, 8);
            formPanel.addView(instructions, iLp);
        }
        // ===== Links legais (Ajuda | Privacidade | Termos de uso) =====
        LinearLayout legal = new LinearLayout(activity);
        legal.setOrientation(LinearLayout.HORIZONTAL);
        legal.setGravity(Gravity.CENTER);
        // Each pair holds the visible label and the type string passed to that link's
        // HelpClickListener.
        String[][] legalItems = {
                {"Ajuda", "ajuda"},
                {"Privacidade", "privacidade"},
                {"Termos de uso", "termos"},
        };
        for (int i = 0; i < legalItems.length; i++) {
            final String type = legalItems[i][1];
            TextView link = UiUtils.createTextView(activity, legalItems[i][0], 12, 0xFFDBE4F3, false);
            // ID estável antes de montar o grafo de foco.
            link.setId(View.generateViewId());
            link.setFocusable(true);
            link.setFocusableInTouchMode(false);
            link.setBackground(UiUtils.createStateBackground(activity, 0xDB243450, 0xE618243C, 0x996484B4, 999, false));
            link.setPadding(UiUtils.dpToPx(activity, 10), UiUtils.dpToPx(activity, 4), UiUtils.dpToPx(activity, 10), UiUtils.dpToPx(activity, 4));
            // Legal links pass their type with tag 0, while the mode tabs from createTab pass
            // their mode id with tag 1.
            link.setOnClickListener(new HelpClickListener(this, type, 0));
            legalLinks.add(link);
            legal.addView(link);
        }
        formPanel.addView(legal);

        // Estado inicial dos campos conforme o modo.
        updateFieldVisibility();

        // The card width is the screen width minus 32dp, clamped to between 260dp and 420dp. At
        // density 1, a 360 px screen gives 328, a 1280 px screen gives 420, and a 250 px screen
        // gives 260, which is wider than the screen; the ScrollView only scrolls vertically.
        int mw = stage.getResources().getDisplayMetrics().widthPixels - UiUtils.dpToPx(activity, 32);
        int pw = Math.min(UiUtils.dpToPx(activity, 420), Math.max(UiUtils.dpToPx(activity, 260), mw));
        // Gravity.CENTER inside the stage centers the fixed-width card horizontally; its height
        // wraps the content.
        stage.addView(formPanel, new FrameLayout.LayoutParams(pw, -2, Gravity.CENTER));
        scroll.addView(stage, new FrameLayout.LayoutParams(-1, -1));
        // A height of 0 with weight 1 gives the scroll area all the vertical space left below the
        // header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Ajusta o padding do cabeçalho conforme os insets da janela.
        final int insetPad = vp;
        // The listener receives the base vertical padding and horizontal padding so it can rebuild
        // the header padding from the real window insets; requestApplyInsets asks for an insets
        // pass right away.
        setOnApplyWindowInsetsListener(new InsetsPaddingListener(insetPad, activity, header, headerPadding));
        requestApplyInsets();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posting defers the runnable until the current attach pass has finished, so it runs on
        // the UI thread with this panel already in a window.
        post(new DelegatingRunnable(11, this));
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Applies the same width clamp as the constructor to the panel's new width, so the card
        // follows rotations and window resizes.
        if (formPanel != null && w > 0) {
            int mw = w - UiUtils.dpToPx(getContext(), 32);
            int cw = 420;
            int smin = 260;
            int pw = Math.min(UiUtils.dpToPx(getContext(), cw), Math.max(UiUtils.dpToPx(getContext(), smin), mw));
            android.view.ViewGroup.LayoutParams old = formPanel.getLayoutParams();
            // setLayoutParams requests a new layout, so it is only called when the clamped width
            // actually differs; otherwise every size change would trigger another layout pass.
            if (old != null && old.width != pw) {
                old.width = pw;
                formPanel.setLayoutParams(old);
            }
        }
    }

    /** Define o modo de login (panel | code | m3u | xc). Expande a faixa M3U/XC. */
    public void setLoginMode(String mode) {
        // A null or empty mode falls back to "panel". Any other unrecognised string is stored as
        // is: no tab is highlighted, the user and password fields show, and submitLogin treats it
        // like panel mode.
        loginMode = (mode == null || mode.isEmpty()) ? "panel" : mode;
        advancedMode = "m3u".equals(loginMode) || "xc".equals(loginMode);
        m3uXcRow.setVisibility(advancedMode ? View.VISIBLE : View.GONE);
        UiUtils.setIconAndText(othersButton, 0, advancedMode ? "Outros ▴" : "Outros ▾");
        updateFieldVisibility();
    }

    /** Mostra/esconde o botão "Meus acessos" conforme a quantidade salva. */
    public void setSavedAccessCount(int count) {
        // Negative counts clamp to zero. A count of 3 shows "Meus acessos (3)", while -2 becomes 0
        // and hides the button.
        savedAccessCount = Math.max(0, count);
        if (savedAccessesButton != null) {
            // An expired access hides the button whatever the count is.
            savedAccessesButton.setVisibility(!expired && savedAccessCount > 0 ? View.VISIBLE : View.GONE);
            UiUtils.setIconAndText(savedAccessesButton, 0, "Meus acessos (" + savedAccessCount + ")");
            // Rewired because the button's visibility decides the down target of the refresh
            // button and the up target of the legal links.
            updateFocusLinks();
        }
    }

    /**
     * Derives one flag per mode and shows only the labels and fields of that mode. It then
     * repaints the tab highlights and ends with refreshState, so the enabled flags and focus links
     * are computed against the final visibility.
     */
    public final void updateFieldVisibility() {
        boolean code = "code".equals(loginMode);
        boolean m3u = "m3u".equals(loginMode);
        boolean xc = "xc".equals(loginMode);

        // Código do servidor: só aparece em modo code.
        codeServerLabel.setVisibility(code ? View.VISIBLE : View.GONE);
        codeInput.setVisibility(code ? View.VISIBLE : View.GONE);

        // Link do servidor: só aparece em modo xc.
        linkLabel.setVisibility(xc ? View.VISIBLE : View.GONE);
        xcServerInput.setVisibility(xc ? View.VISIBLE : View.GONE);

        // Nome da lista + URL M3U: só aparecem em modo m3u.
        playlistNameLabel.setVisibility(m3u ? View.VISIBLE : View.GONE);
        m3uNameInput.setVisibility(m3u ? View.VISIBLE : View.GONE);
        m3uUrlLabel.setVisibility(m3u ? View.VISIBLE : View.GONE);
        m3uUrlInput.setVisibility(m3u ? View.VISIBLE : View.GONE);

        // Usuário/senha: visíveis em panel/code/xc; em m3u ficam ocultos.
        userLabel.setVisibility(!m3u ? View.VISIBLE : View.GONE);
        userInput.setVisibility(!m3u ? View.VISIBLE : View.GONE);
        passwordLabel.setVisibility(!m3u ? View.VISIBLE : View.GONE);
        passwordRow.setVisibility(!m3u ? View.VISIBLE : View.GONE);

        // Tabs: destaca a ativa.
        panelTab.setBackground(UiUtils.createButtonBackground(getContext(), "panel".equals(loginMode)));
        codeTab.setBackground(UiUtils.createButtonBackground(getContext(), code));
        othersButton.setBackground(UiUtils.createButtonBackground(getContext(), advancedMode || m3u || xc));
        m3uTab.setBackground(UiUtils.createButtonBackground(getContext(), m3u));
        xcTab.setBackground(UiUtils.createButtonBackground(getContext(), xc));
        // Must come last: refreshState and the focus wiring it triggers read the visibility set
        // above.
        refreshState();
    }

    /** Cria um botão de aba. */
    public final LinearLayout createTab(MainActivity a, String text, String id, boolean selected) {
        // Every tab is a labeled button with compact padding and a 32dp minimum height. Its click
        // listener carries the mode id, so selecting a tab depends on the id string matching one
        // of the mode names checked elsewhere.
        LinearLayout b = UiUtils.createLabeledButton(a, 0, text, selected);
        b.setPadding(UiUtils.dpToPx(a, 8), UiUtils.dpToPx(a, 5), UiUtils.dpToPx(a, 8), UiUtils.dpToPx(a, 5));
        b.setMinimumHeight(UiUtils.dpToPx(a, 32));
        b.setOnClickListener(new HelpClickListener(this, id, 1));
        return b;
    }

    /**
     * Static entry point used by the key and click listeners. It returns silently while busy,
     * while input is locked or without a session; otherwise it hides the keyboard and sends only
     * the fields of the current mode.
     */
    public static void submitLogin(LoginPanel panel) {
        if (panel.busy || panel.isInputLocked() || panel.session == null) return;
        MainActivityEventListener session = panel.session;
        panel.hideKeyboard();
        boolean code = "code".equals(panel.loginMode);
        // The user name is trimmed, but the password is sent as typed, so leading or trailing
        // spaces in a password are kept.
        String user = panel.userInput.getText().toString().trim();
        String password = panel.passwordInput.getText().toString();
        if (code) {
            String codigo = panel.codeInput.getText().toString().trim();
            // The activity method takes its values by position; code mode fills the code slot plus
            // user and password, and leaves the server, URL and name slots empty.
            MainActivity.submitLogin(session.activity, "code", codigo, "", "", user, password, "");
            return;
        }
        if ("m3u".equals(panel.loginMode)) {
            String name = panel.m3uNameInput.getText().toString().trim();
            String url = panel.m3uUrlInput.getText().toString().trim();
            // Usuário/senha não são enviados no modo m3u.
            MainActivity.submitLogin(session.activity, "m3u", "", "", url, "", "", name);
            return;
        }
        if ("xc".equals(panel.loginMode)) {
            String server = panel.xcServerInput.getText().toString().trim();
            // xc mode fills the server slot plus user and password; the code, URL and name slots
            // stay empty.
            MainActivity.submitLogin(session.activity, "xc", "", server, "", user, password, "");
            return;
        }
        // modo panel: fluxo padrão de usuário/senha
        session.activity.loginWithAccount(user, password);
    }

    /**
     * Shared factory for the single-line fields; only the password field is built separately.
     * Input type and IME action come from the caller, and the vertical padding is fixed at 9dp.
     */
    public static EditText createInput(MainActivity activity, String hint, int padding, int inputType, int imeOptions) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setHintTextColor(0xFF94A3B8);
        input.setTextColor(0xFFF8FAFC);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setImeOptions(imeOptions);
        input.setBackground(UiUtils.createTextFieldBackground(activity));
        input.setPadding(padding, UiUtils.dpToPx(activity, 9), padding, UiUtils.dpToPx(activity, 9));
        return input;
    }

    /**
     * Locked when expired, or when access is set and the mode is m3u. For example, accessSet true
     * in panel mode leaves input open, while the same state in m3u mode locks it.
     */
    public final boolean isInputLocked() {
        return expired || (accessSet && "m3u".equals(loginMode));
    }

    /**
     * Picks the initial focus: the refresh button while locked, otherwise the first tab. The tab
     * strip itself is the fallback when the tab refuses focus.
     */
    public final void focusFirstField() {
        // Com o acesso bloqueado, o foco vai primeiro para "Atualizar status".
        if (isInputLocked() && refreshButton.getVisibility() == View.VISIBLE) {
            if (refreshButton.requestFocus()) {
                return;
            }
        }

        if (panelTab != null) {
            // requestFocus returns false when the view cannot take focus at that moment, for
            // example while it is not yet laid out or not focusable.
            if (panelTab.requestFocus()) return;
            // Se a aba não aceitar o foco, o próprio grupo de abas passa a recebê-lo.
            if (modeRow != null) {
                // From here on, modeRow stays focusable. Its next-focus ids send every direction
                // back to a tab, so the D-pad can still reach the tabs from the strip.
                modeRow.setFocusable(true);
                modeRow.setFocusableInTouchMode(true);
                modeRow.setNextFocusDownId(panelTab.getId());
                modeRow.setNextFocusUpId(panelTab.getId());
                modeRow.setNextFocusLeftId(panelTab.getId());
                modeRow.setNextFocusRightId(codeTab != null ? codeTab.getId() : panelTab.getId());
                modeRow.requestFocus();
                return;
            }
        }
        View nextFocus = "code".equals(loginMode) ? codeInput : "xc".equals(loginMode) ? xcServerInput
                : "m3u".equals(loginMode) ? m3uNameInput : userInput;
        if (nextFocus != null && nextFocus.getVisibility() == View.VISIBLE && nextFocus.isEnabled()) {
            nextFocus.requestFocus();
        }
    }

    /**
     * accessSet becomes true if either flag is true. For example, (msg, false, true) sets
     * accessSet and expired, which locks input in every mode; (msg, true, false) locks it only in
     * m3u mode. The state is then reapplied through refreshState.
     */
    public final void setAccessState(String message, boolean accessPresent, boolean expiredState) {
        accessSet = accessPresent || expiredState;
        expired = expiredState;
        statusMessage = message == null ? "" : message.trim();
        refreshState();
    }

    /** QR opcional do dispositivo; null esconde a imagem e mostra a dica. */
    public void setDeviceQr(Bitmap bitmap) {
        // A non-null bitmap shows the QR and hides the hint; null reverses both.
        if (bitmap != null) {
            qrImage.setImageBitmap(bitmap);
            qrImage.setVisibility(View.VISIBLE);
            if (qrHintLabel != null) qrHintLabel.setVisibility(View.GONE);
        } else {
            qrImage.setVisibility(View.GONE);
            if (qrHintLabel != null) qrHintLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates only the enabled and focusable flags and the login label. It leaves visibility and
     * the focus graph to refreshState. For example, setBusy(true) while unlocked disables the
     * login button but keeps it focusable, so the D-pad can still land on it.
     */
    public void setBusy(boolean value) {
        busy = value;
        boolean locked = isInputLocked();
        loginButton.setEnabled(!value && !locked);
        // setEnabled(false) não tira o botão do foco; por isso também setFocusable.
        loginButton.setFocusable(!locked);
        demoButton.setEnabled(!value && !expired);
        demoButton.setFocusable(!expired);
        // While busy, the login button swaps both its icon and its label.
        UiUtils.setIconAndText(loginButton, value ? 9 : 16,
                value ? "Conectando…" : "Entrar");
    }

    public void setDemoAvailable(boolean value) {
        demoAvailable = value;
        // The same visibility rule as refreshState is applied; the focus links are rewired because
        // the demo button's visibility changes the targets of the login and refresh buttons.
        demoButton.setVisibility((!expired && demoAvailable) ? View.VISIBLE : View.GONE);
        updateFocusLinks();
    }

    /**
     * Null, empty or whitespace-only text clears and hides the label and resets errorShown. Any
     * other text is shown as given, without setting errorShown, so refreshState will not clear it
     * on unlock.
     */
    public void setError(String message) {
        if (message == null || message.trim().isEmpty()) {
            errorShown = false;
            errorLabel.setText("");
            errorLabel.setVisibility(View.GONE);
            return;
        }
        errorLabel.setText(message);
        errorLabel.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty MAC or key shows "--". The status line is trimmed, and it is hidden when
     * null or whitespace-only.
     */
    public final void setDeviceInfo(String mac, String key, String status) {
        String m = mac == null || mac.isEmpty() ? "--" : mac;
        String k = key == null || key.isEmpty() ? "--" : key;
        macLabel.setText("MAC: " + m + "  •  Key: " + k);
        if (status != null && !status.trim().isEmpty()) {
            deviceInfoLabel.setText(status.trim());
            deviceInfoLabel.setVisibility(View.VISIBLE);
        } else {
            deviceInfoLabel.setText("");
            deviceInfoLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes all lock-dependent state from isInputLocked, busy and expired, then updates the
     * error text and rewires focus. While locked, the login button leaves the layout and the
     * refresh button becomes the status action.
     */
    public final void refreshState() {
        boolean locked = isInputLocked();
        boolean canSubmit = !locked && !busy;
        loginButton.setEnabled(canSubmit);
        loginButton.setFocusable(!locked);
        // Sem envio possível, o botão sai da tela e do grafo de foco.
        loginButton.setVisibility(locked ? View.GONE : View.VISIBLE);
        demoButton.setEnabled(!expired && !busy);
        demoButton.setFocusable(!expired);
        demoButton.setVisibility((!expired && demoAvailable) ? View.VISIBLE : View.GONE);
        if (savedAccessesButton != null) {
            savedAccessesButton.setVisibility(!expired && savedAccessCount > 0 ? View.VISIBLE : View.GONE);
        }
        // The refresh button is always visible, so it can serve as the fallback focus target
        // whenever the login button is gone.
        refreshButton.setVisibility(View.VISIBLE);
        UiUtils.setIconAndText(refreshButton, 9, locked ? "Atualizar status" : "Atualizar lista do site");
        refreshButton.setBackground(UiUtils.createButtonBackground(getContext(), locked));
        // Unlike the other fields, the code field follows only expired, so in m3u mode with access
        // set it stays enabled; that mode hides it anyway.
        codeInput.setEnabled(!expired);
        xcServerInput.setEnabled(!locked);
        m3uNameInput.setEnabled(!locked);
        m3uUrlInput.setEnabled(!locked);
        userInput.setEnabled(!locked);
        passwordInput.setEnabled(!locked);
        // In code mode the user and password hints say these fields are needed only when the code
        // requires them.
        if ("code".equals(loginMode)) {
            userInput.setHint("Usuário (se exigido pelo código)");
            passwordInput.setHint("Senha (se exigido pelo código)");
        } else {
            userInput.setHint("Digite seu usuário");
            passwordInput.setHint("Digite sua senha");
        }
        // Sets errorShown before calling setError, so the next unlocked refreshState knows it may
        // clear this text.
        if (locked) {
            String message = !statusMessage.isEmpty() ? statusMessage : "Teste vencido. Acesse portal.example/my/login ou entre com Usuário e Senha / Código.";
            errorShown = true;
            setError(message);
            // Foco só é forçado em TV (controle remoto).
            if (UiUtils.isTelevision(getContext())) {
                refreshButton.requestFocus();
            }
        } else if (errorShown) {
            errorShown = false;
            setError("");
        }
        updateFocusLinks();
    }

    /**
     * Writes explicit D-pad targets for every control, based on mode and visibility. Panel mode,
     * unlocked, with demo and no saved accesses: settings, first tab, user, password, login, demo,
     * refresh, first legal link. When expired, the login and demo buttons are gone, the tabs go
     * down straight to refresh, and refresh goes up to the active tab.
     */
    public final void updateFocusLinks() {
        if (loginButton == null || legalLinks.isEmpty()) return;
        boolean code = "code".equals(loginMode);
        boolean m3u = "m3u".equals(loginMode);
        boolean xc = "xc".equals(loginMode);
        boolean locked = isInputLocked();

        // The first field of the form: the code field in code mode, the server field in xc, the
        // list name in m3u, and the user field otherwise.
        View firstField = code ? codeInput : xc ? xcServerInput : m3u ? m3uNameInput : userInput;
        // The first button below the fields: the login button when visible, otherwise the refresh
        // button, which refreshState always keeps visible.
        View belowForm = loginButton.getVisibility() == View.VISIBLE ? loginButton : refreshButton;
        boolean hasDemo = demoButton.getVisibility() == View.VISIBLE;
        int demoFocus = hasDemo ? demoButton.getId() : View.NO_ID;
        boolean hasSaved = savedAccessesButton != null && savedAccessesButton.getVisibility() == View.VISIBLE;
        int firstLegalFocus = ((TextView) legalLinks.get(0)).getId();

        // Down target of the login button: demo when it is visible, otherwise refresh.
        int refreshDownFocus = demoFocus != View.NO_ID ? demoFocus : refreshButton.getId();
        View lastField = m3u ? m3uUrlInput : passwordInput;
        View activeTab = code ? codeTab : xc ? xcTab : m3u ? m3uTab : panelTab;
        // Com o formulário bloqueado, as abas descem direto para o botão abaixo dele.
        int firstFocus = locked ? belowForm.getId() : firstField.getId();
        // Up target of the login and demo buttons: the active tab while locked, because the fields
        // are skipped then; otherwise the last field of the mode.
        int loginUpFocus = locked ? activeTab.getId() : lastField.getId();

        // Navegação linear e determinística.
        configButton.setNextFocusUpId(configButton.getId());
        configButton.setNextFocusLeftId(configButton.getId());
        configButton.setNextFocusRightId(configButton.getId());
        configButton.setNextFocusDownId(panelTab.getId());

        panelTab.setNextFocusUpId(configButton.getId());
        panelTab.setNextFocusLeftId(panelTab.getId());
        panelTab.setNextFocusRightId(codeTab.getId());
        // With the m3u/xc strip open, the left tab goes down into the strip's first tab, and the
        // code and other tabs go down into its second tab.
        panelTab.setNextFocusDownId(advancedMode ? m3uTab.getId() : firstFocus);

        codeTab.setNextFocusUpId(configButton.getId());
        codeTab.setNextFocusLeftId(panelTab.getId());
        codeTab.setNextFocusRightId(othersButton.getId());
        codeTab.setNextFocusDownId(advancedMode ? xcTab.getId() : firstFocus);

        othersButton.setNextFocusUpId(configButton.getId());
        othersButton.setNextFocusLeftId(codeTab.getId());
        othersButton.setNextFocusRightId(othersButton.getId());
        othersButton.setNextFocusDownId(advancedMode ? xcTab.getId() : firstFocus);

        m3uTab.setNextFocusUpId(panelTab.getId());
        m3uTab.setNextFocusLeftId(m3uTab.getId());
        m3uTab.setNextFocusRightId(xcTab.getId());
        m3uTab.setNextFocusDownId(firstFocus);

        xcTab.setNextFocusUpId(othersButton.getId());
        xcTab.setNextFocusLeftId(m3uTab.getId());
        xcTab.setNextFocusRightId(xcTab.getId());
        xcTab.setNextFocusDownId(firstFocus);

        codeInput.setNextFocusUpId(codeTab.getId());
        // The code field goes down to the user field because code mode shows the user and password
        // fields below it.
        codeInput.setNextFocusDownId(userInput.getId());

        xcServerInput.setNextFocusUpId(advancedMode ? xcTab.getId() : othersButton.getId());
        xcServerInput.setNextFocusDownId(userInput.getId());

        m3uNameInput.setNextFocusUpId(advancedMode ? m3uTab.getId() : othersButton.getId());
        m3uNameInput.setNextFocusDownId(m3uUrlInput.getId());
        m3uUrlInput.setNextFocusUpId(m3uNameInput.getId());
        // The URL field is the last m3u field, so it goes down to the first button below the form.
        m3uUrlInput.setNextFocusDownId(belowForm.getId());

        userInput.setNextFocusUpId(code ? codeInput.getId() : xc ? xcServerInput.getId() : panelTab.getId());
        userInput.setNextFocusDownId(passwordInput.getId());

        passwordInput.setNextFocusUpId(userInput.getId());
        passwordInput.setNextFocusLeftId(passwordInput.getId());
        // Right from the password field reaches the show-password button that shares its row.
        passwordInput.setNextFocusRightId(showPasswordButton.getId());
        passwordInput.setNextFocusDownId(belowForm.getId());

        showPasswordButton.setNextFocusUpId(userInput.getId());
        showPasswordButton.setNextFocusLeftId(passwordInput.getId());
        showPasswordButton.setNextFocusRightId(showPasswordButton.getId());
        showPasswordButton.setNextFocusDownId(belowForm.getId());

        loginButton.setNextFocusUpId(loginUpFocus);
        loginButton.setNextFocusLeftId(loginButton.getId());
        loginButton.setNextFocusRightId(loginButton.getId());
        loginButton.setNextFocusDownId(refreshDownFocus);

        // When the login button is hidden, demo goes up past it to the same target the login
        // button would have used.
        demoButton.setNextFocusUpId(loginButton.getVisibility() == View.VISIBLE ? loginButton.getId() : loginUpFocus);
        demoButton.setNextFocusLeftId(demoButton.getId());
        demoButton.setNextFocusRightId(demoButton.getId());
        demoButton.setNextFocusDownId(refreshButton.getId());

        // Up from refresh goes to demo if it is visible, else to the login button if it is
        // visible, else to loginUpFocus (the active tab while locked).
        int refreshUpFocus = demoFocus != View.NO_ID ? demoFocus
                : loginButton.getVisibility() == View.VISIBLE ? loginButton.getId() : loginUpFocus;
        // Down from refresh reaches the saved-accesses button when it is visible, otherwise the
        // first legal link.
        int refreshDown = hasSaved ? savedAccessesButton.getId() : firstLegalFocus;
        refreshButton.setNextFocusUpId(refreshUpFocus);
        refreshButton.setNextFocusLeftId(refreshButton.getId());
        refreshButton.setNextFocusRightId(refreshButton.getId());
        refreshButton.setNextFocusDownId(refreshDown);

        // Ligações de "Meus acessos" valem estando visível ou oculto.
        if (savedAccessesButton != null) {
            savedAccessesButton.setNextFocusUpId(refreshButton.getId());
            savedAccessesButton.setNextFocusLeftId(savedAccessesButton.getId());
            savedAccessesButton.setNextFocusRightId(savedAccessesButton.getId());
            savedAccessesButton.setNextFocusDownId(firstLegalFocus);
        }

        // The legal links go up to whichever of the saved-accesses or refresh buttons sits
        // directly above them.
        int legalUpFocus = hasSaved ? savedAccessesButton.getId() : refreshButton.getId();
        for (int i = 0; i < legalLinks.size(); i++) {
            TextView current = (TextView) legalLinks.get(i);
            current.setNextFocusUpId(legalUpFocus);
            // Down from a legal link stays in place, because they are the last row; left and right
            // move along the list and stop at its ends.
            current.setNextFocusDownId(current.getId());
            current.setNextFocusLeftId(i > 0 ? ((TextView) legalLinks.get(i - 1)).getId() : current.getId());
            current.setNextFocusRightId(i + 1 < legalLinks.size() ? ((TextView) legalLinks.get(i + 1)).getId() : current.getId());
        }
    }

    /**
     * Hides the soft keyboard for this panel's window before a submit. Any exception from the
     * lookup or the call is swallowed, so a failure here never stops the login from going out.
     */
    public final void hideKeyboard() {
        // Fecha o teclado virtual, se aberto.
        try {
            InputMethodManager imm = (InputMethodManager)
                    getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }
}
