/*
 * Supplies the Cast framework's global options: which receiver to launch and how sessions behave
 * on end, resume, reconnection and transfer.
 */
package shop.narutoonline.red.android.cast;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.ArrayList;
import java.util.List;

public final class CafOptionsProvider implements OptionsProvider {
  /**
   * Builds options from empty namespace list, default launch options and the framework's default
   * media options, for the Default Media Receiver.
   */
  @Override
  public CastOptions getCastOptions(Context context) {
    // The list stays empty, so no custom message namespaces are declared.
    ArrayList sessionProviders = new ArrayList<>();
    LaunchOptions launchOptions = new LaunchOptions();
    // Ending a session leaves the receiver app running, saved sessions are not resumed
    // automatically, and reconnection and session transfer are enabled.
    return new CastOptions.Builder()
        .setReceiverApplicationId("CC1AD845")
        .setSupportedNamespaces(sessionProviders)
        .setStopReceiverApplicationWhenEndingSession(false)
        .setLaunchOptions(launchOptions)
        .setResumeSavedSession(false)
        .setEnableReconnectionService(true)
        .setVolumeDeltaBeforeIceCreamSandwich(0.05000000074505806)
        .setRemoteToLocalEnabled(false)
        .setSessionTransferEnabled(true)
        .setMediaTransferRestrictedToSelfProviders(false)
        .build();
  }

  /**
   * Adds no session providers of its own.
   */
  @Override
  public List<SessionProvider> getAdditionalSessionProviders(
      Context context) {
    return null;
  }
}
