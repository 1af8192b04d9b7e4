package signin;

import com.google.android.gms.common.ConnectionResult;

import common.SignInResult;

/**
 * Stand-in for play-services-base's sign-in response (an obfuscated internal): the sign-in
 * ConnectionResult and, on success, the resolve-account response.
 */
public final class SignInCoordinator {
    public ConnectionResult result;
    public SignInResult signIn;
}
