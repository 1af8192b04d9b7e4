/*
 * Timer task that fires when a deadline passes: it flags the owning DeadlineTimer as timed out and
 * then disconnects the connection.
 */
package shop.narutoonline.red.android.cast;

import java.net.HttpURLConnection;
import java.util.TimerTask;

public final class DeadlineTask extends TimerTask {
  public final DeadlineTimer owner;
  public final HttpURLConnection connection;

  public DeadlineTask(DeadlineTimer owner, HttpURLConnection connection) {
    this.owner = owner;
    this.connection = connection;
  }

  @Override
  public final void run() {
    // The volatile flag is set before disconnecting, so code that sees the resulting failure
    // already reads timedOut as true.
    owner.timedOut = true;
    connection.disconnect();
  }
}
