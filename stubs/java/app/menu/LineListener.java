package app.menu;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Stand-in for androidx.appcompat's CascadingMenuPopup.CascadingMenuInfo (package-private in
 * appcompat): holds the menu shown at one level of a cascading popup.
 */
public final class LineListener {
    public MenuBuilder menu;
}
