package device;

/**
 * Stand-in for the play-services-cast internal binder listener that posts status updates to the
 * client state it holds.
 */
public final class ProviderInfo {
    public MatchInfo info;
}
