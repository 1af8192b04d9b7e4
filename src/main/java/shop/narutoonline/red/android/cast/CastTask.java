/*
 * Expires a Chromecast request that got no answer: mode 0 handles a stop, and any other mode
 * handles a load. Each check needs the session unreleased and the saved generation still current,
 * so a request already answered or superseded is left alone.
 */
package shop.narutoonline.red.android.cast;

/** Delayed check that expires a pending Chromecast stop or load request. */
public final class CastTask implements Runnable {
  public final int supplementStart;

  public final CastSession chromecast;

  public final int sessionId;

  public CastTask(CastSession chromecast2, int sessionId2, int supplementStart2) {
    supplementStart = supplementStart2;
    chromecast = chromecast2;
    sessionId = sessionId2;
  }

  @Override
  public void run() {
    switch (supplementStart) {
      // A stop still pending for this generation is cleared and reported as a retainable
      // CAST_STOP_UNCONFIRMED.
      case 0:
        {
          CastSession session = chromecast;
          if (!CastSession.isReleased(session)
              && CastSession.isStopRequested(session)
              && sessionId == CastSession.getStopGeneration(session)) {
            CastSession.setStopRequested(session, false);
            ((CastSessionCallback) CastSession.getEventSink(session))
                .sendState("CAST_STOP_UNCONFIRMED", true);
          }
          return;
        }
      default:
        {
          CastSession session = chromecast;
          // A load times out only if nothing has loaded and a load is still pending.
          if (!CastSession.isReleased(session)
              && sessionId == CastSession.getGeneration(session)
              && !CastSession.isMediaLoaded(session)
              && CastSession.isLoadPending(session)) {
            CastSession.notifyEvent(session, "CAST_LOAD_TIMEOUT", true);
          }
          return;
        }
    }
  }
}
