package common;

import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for play-services-base's resolve-account response (an obfuscated internal): its
 * ConnectionResult and the account accessor's binder.
 */
public final class SignInResult {
    public ConnectionResult resolveResult;
    public IBinder binder;
}
