/*
 * Arms a one-shot deadline on an HTTP connection: once the bounded timeout passes, DeadlineTask
 * sets timedOut and disconnects. Closing cancels the timer, and being Closeable lets it sit in
 * try-with-resources.
 */
package shop.narutoonline.red.android.cast;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.util.Timer;

public final class DeadlineTimer implements Closeable {
  /**
   * Daemon thread, so a pending deadline does not keep the process alive.
   */
  public final Timer timer = new Timer("dalred-dlna-deadline", true);
  public volatile boolean timedOut;

  public DeadlineTimer(HttpURLConnection connection, long timeoutMs) {
    // Math.max turns a bounded timeout of 0 or less into 1 ms.
    timer.schedule(
        new DeadlineTask(this, connection), Math.max(1, DlnaController.boundedTimeout(timeoutMs)));
  }

  @Override
  public final void close() {
    timer.cancel();
  }
}
