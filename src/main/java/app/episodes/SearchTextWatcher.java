/*
 * Keeps a shared query slot in step with a search field. After each edit it stores the text, shows
 * the clear button only when the text is non-empty, and redraws the list.
 */
package app.episodes;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

public final class SearchTextWatcher implements TextWatcher {
    public final String[] query;
    public final LinearLayout clearButton;
    public final ListRefresher refresher;

    public SearchTextWatcher(String[] query, LinearLayout clearButton, ListRefresher refresher) {
        this.query      = query;
        this.clearButton = clearButton;
        this.refresher  = refresher;
    }

    @Override
    public final void afterTextChanged(Editable editable) {

        String normalizedText =
                (editable != null)
                        ? editable.toString()
                        : "";

        // The query is stored before the refresher runs, so the redraw filters by the new text.
        this.query[0] = normalizedText;

        int visibility =
                (normalizedText.isEmpty())
                        ? LinearLayout.GONE
                        : LinearLayout.VISIBLE;

        this.clearButton.setVisibility(visibility);

        this.refresher.run();
    }

    /**
     * The other two callbacks are empty; all the work happens in afterTextChanged.
     */
    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
