/*
 * Holds a message, a state code and a mode code in final fields, so each change of status means
 * publishing a new instance.
 */
package app.vpn;

/**
 * One published Turbo DNS status. Immutable, so a snapshot can be compared by identity to tell
 * whether a newer one was published since. state: 1 OFF, 2 STARTING, 3 ACTIVE, 4 ERROR; mode: 0
 * (none), 1 (V1) or 2 (V2).
 */
public final class VpnState {
    public final String message;
    public final int state;
    public final int mode;

    public VpnState(String message, int state, int mode) {
        this.message = message;
        this.state = state;
        this.mode = mode;
    }
}
