package unnamed;

import java.io.IOException;
import java.util.Vector;

/** Сборка запросов. */
public final class ProtocolRequests {
  /**
   * Every request starts with the op byte, endpoint and auth token, in that order.
   */
  private static DataWriter newEnvelope(int op, String endpoint, String authToken) throws IOException {
    DataWriter w = new DataWriter();
    w.writeByte(op).writeUtf(endpoint).writeUtf(authToken);
    return w;
  }

  /**
   * No args: ops 0 and 1 send only the envelope, and buildRequest never touches args for them.
   */
  public static byte[] ping(String endpoint, String authToken) {
    return buildRequest(0, endpoint, authToken, null);
  }

  public static byte[] boards(String endpoint, String authToken) {
    return buildRequest(1, endpoint, authToken, null);
  }

  public static byte[] catalog(String endpoint, String authToken, String board, int page) {
    RequestArgs args = new RequestArgs();
    args.board = board; args.page = page;
    return buildRequest(2, endpoint, authToken, args);
  }

  public static byte[] thread(String endpoint, String authToken, String board, int post, int from, int page) {
    RequestArgs args = new RequestArgs();
    args.board = board; args.number = post; args.from = from; args.count = page;
    return buildRequest(3, endpoint, authToken, args);
  }

  /**
   * Wire slots: limit is sent as the mode byte, maxSide as the quality byte, preview as the offset
   * int and offset as the length int.
   */
  public static byte[] image(String endpoint, String authToken, String board, String key, String path,
                             int limit, int maxSide, int preview, int offset) {
    RequestArgs args = new RequestArgs();
    args.board = board; args.thread = key; args.file = path; args.mode = limit;
    args.quality = maxSide; args.offset = preview; args.length = offset;
    return buildRequest(4, endpoint, authToken, args);
  }

  /**
   * password travels in the link slot, mailru in passcode and video in extra; wire order follows
   * buildRequest op 5.
   */
  public static byte[] postReply(String endpoint, String token, String board, int thread, String name, String email,
                                 String subject, String body, String password, String captcha,
                                 String captchaId, String mailru, String video) {
    RequestArgs args = new RequestArgs();
    args.board = board; args.number = thread; args.name = name; args.email = email; args.subject = subject;
    args.body = body; args.link = password; args.captcha = captcha;
    args.captchaId = captchaId; args.passcode = mailru; args.extra = video;

    return buildRequest(5, endpoint, token, args);
  }

  public static byte[] uploadBegin(String endpoint, String authToken, String board, int number, int bytes, String mime) {
    RequestArgs args = new RequestArgs();
    // mime is carried in the file field and written after the size.
    args.board = board; args.number = number; args.totalSize = bytes; args.file = mime;
    return buildRequest(10, endpoint, authToken, args);
  }

  public static byte[] uploadChunk(String endpoint, String authToken, String uploadId, int offset, byte[] bytes) {
    RequestArgs args = new RequestArgs();
    args.uploadId = uploadId; args.offset = offset; args.chunk = bytes;
    return buildRequest(11, endpoint, authToken, args);
  }

  public static byte[] uploadEnd(String endpoint, String authToken, String uploadId) {
    RequestArgs args = new RequestArgs();
    args.uploadId = uploadId;
    return buildRequest(12, endpoint, authToken, args);
  }

  public static byte[] mediaPrepare(String endpoint, String authToken, String board, String thread,
                                   String file, int size, String format) {
    RequestArgs args = new RequestArgs();
    args.board = board; args.thread = thread; args.file = file; args.mode = size; args.format = format;
    return buildRequest(13, endpoint, authToken, args);
  }

  public static byte[] mediaGet(String endpoint, String authToken, String board, String thread,
                                String file, int size, String format, int offset, int length) {
    RequestArgs args = new RequestArgs();
    args.board = board; args.thread = thread; args.file = file; args.mode = size; args.format = format;
    args.offset = offset; args.length = length;
    return buildRequest(14, endpoint, authToken, args);
  }

  public static byte[] captchaGet(String endpoint, String authToken, String board, int seed) {
    RequestArgs args = new RequestArgs();
    args.board = board; args.number = seed;
    return buildRequest(6, endpoint, authToken, args);
  }

  /**
   * id goes into the captcha slot and answer into captchaId, so id precedes answer on the wire.
   */
  public static byte[] captchaSolve(String endpoint, String authToken, String board, int seed,
                                    String id, String answer) {
    RequestArgs args = new RequestArgs();
    args.board = board; args.number = seed; args.captcha = id; args.captchaId = answer;
    return buildRequest(9, endpoint, authToken, args);
  }

  public static byte[] passLogin(String endpoint, String authToken, String passcode) {
    RequestArgs args = new RequestArgs();
    args.token = passcode;
    return buildRequest(7, endpoint, authToken, args);
  }

  /**
   * Same layout as passLogin: only the token string follows the envelope.
   */
  public static byte[] pairGet(String endpoint, String authToken, String password) {
    RequestArgs args = new RequestArgs();
    args.token = password;
    return buildRequest(8, endpoint, authToken, args);
  }

  public static byte[] thumbs(String endpoint, String authToken, String board, int mode,
                              Vector files) {
    try {
      DataWriter w = newEnvelope(15, endpoint == null ? "" : endpoint,
        authToken == null ? "" : authToken);
      // At most 12 files are sent; further entries are left out, and the count goes out as one
      // byte.
      int pics = files == null ? 0 : files.size();
      if (pics > 12) pics = 12;
      w.writeUtf(board).writeByte(mode).writeByte(pics);
      for (int i = 0; i < pics; i++) {
        FileInfo mediaPost = (FileInfo) files.elementAt(i);
        // A null path becomes an empty string so every entry has two strings.
        w.writeUtf(mediaPost.name).writeUtf(mediaPost.path == null ? "" : mediaPost.path);
      }
      return w.toBytes();
    } catch (IOException e) {
      throw new RuntimeException("protocol write: " + e.toString());
    }
  }

  public static byte[] catalogStream(String endpoint, String authToken, String board, int cap,
                                     int capacity, int viewer, int lastTouch) {
    try {
      DataWriter w = newEnvelope(16, endpoint == null ? "" : endpoint,
        authToken == null ? "" : authToken);
      // capacity and viewer are single bytes, so only their low 8 bits reach the server.
      w.writeUtf(board).writeInt(cap).writeByte(capacity).writeByte(viewer);
      // Appended only when positive; otherwise the request ends after the viewer byte, 4 bytes
      // shorter.
      if (lastTouch > 0) w.writeInt(lastTouch);

      return w.toBytes();
    } catch (IOException e) {
      throw new RuntimeException("protocol write: " + e.toString());
    }
  }

  public static byte[] threadStream(String endpoint, String authToken, String board, int number,
                                    int post, int from, int cap, int capacity) {
    try {
      DataWriter w = newEnvelope(17, endpoint == null ? "" : endpoint,
        authToken == null ? "" : authToken);
      // cap and capacity are single bytes.
      w.writeUtf(board).writeInt(number).writeInt(post).writeInt(from).writeByte(cap).writeByte(capacity);
      return w.toBytes();
    } catch (IOException e) {
      throw new RuntimeException("protocol write: " + e.toString());
    }
  }

  /**
   * Endpoint and token are empty. names.length goes out as one byte, so it must stay at most 255,
   * and blobs needs at least as many entries.
   */
  public static byte[] telemetry(String[] names, byte[][] blobs) {
    try {
      DataWriter w = newEnvelope(18, "", "");
      w.writeByte(names.length);
      for (int i = 0; i < names.length; i++) {
        w.writeUtf(names[i]).writeBlob(blobs[i]);
      }
      return w.toBytes();
    } catch (IOException e) {
      throw new RuntimeException("protocol write: " + e.toString());
    }
  }

  /**
   * A null endpoint or token becomes "". args must be non-null for every op with a branch below;
   * ops without one send only the envelope.
   */
  private static byte[] buildRequest(int op, String endpoint, String authToken, RequestArgs args) {
    try {
      DataWriter w = newEnvelope(op, endpoint == null ? "" : endpoint, authToken == null ? "" : authToken);
      if (op == 2) {
        w.writeUtf(args.board).writeInt(args.page);
      } else if (op == 3) {
        w.writeUtf(args.board).writeInt(args.number).writeInt(args.from).writeInt(args.count);
      } else if (op == 4) {
        w.writeUtf(args.board).writeUtf(args.thread).writeUtf(args.file);
        w.writeByte(args.mode).writeByte(args.quality).writeInt(args.offset).writeInt(args.length);
      } else if (op == 5) {
        w.writeUtf(args.board).writeInt(args.number);
        w.writeUtf(args.name).writeUtf(args.email).writeUtf(args.subject).writeUtf(args.body).writeUtf(args.link);
        w.writeUtf(args.captcha).writeUtf(args.captchaId).writeUtf(args.passcode);
        w.writeUtf(args.extra);
      } else if (op == 10) {
        w.writeUtf(args.board).writeInt(args.number).writeInt(args.totalSize).writeUtf(args.file);
      } else if (op == 11) {
        w.writeUtf(args.uploadId).writeInt(args.offset); w.writeBlob(args.chunk);
      } else if (op == 12) {
        w.writeUtf(args.uploadId);
      } else if (op == 13) {
        w.writeUtf(args.board).writeUtf(args.thread).writeUtf(args.file).writeByte(args.mode).writeUtf(args.format);
      } else if (op == 14) {
        w.writeUtf(args.board).writeUtf(args.thread).writeUtf(args.file).writeByte(args.mode).writeUtf(args.format);
        w.writeInt(args.offset).writeInt(args.length);
      } else if (op == 6) {
        w.writeUtf(args.board).writeInt(args.number);
      } else if (op == 9) {
        w.writeUtf(args.board).writeInt(args.number).writeUtf(args.captcha).writeUtf(args.captchaId);
      } else if (op == 7 || op == 8) {
        w.writeUtf(args.token);
      }
      return w.toBytes();
    } catch (IOException e) {
      // With writes going to a byte array, the IOException to expect is writeUTF rejecting a
      // string over 65535 encoded bytes; it is rethrown unchecked.
      throw new RuntimeException("protocol write: " + e.toString());
    }
  }
}
