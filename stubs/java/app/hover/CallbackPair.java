package app.hover;

/**
 * Stand-in for the submenu-hover callback of androidx.appcompat's CascadingMenuPopup (a
 * synthetic lambda class): popup is the CascadingMenuPopup it belongs to.
 */
public final class CallbackPair {
    public Object popup;
}
