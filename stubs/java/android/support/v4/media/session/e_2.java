package android.support.v4.media.session;

/**
 * Stand-in for support-media-compat's IMediaControllerCallback.Stub merged with the controller's
 * extra callback, under the copied fragment's obfuscated name: only its static field is read.
 */
public class e_2 {
    public static int c;
}
