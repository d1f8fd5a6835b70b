package ej.protocol;

import ej.model.ImageMeta;

import java.io.IOException;
import java.util.Vector;

public final class RequestBuilder {
  private RequestBuilder() {}

  private static ProtoWriter base(int type, String userAgent, String cookieHeader) throws IOException {
    ProtoWriter writer = new ProtoWriter();
    writer.u8(type).utf(userAgent).utf(cookieHeader);
    return writer;
  }

  public static byte[] ping(String userAgent, String cookieHeader) {
    return build(0, userAgent, cookieHeader, null);
  }

  public static byte[] boards(String userAgent, String cookieHeader) {
    return build(1, userAgent, cookieHeader, null);
  }

  public static byte[] catalog(String userAgent, String cookieHeader, String boardCode, int page) {
    Params params = new Params();
    params.board = boardCode;
    params.page = page;
    return build(2, userAgent, cookieHeader, params);
  }

  public static byte[] thread(String userAgent, String cookieHeader, String boardCode, int threadId, int from, int max) {
    Params params = new Params();
    params.board = boardCode;
    params.thread = threadId;
    params.from = from;
    params.limit = max;
    return build(3, userAgent, cookieHeader, params);
  }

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
    return build(4, userAgent, cookieHeader, params);
  }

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
    return build(5, userAgent, cookieHeader, params);
  }

  public static byte[] uploadBegin(String userAgent, String cookieHeader, String boardCode, int replyThread, int size, String ext) {
    Params params = new Params();
    params.board = boardCode;
    params.thread = replyThread;
    params.size = size;
    params.ext = ext;
    return build(10, userAgent, cookieHeader, params);
  }

  public static byte[] uploadChunk(String userAgent, String cookieHeader, String uploadId, int offset, byte[] bytes) {
    Params params = new Params();
    params.uploadId = uploadId;
    params.offset = offset;
    params.data = bytes;
    return build(11, userAgent, cookieHeader, params);
  }

  public static byte[] uploadEnd(String userAgent, String cookieHeader, String uploadId) {
    Params params = new Params();
    params.uploadId = uploadId;
    return build(12, userAgent, cookieHeader, params);
  }

  public static byte[] mediaPrepare(String userAgent, String cookieHeader, String boardCode, String tim, String ext,
                                    int kind, String preset) {
    Params params = new Params();
    params.board = boardCode;
    params.tim = tim;
    params.ext = ext;
    params.mode = kind;
    params.preset = preset;
    return build(13, userAgent, cookieHeader, params);
  }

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
    return build(14, userAgent, cookieHeader, params);
  }

  public static byte[] threadStream(String userAgent, String cookieHeader, String boardCode, int threadId, int from,
                                    int count, int flags, int thumbs) {
    try {
      ProtoWriter writer = base(17, userAgent == null ? "" : userAgent,
          cookieHeader == null ? "" : cookieHeader);
      writer.utf(boardCode).i32(threadId).i32(from).i32(count);
      writer.u8(flags).u8(thumbs);
      return writer.toByteArray();
    } catch (IOException error) {
      throw new RuntimeException("protocol write: " + error.toString());
    }
  }

  public static byte[] catalogStream(String userAgent, String cookieHeader, String boardCode, int page, int flags, int thumbs) {
    return catalogStream(userAgent, cookieHeader, boardCode, page, flags, thumbs, 0);
  }

  public static byte[] catalogStream(String userAgent, String cookieHeader, String boardCode, int page, int flags, int thumbs, int resumeFrom) {
    try {
      ProtoWriter writer = base(16, userAgent == null ? "" : userAgent,
          cookieHeader == null ? "" : cookieHeader);
      writer.utf(boardCode).i32(page).u8(flags).u8(thumbs);
      if (resumeFrom > 0) writer.i32(resumeFrom);
      return writer.toByteArray();
    } catch (IOException error) {
      throw new RuntimeException("protocol write: " + error.toString());
    }
  }

  public static byte[] thumbs(String userAgent, String cookieHeader, String boardCode, int size, Vector images) {
    try {
      ProtoWriter writer = base(15, userAgent == null ? "" : userAgent,
          cookieHeader == null ? "" : cookieHeader);
      int count = images == null ? 0 : images.size();
      if (count > 12) count = 12;
      writer.utf(boardCode).u8(size).u8(count);
      for (int i = 0; i < count; i++) {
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
    return build(6, userAgent, cookieHeader, params);
  }

  public static byte[] captchaSolve(String userAgent, String cookieHeader, String boardCode, int threadId, String captchaId, String answer) {
    Params params = new Params();
    params.board = boardCode;
    params.thread = threadId;
    params.captchaId = captchaId;
    params.captchaText = answer;
    return build(9, userAgent, cookieHeader, params);
  }

  public static byte[] passLogin(String userAgent, String cookieHeader, String otpCode) {
    Params params = new Params();
    params.code = otpCode;
    return build(7, userAgent, cookieHeader, params);
  }

  public static byte[] pairGet(String userAgent, String cookieHeader, String pairCode) {
    Params params = new Params();
    params.code = pairCode;
    return build(8, userAgent, cookieHeader, params);
  }

  public static byte[] telemetry(String[] keys, byte[][] blobs) {
    try {
      ProtoWriter writer = base(18, "", "");
      writer.u8(keys.length);
      for (int i = 0; i < keys.length; i++) writer.utf(keys[i]).blob(blobs[i]);
      return writer.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException("protocol write: " + e.toString());
    }
  }

  private static byte[] build(int type, String userAgent, String cookieHeader, Params params) {
    try {
      ProtoWriter writer = base(type, userAgent == null ? "" : userAgent, cookieHeader == null ? "" : cookieHeader);
      if (type == 2) {
        writer.utf(params.board).i32(params.page);
      } else if (type == 3) {
        writer.utf(params.board).i32(params.thread).i32(params.from).i32(params.limit);
      } else if (type == 4) {
        writer.utf(params.board).utf(params.tim).utf(params.ext);
        writer.u8(params.mode).u8(params.fmt).i32(params.offset).i32(params.length);
      } else if (type == 5) {
        writer.utf(params.board).i32(params.thread);
        writer.utf(params.name).utf(params.subject).utf(params.body).utf(params.email).utf(params.website);
        writer.utf(params.captchaId).utf(params.captchaText).utf(params.captchaTicket);
        writer.utf(params.attachment);
      } else if (type == 10) {
        writer.utf(params.board).i32(params.thread).i32(params.size).utf(params.ext);
      } else if (type == 11) {
        writer.utf(params.uploadId).i32(params.offset);
        writer.blob(params.data);
      } else if (type == 12) {
        writer.utf(params.uploadId);
      } else if (type == 13) {
        writer.utf(params.board).utf(params.tim).utf(params.ext).u8(params.mode).utf(params.preset);
      } else if (type == 14) {
        writer.utf(params.board).utf(params.tim).utf(params.ext).u8(params.mode).utf(params.preset);
        writer.i32(params.offset).i32(params.length);
      } else if (type == 6) {
        writer.utf(params.board).i32(params.thread);
      } else if (type == 9) {
        writer.utf(params.board).i32(params.thread).utf(params.captchaId).utf(params.captchaText);
      } else if (type == 7 || type == 8) {
        writer.utf(params.code);
      }
      return writer.toByteArray();
    } catch (IOException error) {
      throw new RuntimeException("protocol write: " + error.toString());
    }
  }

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
