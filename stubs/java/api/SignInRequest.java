package api;

import com.google.android.gms.common.api.Api;

import java.util.Set;

/**
 * Stand-in for play-services-base's SignInCoordinator (an obfuscated internal), as its posted
 * sign-in result reads it: the connection callback to report to, the client and the scopes.
 */
public final class SignInRequest {
    public ConnectRequest connect;
    public Api.Client client;
    public Set scopes;
}
