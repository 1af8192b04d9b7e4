package castclient;

/**
 * Stand-in for the play-services-cast internal application status message: the running app id.
 */
public final class AppStatus {
    public String appId;
}
