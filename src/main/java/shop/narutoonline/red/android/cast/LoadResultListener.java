package shop.narutoonline.red.android.cast;

/**
 * Callback for the result of the media load request sent in CastSession.loadMedia.
 */
public final class LoadResultListener implements t1.o_2 {
  public final CastSession owner;

  public LoadResultListener(CastSession owner) {
    this.owner = owner;
  }

  @Override
  public final void a(t1.n_2 result) {
    // A result arriving after release or a stop request is dropped, so it cannot restart playback
    // reporting.
    if (CastSession.isReleased(owner) || CastSession.isStopRequested(owner)) {
      return;
    }
    // Status codes above zero mean the receiver rejected the load.
    boolean failed = ((n1.l_2) result).a().g > 0;
    if (failed) {
      CastSession.notifyEvent(owner, "CAST_LOAD_REJECTED", true);
    } else {
      CastSession.setPausedReported(owner, true);
      CastSession.refreshPlayback(owner);
    }
  }
}
