package app.menu;

/**
 * Stand-in for androidx.appcompat's CascadingMenuPopup (package-private in appcompat):
 * closingImmediately is its mShouldCloseImmediately flag.
 */
public final class MenuPopup {
    public boolean closingImmediately;
}
