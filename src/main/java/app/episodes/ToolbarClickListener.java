/*
 * Routes clicks on the login panel's buttons to one of seven actions, picked by the mode given at
 * construction: refreshing login info, opening settings tab 5 or 0, expanding the advanced row,
 * toggling password visibility, submitting the typed login, or a login attempt with a fixed
 * account. Every branch reads the owner's fields at click time, so one listener keeps working as
 * the panel's state changes. Actions that reach the activity go through owner.session, and their
 * results return through MainActivityEventListener instances whose mode number picks the handler.
 */
package app.episodes;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.iptv.ContentRepository;
import app.iptv.LoginTask;
import app.iptv.TaskCallable;
import app.ui.UiUtils;

import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * One click listener per button, with mode selecting the action. Modes 0, 1, 2 and the default do
 * nothing when owner.session is null.
 */
public final class ToolbarClickListener implements View.OnClickListener {
    /**
     * Set once. Values 0 to 5 pick their own branch, and any other value falls through to the
     * default login branch.
     */
    public final int mode;
    public final LoginPanel owner;

    /**
     * The panel comes first and the mode second, the reverse of the field order.
     */
    public ToolbarClickListener(LoginPanel loginPanel, int i) {
        this.mode = i;
        this.owner = loginPanel;
    }

    @Override
    public final void onClick(View view) {
        LoginPanel owner = this.owner;
        switch (this.mode) {
            case 0: {
                // This runs before the session check, so the keyboard closes even when session is
                // null and nothing else happens.
                owner.hideKeyboard();
                MainActivityEventListener session = owner.session;
                if (session != null) {
                    MainActivity activity = session.activity;
                    activity.refreshLoginInfo();
                    ContentRepository repository = activity.contentManager;
                    MainActivityEventListener callback = new MainActivityEventListener(activity, 6);
                    // The task runs on the repository client, and its result goes to listener mode
                    // 6.
                    TaskCallable task = new TaskCallable(1, repository);
                    // The branch returns right after submitting and does not wait for the result,
                    // which reaches the callback built above.
                    repository.client.submitTask(task, callback);
                }
                return;
            }
            case 1: {
                owner.hideKeyboard();
                MainActivityEventListener session = owner.session;
                if (session != null) {
                    MainActivity activity = session.activity;
                    // Dialogs 5 and 0 both report back through listener mode 16.
                    activity.menus.showSettingsMenu(5, new MainActivityEventListener(activity, 16));
                }
                return;
            }
            case 2: {
                // Unlike modes 0 and 1, this branch leaves the keyboard as it is.
                MainActivityEventListener session = owner.session;
                if (session != null) {
                    MainActivity activity = session.activity;
                    activity.menus.showSettingsMenu(0, new MainActivityEventListener(activity, 16));
                }
                return;
            }
            case 3: {
                // The row's visibility comes from the old value. VISIBLE is set exactly when
                // advancedMode has just become true.
                boolean wasAdvanced = owner.advancedMode;
                owner.advancedMode = !wasAdvanced;
                owner.m3uXcRow.setVisibility(!wasAdvanced ? View.VISIBLE : View.GONE);
                LinearLayout othersButton = owner.othersButton;
                // The arrow follows the new state: it points up while expanded and down while
                // collapsed.
                UiUtils.setIconAndText(othersButton, 0, owner.advancedMode ? "Outros \u25b4" : "Outros \u25be");
                // The button stays highlighted while expanded, and also whenever loginMode is
                // "m3u" or "xc", even when collapsed.
                othersButton.setBackground(UiUtils.createButtonBackground(owner.getContext(),
                        owner.advancedMode || "m3u".equals(owner.loginMode) || "xc".equals(owner.loginMode)));
                // Runs after the visibility change, so focus links see the new layout.
                owner.updateFocusLinks();
                return;
            }
            case 4: {
                // ready true means the password is shown in plain text, which is why the
                // transformation method is null.
                owner.ready = !owner.ready;
                EditText passwordInput = owner.passwordInput;
                // The cursor is read before the transformation swap and restored afterwards,
                // clamped to the text length. A value of -1 means no selection and is left alone.
                int selectionEnd = passwordInput.getSelectionEnd();
                passwordInput.setTransformationMethod(owner.ready ? null : PasswordTransformationMethod.getInstance());
                if (selectionEnd >= 0) {
                    // Example: a selection end of 12 on a 10-character text is set to min(12, 10)
                    // = 10, the end of the text.
                    passwordInput.setSelection(Math.min(selectionEnd, passwordInput.getText().length()));
                }
                // The button may be null. Then the icon swap is skipped, but the plain-text toggle
                // above has already taken effect.
                LinearLayout showPasswordButton = owner.showPasswordButton;
                // Icon 29 while the password is visible, 28 while it is hidden.
                int iconId = owner.ready ? 29 : 28;
                if (showPasswordButton != null) {
                    // 36 * 0.48 = 17.28 dp, which is above the 15 dp floor, so the icon is 17.28
                    // dp converted to pixels.
                    int size = UiUtils.dpToPx(showPasswordButton.getContext(), Math.max(15.0F, 36 * 0.48F));
                    // Swap the eye icon on every image inside the button
                    for (int index = 0; index < showPasswordButton.getChildCount(); index++) {
                        View child = showPasswordButton.getChildAt(index);
                        if (child instanceof ImageView) {
                            ((ImageView) child).setImageDrawable(new IconDrawable(iconId, size, -460036));
                        }
                    }
                }
                return;
            }
            case 5:
                // This is the same submit path the editor's Done/Enter key uses.
                LoginPanel.submitLogin(owner);
                return;
            default:
                // The keyboard is hidden before the busy and expired checks, so it closes even
                // when the click is then ignored.
                owner.hideKeyboard();
                // Ignored while a login is running or the panel is marked expired.
                if (!owner.busy && !owner.expired) {
                    MainActivityEventListener session = owner.session;
                    if (session != null) {
                        MainActivity activity = session.activity;
                        // Before the first load, activity.login handles the attempt. After it, the
                        // panel is marked busy and a LoginTask is submitted directly, reporting to
                        // listener mode 8.
                        if (!activity.contentManager.initialLoad) {
                            // This path hands the credentials to the activity and returns. The
                            // panel is not marked busy or cleared of errors here.
                            activity.loginWithAccount("teste", "teste");
                        } else {
                            LoginPanel loginView = activity.loginView;
                            // loginView is read from the activity, not from owner, and may be
                            // null. The task is still submitted when it is.
                            if (loginView != null) {
                                // The old error is cleared before the busy state is shown.
                                loginView.setError("");
                                activity.loginView.setBusy(true);
                            }
                            ContentRepository repository = activity.contentManager;
                            MainActivityEventListener callback = new MainActivityEventListener(activity, 8);
                            LoginTask task = new LoginTask(repository, "TEST_ACCOUNT_PLACEHOLDER", "TEST_ACCOUNT_PLACEHOLDER", 0);
                            // This branch does not clear the busy state afterwards. The reply goes
                            // to the mode 8 listener built above.
                            repository.client.submitTask(task, callback);
                        }
                    }
                }
                return;
        }
    }
}
