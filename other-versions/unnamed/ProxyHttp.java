package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Выполнение запроса HTTP from MIDP: POST, таймаут, лимиты, статус и прогресс. */
public final class ProxyHttp {
  /**
   * A 400 answer gets one more attempt without Content-Length; every other failure, and a failure
   * of that retry, is thrown as is.
   */
  public static byte[] post(String url, byte[] body, int timeoutMs) throws ProxyException {
    try {
      return postOnce(url, body, timeoutMs, true);
    } catch (ProxyException e) {
      // HTTP 400: повтор без заголовка Content-Length
      if (e.kind == 3 && e.httpStatus == 400) {
        return postOnce(url, body, timeoutMs, false);
      }
      throw e;
    }
  }

  /**
   * Thrown kinds: 1 bad address, 2 no connection or timeout, 3 non-200 status, 4 body over 1048576
   * bytes (1 MiB).
   */
  private static byte[] postOnce(String url, byte[] body, int timeoutMs, boolean sendLength) throws ProxyException {
    HttpConnection con = null;
    InputStream in = null;
    TimeoutWatchdog2 watchdog = null;
    try {
      con = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
      con.setRequestMethod(HttpConnection.POST);
      if (sendLength) con.setRequestProperty("Content-Length", String.valueOf(body.length));
      // Started after open so the timeout covers writing the body and reading the response.
      watchdog = new TimeoutWatchdog2(con, timeoutMs);
      watchdog.start();
      OutputStream out = con.openOutputStream();
      out.write(body);
      out.flush();
      out.close();

      int code = con.getResponseCode();
      if (code != HttpConnection.HTTP_OK) {
        closeConnection(con);
        // A status read after the watchdog closed the connection is reported as a timeout instead.
        if (watchdog.isTimedOut()) {
          throw new ProxyException("Таймаут прокси.", 2, true);
        }
        throw new ProxyException("Прокси ответил HTTP " + code + ".", 3, code, code >= 500);
      }
      long length = con.getLength();
      if (length > 1048576L) {
        throw new ProxyException("Ответ прокси слишком большой.", 4, false);
      }

      in = con.openInputStream();
      // Only the call that begins the status display ends it, so an outer transfer keeps its own
      // progress.
      boolean manageStatus = !TransferStatus.active;
      if (manageStatus) {
        TransferStatus.begin("Получено", length > 0L ? (int) length : 0);
      }
      try {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream((int) (length > 0 ? length : 512));
        byte[] temp = new byte[2048];
        int total = 0;
        for (;;) {
          int read = in.read(temp);
          if (read < 0) break;
          total += read;
          // Checked while reading too, since getLength returns -1 when no length header is sent.
          if (total > 1048576) {
            throw new ProxyException("Ответ прокси слишком большой.", 4, false);
          }
          if (manageStatus) TransferStatus.addBytes(read);
          buffer.write(temp, 0, read);
        }
        byte[] out2 = buffer.toByteArray();
        if (watchdog.isTimedOut()) {
          throw new ProxyException("Таймаут прокси.", 2, true);
        }
        return out2;
      } finally {
        if (manageStatus) TransferStatus.finish();
      }
    } catch (ProxyException e) {
      throw e;
    } catch (IOException e) {
      if (watchdog != null && watchdog.isTimedOut()) {
        throw new ProxyException("Таймаут прокси.", 2, true);
      }
      throw new ProxyException("Нет связи с прокси.", 2, true);
    } catch (RuntimeException e) {
      throw new ProxyException("Неверный адрес прокси.", 1, false);
    } finally {
      if (watchdog != null) watchdog.cancel();
      if (in != null) try { in.close(); } catch (IOException ignored) {}
      closeConnection(con);
    }
  }

  private static void closeConnection(HttpConnection con) {
    if (con != null) {
      try { con.close(); } catch (IOException ignored) {}
    }
  }

}
