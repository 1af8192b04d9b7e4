/*
 * Runnable that disconnects the wrapped HTTP connection when run, so closing can be handed to
 * another thread or executor.
 */
package shop.narutoonline.red.android.cast;

import java.net.HttpURLConnection;

public final class ConnectionCloser implements Runnable {
  public final int mode;
  public final HttpURLConnection connection;

  public ConnectionCloser(HttpURLConnection connection, int mode) {
    this.mode = mode;
    this.connection = connection;
  }

  @Override
  public final void run() {
    connection.disconnect();
  }
}
