package shop.narutoonline.red.android.dns;

/** Handle to a TurboDnsDialog that is registered with TurboDnsVpnService. */
public final class ControllerRef {
    /**
     * One per TurboDnsDialog, created with it and added to TurboDnsVpnService.listeners.
     */
    public final TurboDnsDialog owner;

    public ControllerRef(TurboDnsDialog owner) {
        this.owner = owner;
    }
}
