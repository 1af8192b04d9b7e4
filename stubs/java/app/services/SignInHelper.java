package app.services;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' internal sign-in coordinator whose listener DelegatingRunnable's
 * default kind tells SIGN_IN_REQUIRED.
 */
public final class SignInHelper {
    public Listener listener;

    public interface Listener {
        void onResult(ConnectionResult result);
    }
}
