package widget;

/**
 * Stand-in for two library internals that hold a view or callback under the copy's one name:
 * androidx.core's CallbackWithHandler (view is its FontRequestCallback) and appcompat's
 * ActionMenuPresenter menu view holder (view is the ActionMenuView). Not app.player.PlayerHost.
 */
public final class PlayerHost {
    public Object view;
}
