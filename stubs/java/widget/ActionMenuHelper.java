package widget;

import android.view.View;

import menu.MenuBuilder;

/**
 * Stand-in for appcompat's ActionMenuPresenter (package-private): its menu, the overflow anchor,
 * the overflow popup once shown and the posted open-overflow runnable.
 */
public final class ActionMenuHelper {
    public MenuBuilder menu;
    public View anchorView;
    public SubMenuPopup popup;
    public Runnable pendingCallback;
}
