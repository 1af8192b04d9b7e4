package widget;

import android.view.View;

/**
 * Stand-in for appcompat's overflow MenuPopupHelper (its showPopup is private): the anchor and
 * whether it is showing.
 */
public final class SubMenuPopup {
    public View anchorView;
    public boolean showing;

    public boolean isShowing() {
        return showing;
    }

    public void show(int xOffset, int yOffset, boolean useOffsets, boolean showTitle) {
        // Only flips the flag; no popup window appears.
        showing = true;
    }
}
