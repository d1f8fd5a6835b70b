/*
 * Encodes client requests into byte arrays for the protocol in this package. Every request starts
 * with the same header from base: an op code, then the user agent and the cookie header, with null
 * strings replaced by empty ones. Most public methods fill a fresh Params holder and pass it to
 * build, which picks the fields to write by op code. threadStream, catalogStream, thumbs and
 * telemetry write their bodies directly instead. The field order in each branch is the byte
 * layout, so any change must match the code that reads these bytes. Write failures are rethrown as
 * RuntimeException, so callers handle no checked exception.
 */
package ej.protocol;

import ej.model.ImageMeta;

import java.io.IOException;
import java.util.Vector;

public final class RequestBuilder {
  private RequestBuilder() {}

  /**
   * Writes the common header in a fixed order: op code, user agent, cookie header. Every caller
   * here replaces null strings with empty ones first, and telemetry passes empty strings outright.
   */
  private static ProtoWriter base(int type, String userAgent, String cookieHeader) throws IOException {
    ProtoWriter writer = new ProtoWriter();
    writer.u8(type).utf(userAgent).utf(cookieHeader);
    return writer;
  }

  /**
   * Ping and boards pass a null params. build writes nothing past the header for them because
   * neither op code has a branch there, which is also why the null is never dereferenced.
   */
  public static byte[] ping(String userAgent, String cookieHeader) {
    return build(Protocol.OP_PING, userAgent, cookieHeader, null);
  }

  public static byte[] boards(String userAgent, String cookieHeader) {
    return build(Protocol.OP_BOARDS, userAgent, cookieHeader, null);
  }

  public static byte[] catalog(String userAgent, String cookieHeader, String boardCode, int page) {
    Params params = new Params();
    params.board = boardCode;
    params.page = page;
    return build(Protocol.OP_CATALOG, userAgent, cookieHeader, params);
  }

  /**
   * from and max are stored as params.from and params.limit and written after the thread id, in
   * that order.
   */
  public static byte[] thread(String userAgent, String cookieHeader, String boardCode, int threadId, int from, int max) {
    Params params = new Params();
    params.board = boardCode;
    params.thread = threadId;
    params.from = from;
    params.limit = max;
    return build(Protocol.OP_THREAD, userAgent, cookieHeader, params);
  }

  /**
   * After board, tim and ext, mode and fmt go through u8, and offset and length go through i32.
   * The caller picks the byte range of the image to request with offset and length.
   */
  public static byte[] image(String userAgent, String cookieHeader, String boardCode, String tim, String ext,
                             int mode, int fmt, int offset, int length) {
    Params params = new Params();
    params.board = boardCode;
    params.tim = tim;
    params.ext = ext;
    params.mode = mode;
    params.fmt = fmt;
    params.offset = offset;
    params.length = length;
    return build(Protocol.OP_IMG, userAgent, cookieHeader, params);
  }

  /**
   * replyThread is stored in params.thread. Unlike the two header strings, none of these strings
   * is replaced when null; each goes to writer.utf as given.
   */
  public static byte[] post(String userAgent, String cookieHeader, String boardCode, int replyThread, String name,
                            String subject, String comment, String email, String website, String captchaId,
                            String captchaSolution, String captchaTicket, String attachment) {
    Params params = new Params();
    params.board = boardCode;
    params.thread = replyThread;
    params.name = name;
    params.subject = subject;
    params.body = comment;
    params.email = email;
    params.website = website;
    params.captchaId = captchaId;
    params.captchaText = captchaSolution;
    params.captchaTicket = captchaTicket;
    params.attachment = attachment;
    return build(Protocol.OP_POST, userAgent, cookieHeader, params);
  }

  /**
   * size goes out as an i32 between replyThread and ext.
   */
  public static byte[] uploadBegin(String userAgent, String cookieHeader, String boardCode, int replyThread, int size, String ext) {
    Params params = new Params();
    params.board = boardCode;
    params.thread = replyThread;
    params.size = size;
    params.ext = ext;
    return build(Protocol.OP_UPLOAD_BEGIN, userAgent, cookieHeader, params);
  }

  /**
   * The chunk is written as a blob after the upload id and offset. params holds a reference to the
   * caller's array, so the array must not change before build returns.
   */
  public static byte[] uploadChunk(String userAgent, String cookieHeader, String uploadId, int offset, byte[] bytes) {
    Params params = new Params();
    params.uploadId = uploadId;
    params.offset = offset;
    params.data = bytes;
    return build(Protocol.OP_UPLOAD_CHUNK, userAgent, cookieHeader, params);
  }

  public static byte[] uploadEnd(String userAgent, String cookieHeader, String uploadId) {
    Params params = new Params();
    params.uploadId = uploadId;
    return build(Protocol.OP_UPLOAD_END, userAgent, cookieHeader, params);
  }

  /**
   * kind is carried in params.mode, the same field the image request uses for its mode, and is
   * written with u8 just before preset.
   */
  public static byte[] mediaPrepare(String userAgent, String cookieHeader, String boardCode, String tim, String ext,
                                    int kind, String preset) {
    Params params = new Params();
    params.board = boardCode;
    params.tim = tim;
    params.ext = ext;
    params.mode = kind;
    params.preset = preset;
    return build(Protocol.OP_MEDIA_PREPARE, userAgent, cookieHeader, params);
  }

  /**
   * Writes the same five fields as mediaPrepare, then offset and length, so both requests share
   * the same leading layout.
   */
  public static byte[] mediaGet(String userAgent, String cookieHeader, String boardCode, String tim, String ext,
                                int kind, String preset, int offset, int length) {
    Params params = new Params();
    params.board = boardCode;
    params.tim = tim;
    params.ext = ext;
    params.mode = kind;
    params.preset = preset;
    params.offset = offset;
    params.length = length;
    return build(Protocol.OP_MEDIA_GET, userAgent, cookieHeader, params);
  }

  /**
   * Written directly rather than through build. flags and thumbs are the last two fields, each
   * written with u8.
   */
  public static byte[] threadStream(String userAgent, String cookieHeader, String boardCode, int threadId, int from,
                                    int count, int flags, int thumbs) {
    try {
      ProtoWriter writer = base(Protocol.OP_THREAD_STREAM, userAgent == null ? "" : userAgent,
          cookieHeader == null ? "" : cookieHeader);
      writer.utf(boardCode).i32(threadId).i32(from).i32(count);
      writer.u8(flags).u8(thumbs);
      return writer.toByteArray();
    } catch (IOException error) {
      throw new RuntimeException("protocol write: " + error.toString());
    }
  }

  /**
   * Delegates with resumeFrom 0, which the full overload leaves out of the body.
   */
  public static byte[] catalogStream(String userAgent, String cookieHeader, String boardCode, int page, int flags, int thumbs) {
    return catalogStream(userAgent, cookieHeader, boardCode, page, flags, thumbs, 0);
  }

  public static byte[] catalogStream(String userAgent, String cookieHeader, String boardCode, int page, int flags, int thumbs, int resumeFrom) {
    try {
      ProtoWriter writer = base(Protocol.OP_CATALOG_STREAM, userAgent == null ? "" : userAgent,
          cookieHeader == null ? "" : cookieHeader);
      writer.utf(boardCode).i32(page).u8(flags).u8(thumbs);
      // resumeFrom is appended only when it is positive, so 0 or below gives the same bytes as the
      // six-argument form. For example, resumeFrom 40 adds one trailing i32 holding 40.
      if (resumeFrom > 0) writer.i32(resumeFrom);
      return writer.toByteArray();
    } catch (IOException error) {
      throw new RuntimeException("protocol write: " + error.toString());
    }
  }

  public static byte[] thumbs(String userAgent, String cookieHeader, String boardCode, int size, Vector images) {
    try {
      ProtoWriter writer = base(Protocol.OP_THUMBS, userAgent == null ? "" : userAgent,
          cookieHeader == null ? "" : cookieHeader);
      // A null vector sends a count of zero. At most 12 images are written: with 20 entries, count
      // becomes 12 and entries 12 to 19 are dropped, so the u8 count and the loop always agree.
      int count = images == null ? 0 : images.size();
      if (count > 12) count = 12;
      writer.utf(boardCode).u8(size).u8(count);
      for (int i = 0; i < count; i++) {
        // Elements must be ImageMeta, or the cast throws ClassCastException, which is not caught
        // here. A null ext is sent as an empty string, while tim is passed as it is.
        ImageMeta image = (ImageMeta) images.elementAt(i);
        writer.utf(image.tim).utf(image.ext == null ? "" : image.ext);
      }
      return writer.toByteArray();
    } catch (IOException error) {
      throw new RuntimeException("protocol write: " + error.toString());
    }
  }

  public static byte[] captchaGet(String userAgent, String cookieHeader, String boardCode, int threadId) {
    Params params = new Params();
    params.board = boardCode;
    params.thread = threadId;
    return build(Protocol.OP_CAPTCHA_GET, userAgent, cookieHeader, params);
  }

  public static byte[] captchaSolve(String userAgent, String cookieHeader, String boardCode, int threadId, String captchaId, String answer) {
    Params params = new Params();
    params.board = boardCode;
    params.thread = threadId;
    params.captchaId = captchaId;
    params.captchaText = answer;
    return build(Protocol.OP_CAPTCHA_SOLVE, userAgent, cookieHeader, params);
  }

  public static byte[] passLogin(String userAgent, String cookieHeader, String otpCode) {
    Params params = new Params();
    params.code = otpCode;
    return build(Protocol.OP_PASS_LOGIN, userAgent, cookieHeader, params);
  }

  public static byte[] pairGet(String userAgent, String cookieHeader, String pairCode) {
    Params params = new Params();
    params.code = pairCode;
    return build(Protocol.OP_PAIR_GET, userAgent, cookieHeader, params);
  }

  /**
   * Sends an empty user agent and cookie header. blobs needs at least keys.length entries, and
   * keys.length goes out through u8 ahead of the key and blob pairs.
   */
  public static byte[] telemetry(String[] keys, byte[][] blobs) {
    try {
      ProtoWriter writer = base(Protocol.OP_TELEMETRY, "", "");
      writer.u8(keys.length);
      for (int i = 0; i < keys.length; i++) writer.utf(keys[i]).blob(blobs[i]);
      return writer.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException("protocol write: " + e.toString());
    }
  }

  /**
   * Each branch writes the body for one op code. An op with no branch, such as ping and boards,
   * gets only the header, and fields that a branch does not write are ignored even when set.
   */
  private static byte[] build(int type, String userAgent, String cookieHeader, Params params) {
    try {
      ProtoWriter writer = base(type, userAgent == null ? "" : userAgent, cookieHeader == null ? "" : cookieHeader);
      if (type == Protocol.OP_CATALOG) {
        writer.utf(params.board).i32(params.page);
      } else if (type == Protocol.OP_THREAD) {
        writer.utf(params.board).i32(params.thread).i32(params.from).i32(params.limit);
      } else if (type == Protocol.OP_IMG) {
        writer.utf(params.board).utf(params.tim).utf(params.ext);
        writer.u8(params.mode).u8(params.fmt).i32(params.offset).i32(params.length);
      } else if (type == Protocol.OP_POST) {
        writer.utf(params.board).i32(params.thread);
        writer.utf(params.name).utf(params.subject).utf(params.body).utf(params.email).utf(params.website);
        writer.utf(params.captchaId).utf(params.captchaText).utf(params.captchaTicket);
        writer.utf(params.attachment);
      } else if (type == Protocol.OP_UPLOAD_BEGIN) {
        writer.utf(params.board).i32(params.thread).i32(params.size).utf(params.ext);
      } else if (type == Protocol.OP_UPLOAD_CHUNK) {
        writer.utf(params.uploadId).i32(params.offset);
        writer.blob(params.data);
      } else if (type == Protocol.OP_UPLOAD_END) {
        writer.utf(params.uploadId);
      } else if (type == Protocol.OP_MEDIA_PREPARE) {
        writer.utf(params.board).utf(params.tim).utf(params.ext).u8(params.mode).utf(params.preset);
      } else if (type == Protocol.OP_MEDIA_GET) {
        writer.utf(params.board).utf(params.tim).utf(params.ext).u8(params.mode).utf(params.preset);
        writer.i32(params.offset).i32(params.length);
      } else if (type == Protocol.OP_CAPTCHA_GET) {
        writer.utf(params.board).i32(params.thread);
      } else if (type == Protocol.OP_CAPTCHA_SOLVE) {
        writer.utf(params.board).i32(params.thread).utf(params.captchaId).utf(params.captchaText);
      } else if (type == Protocol.OP_PASS_LOGIN || type == Protocol.OP_PAIR_GET) {
        writer.utf(params.code);
      }
      return writer.toByteArray();
    } catch (IOException error) {
      throw new RuntimeException("protocol write: " + error.toString());
    }
  }

  /**
   * A mutable holder passed only from the factory methods to build, with a new instance for each
   * request. Fields left unset keep the Java defaults, 0 or null. Some fields serve several
   * requests: mode holds both the image mode and the media kind, and thread holds both a thread id
   * and a reply thread.
   */
  static final class Params {
    String board;
    int page;
    int thread;
    int from;
    int limit;
    String tim;
    String ext;
    int mode;
    int fmt;
    int offset;
    int length;
    String name;
    String subject;
    String body;
    String email;
    String website;
    String captchaId;
    String captchaText;
    String captchaTicket;
    String attachment;
    String code;
    int size;
    String uploadId;
    byte[] data;
    String preset;

    private Params() {}
  }
}
