/*
 * Runs one of several click actions, chosen by the kind given at construction, on a target object
 * that is cast to the type that kind expects. Kind 0 runs a subtitle search task, kind 1 asks for
 * an update check through the overlay menus' host activity and repository client, and kind 2
 * collapses a toolbar's expanded action view.
 */
package app.episodes;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.iptv.ContentRepository;
import app.filter.PlayerOverlayMenus;
import shop.narutoonline.red.android.AppUtils;
import shop.narutoonline.red.android.MainActivity;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener2(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Always sets kind 3, so clicks take the default branch; the getContext call's result is
     * discarded.
     */
    public ActionClickListener2(h.m0_2 wrapper) {
        this.kind = 3;
        this.target = wrapper;
        wrapper.a.getContext();
    }

    @Override
    public final void onClick(View view) {
        // The target's real type must match the kind: 0 needs a SubtitleSearchTask, 1 a
        // PlayerOverlayMenus, 2 a Toolbar, and any other kind the wrapper type; otherwise the cast
        // throws ClassCastException on click.
        switch (this.kind) {
            case 0:
                ((SubtitleSearchTask) this.target).run();
                return;
            case 1:
                PlayerOverlayMenus h1 = (PlayerOverlayMenus) this.target;
                // The casts need host to be a MainActivity and source a ContentRepository; the
                // true flag is passed straight through to requestUpdateCheck.
                AppUtils.requestUpdateCheck((MainActivity) h1.host, ((ContentRepository) h1.source).client, true);
                return;
            case 2:
                Toolbar toolbar = (Toolbar) this.target;
                // Nothing is collapsed unless a presenter exists and it holds an item.
                // Both are Toolbar's private members, reached through its public methods.
                if (toolbar.hasExpandedActionView()) {
                    toolbar.collapseActionView();
                }
                return;
            default:
                h.m0_2 toolbarWrapper = (h.m0_2) this.target;
                if (toolbarWrapper.k != null) {
                    toolbarWrapper.getClass();
                }
                return;
        }
    }
}
