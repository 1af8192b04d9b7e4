package status;

/**
 * Stand-in for the play-services-cast internal listener that the cast client's device and
 * application status handlers notify (a variant of Cast.Listener).
 */
public interface StatusCallback {
    void onModeChanged();

    void onVolumeChanged();

    void onInputChanged(int activeInput);

    void onStandbyChanged(int standby);

    void onAppChanged();
}
