/*
 * A text watcher whose behaviour is chosen by mode. Modes 0 and 1 debounce typing for a
 * SearchLayout or a ChannelGuideView: each edit cancels the pending search task and posts a new
 * one 280 ms later. Any other mode forwards every change directly to a SearchView. In each mode
 * the parent is cast to the type that mode expects, so a mismatched mode and parent throws
 * ClassCastException on the first edit.
 */
package app.episodes;

import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SearchViewAccess;

import app.media.DelegatingRunnable;

public final class FilterTextWatcher implements TextWatcher {

    public final int mode;
    public final ViewGroup parent;

    public FilterTextWatcher(ViewGroup parent, int mode) {
        this.mode = mode;
        this.parent = parent;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (this.mode) {
            case 0: {
                SearchLayout layout = (SearchLayout) this.parent;
                // While the layout's dirty flag is set, edits schedule no search and leave any
                // pending task in place.
                if (layout.dirty) {
                    return;
                }
                DelegatingRunnable pending = layout.pendingSearch;
                Handler handler = layout.mainHandler;
                // Cancelling the earlier task means only the last edit in a burst runs. Typing
                // "abc" at 0, 100 and 200 ms runs one search at about 480 ms.
                if (pending != null) {
                    handler.removeCallbacks(pending);
                }
                DelegatingRunnable task = new DelegatingRunnable(8, this);
                // The new task is stored on the layout so the next edit can find and cancel it.
                layout.pendingSearch = task;
                handler.postDelayed(task, 280);
                return;
            }
            case 1: {
                ChannelGuideView guide = (ChannelGuideView) this.parent;
                // While ignoreSearchChange is set, edits schedule nothing and leave any pending
                // task untouched.
                if (guide.ignoreSearchChange) {
                    return;
                }
                DelegatingRunnable pending = guide.pendingSearchTask;
                Handler handler = guide.mainHandler;
                if (pending != null) {
                    handler.removeCallbacks(pending);
                }
                DelegatingRunnable task = new DelegatingRunnable(10, this);
                // The task is kept on the guide so the next edit can remove it before it runs.
                guide.pendingSearchTask = task;
                handler.postDelayed(task, 280);
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing is done here in any mode; all work happens in afterTextChanged or onTextChanged.
        switch (this.mode) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (this.mode) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            default: {
                // For a SearchView the work happens on every change, not after it, and the parent
                // must really be a SearchView or the cast throws.
                // The query and the submit, voice and close buttons live in SearchView's private
                // fields, so SearchView's own text-change method updates them.
                SearchView searchView = (SearchView) this.parent;
                SearchViewAccess.onTextChanged(searchView, s);
                return;
            }
        }
    }

    private final void onChangedSettled(int start, int count, int after, CharSequence text) {}

    private final void onChangedBound(int start, int count, int after, CharSequence text) {}

    private final void onChangedFinal(int start, int count, int after, CharSequence text) {}

    private final void onEditableStub(Editable seq) {}

    private final void onBeforeChangeBound(int start, int count, int after, CharSequence text) {}

    private final void onChangedDelayed(int start, int count, int after, CharSequence text) {}
}
