package shop.narutoonline.red.android.cast;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CafOptionsProvider {
  /**
   * Builds options from empty session-provider and action lists and the shared default media
   * options read from m1.b_2.A.
   */
  public m1.b_2 getCastOptions(Context context) {
    ArrayList sessionProviders = new ArrayList<>();
    l1.i_2 launchOptions = new l1.i_2();
    ArrayList actions = new ArrayList<>();
    n1.a_2 mediaOptions = m1.b_2.A;
    // Checked here so a missing default fails before any options object is built.
    if (mediaOptions == null) {
      throw new NullPointerException("use Optional.orNull() instead of Optional.or(null)");
    }
    return new m1.b_2(
        "CC1AD845",
        sessionProviders,
        false,
        launchOptions,
        false,
        mediaOptions,
        true,
        0.05000000074505806,
        false,
        false,
        false,
        actions,
        true,
        false,
        m1.b_2.y,
        m1.b_2.z,
        false,
        false);
  }

  public List<com.google.android.gms.internal.cast.s_2> getAdditionalSessionProviders(
      Context context) {
    return null;
  }
}
