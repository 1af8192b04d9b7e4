package app.ui;

import android.content.Context;
import android.widget.ListView;

/**
 * Stand-in for appcompat's restricted DropDownListView, whose ResolveHoverRunnable is
 * DelegatingRunnable kind 13: pendingHoverUpdate is mResolveHoverRunnable, and
 * drawableStateChanged is made public as the library's own class does.
 */
public class DropDownList extends ListView {
    public Runnable pendingHoverUpdate;

    public DropDownList(Context context) {
        super(context);
    }

    /**
     * Unlike appcompat's, this ignores pendingHoverUpdate and skips the selector update.
     */
    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}
