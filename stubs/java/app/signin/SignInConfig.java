package app.signin;

/**
 * Stand-in for Play services' SignInOptions.DEFAULT (play-services-base exposes it only under an
 * obfuscated field name): the default sign-in options a ClientSettings starts with.
 */
public final class SignInConfig {
    public static final SignInConfig DEFAULT = new SignInConfig();
}
