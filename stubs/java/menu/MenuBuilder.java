package menu;

import widget.PlayerHost;

/**
 * Stand-in for appcompat's MenuBuilder as the copied open-overflow runnable reads it: the holder
 * of its menu view (appcompat keeps that in its presenters, not in a public field).
 */
public final class MenuBuilder {
    public PlayerHost menuView;
}
