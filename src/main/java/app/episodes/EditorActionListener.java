/*
 * Editor action handler for either a login panel or a SearchView, chosen by mode. The tabsRow
 * field holds whichever view group the mode needs and is cast when used.
 */
package app.episodes;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int mode;
    public final ViewGroup tabsRow;

    @Override
    public final boolean onEditorAction(
            TextView v, int actionId, KeyEvent event) {

        boolean result;

        switch (this.mode) {

            case 0: {

                boolean submit;

                // 6 is EditorInfo.IME_ACTION_DONE and 66 is KeyEvent.KEYCODE_ENTER, so the Done
                // key or a hardware Enter submits the login. The event may be null for
                // soft-keyboard actions.
                if (actionId == 6) {
                    submit = true;
                } else {
                    submit =
                            event != null && event.getKeyCode() == 66;
                }

                if (submit) {
                    LoginPanel.submitLogin((LoginPanel) tabsRow);
                }

                // Returning false for any other action leaves it to the system's default handling.
                result = submit;
                break;
            }

            case 1: {

                boolean submit;

                // This is the same test and submit as mode 0.
                if (actionId == 6) {
                    submit = true;
                } else {
                    submit =
                            event != null && event.getKeyCode() == 66;
                }

                if (submit) {
                    LoginPanel.submitLogin((LoginPanel) tabsRow);
                }

                result = submit;
                break;
            }

            default:

                // SearchView's submit action, through its public setQuery.
                SearchView searchView = (SearchView) tabsRow;
                searchView.setQuery(searchView.getQuery(), true);
                // In search mode every editor action is consumed.
                result = true;
                break;
        }

        return result;
    }

    public EditorActionListener(ViewGroup tabsRow, int mode) {
        this.mode = mode;
        this.tabsRow = tabsRow;
    }
}
