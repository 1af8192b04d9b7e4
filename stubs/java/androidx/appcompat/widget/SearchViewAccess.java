package androidx.appcompat.widget;

/**
 * Stand-in for SearchView's package-private onTextChanged(CharSequence), which appcompat's own
 * query TextWatcher calls and which the app's copy of that watcher (FilterTextWatcher) had inlined:
 * the query, submit, voice and close buttons are updated from fields that are private to SearchView.
 */
public final class SearchViewAccess {
    public static void onTextChanged(SearchView searchView, CharSequence text) {
        searchView.onTextChanged(text);
    }
}
