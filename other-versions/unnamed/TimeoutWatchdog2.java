package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Closes the connection after timeoutMillis unless cancelled first, to break blocked I/O;
 * isTimedOut then tells a timeout apart from other failures.
 */
final class TimeoutWatchdog2 extends Thread {
  private final HttpConnection connection;
  private final int timeoutMillis;
  private volatile boolean cancelled;
  private volatile boolean timedOut;

  TimeoutWatchdog2(HttpConnection connection, int timeoutMillis) {
    this.connection = connection;
    this.timeoutMillis = timeoutMillis;
  }

  public void run() {
    try {
      Thread.sleep(timeoutMillis);
    } catch (InterruptedException e) {
      return;
    }
    if (!cancelled) {
      timedOut = true;
      try { connection.close(); } catch (IOException ignored) {}
    }
  }

  boolean isTimedOut() {
    return timedOut;
  }

  void cancel() {
    cancelled = true;
    interrupt();
  }
}
