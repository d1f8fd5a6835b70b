package unnamed;

public final class ProtocolNames {
  /**
   * Unknown codes still get a name, e.g. 12 becomes "STATUS_12".
   */
  public static String statusName(int status) {
    switch (status) {
      case 0: return "OK";
      case 1: return "NEED_CAPTCHA";
      case 2: return "NEED_PASSCODE";
      case 3: return "BANNED";
      case 4: return "UPSTREAM_ERROR";
      case 5: return "BAD_REQUEST";
      case 6: return "NOT_IMPLEMENTED";
      case 7: return "RATE_LIMIT";
      case 8: return "TIME";
      case 9: return "AUTH_REQUIRED";
      default: return "STATUS_" + status;
    }
  }

  /**
   * Numbers match the op bytes written by ProtocolRequests; unknown ones become "OP_<n>".
   */
  public static String opName(int op) {
    switch (op) {
      case 0: return "PING";
      case 1: return "BOARDS";
      case 2: return "CATALOG";
      case 3: return "THREAD";
      case 4: return "IMG";
      case 5: return "POST";
      case 6: return "CAPTCHA_GET";
      case 7: return "PASS_LOGIN";
      case 8: return "PAIR_GET";
      case 9: return "CAPTCHA_SOLVE";
      case 10: return "UPLOAD_BEGIN";
      case 11: return "UPLOAD_CHUNK";
      case 12: return "UPLOAD_END";
      case 13: return "MEDIA_PREPARE";
      case 14: return "MEDIA_GET";
      case 15: return "THUMBS";
      case 16: return "CATALOG_STREAM";
      case 17: return "THREAD_STREAM";
      case 18: return "TELEMETRY";
      default: return "OP_" + op;
    }
  }

}
