package unnamed;

import java.io.IOException;
import java.util.Vector;

/** Чтение структур ответа. */
public final class ProtocolReader {
  /**
   * Field order here and below must match the server's byte order exactly; one missed field shifts
   * every later read.
   */
  public static Stamp readHeader(DataReader in) throws IOException {
    Stamp out = new Stamp();
    out.timestamp = in.readLong();
    out.count = in.readInt();
    out.tag = in.readUtf();
    return out;
  }

  public static Vector readBoards(DataReader in) throws IOException {
    // Count is an unsigned 16-bit value, so at most 65535 entries.
    int count = in.readUnsignedShort();
    Vector boards = new Vector();
    for (int i = 0; i < count; i++) {
      AccessState b = new AccessState();
      b.label = in.readUtf();
      b.description = in.readUtf();
      // readByte is unsigned, so state, index and size are 0..255.
      b.state = in.readByte();
      b.flags = in.readUnsignedShort();
      b.limit = in.readInt();
      b.count = in.readInt();
      b.index = in.readByte();
      b.size = in.readByte();
      boards.addElement(b);
    }
    return boards;
  }

  public static PagedList readThread(DataReader in) throws IOException {
    PagedList out = new PagedList();
    out.page = in.readInt();
    out.pageSize = in.readInt();
    int count = in.readUnsignedShort();
    for (int i = 0; i < count; i++) {
      out.items.addElement(readPost(in));
    }
    return out;
  }

  public static BodyData readPost(DataReader in) throws IOException {
    BodyData p = new BodyData();
    p.id = in.readInt();
    p.parentId = in.readInt();
    p.name = in.readUtf();
    p.email = in.readUtf();
    p.subject = in.readUtf();
    p.createdAt = in.readInt();
    p.updatedAt = in.readInt();
    p.replyCount = in.readInt();
    p.imageCount = in.readInt();
    p.flags = in.readUnsignedShort();
    // Optional file: a leading 0 byte means none.
    p.file = readOptionalFile(in);
    return p;
  }

  public static Batch readCatalog(DataReader in) throws IOException {
    Batch out = new Batch();
    out.first = in.readInt();
    out.last = in.readInt();
    out.offset = in.readInt();
    int count = in.readUnsignedShort();
    for (int i = 0; i < count; i++) {
      out.entries.addElement(readThreadSummary(in));
    }
    return out;
  }

  public static Folder readThreadSummary(DataReader in) throws IOException {
    Folder out = new Folder();
    out.id = in.readInt();
    out.parentId = in.readInt();
    out.title = in.readUtf();
    out.slug = in.readUtf();
    out.description = in.readUtf();
    out.count = in.readUnsignedShort();
    out.label = in.readUtf();
    // One unsigned byte, so up to 255 files; firstFile is set from the first file read.
    int files = in.readByte();
    for (int i = 0; i < files; i++) {
      FileInfo file = readFile(in);
      out.files.addElement(file);
      if (out.firstFile == null) out.firstFile = file;
    }
    return out;
  }

  public static Chunk readCaptcha(DataReader in) throws IOException {
    Chunk c = new Chunk();
    c.name = in.readUtf();
    c.width = in.readInt();
    c.height = in.readInt();
    // Image bytes are a length-prefixed blob, capped at 8 MiB by DataReader.
    c.data = in.readBlob();
    return c;
  }

  public static MediaItem readUpload(DataReader in) throws IOException {
    MediaItem u = new MediaItem();
    u.title = in.readUtf();
    u.author = in.readUtf();
    u.width = in.readInt();
    // height is a single unsigned byte here, unlike width.
    u.height = in.readByte();
    u.duration = in.readUnsignedShort();
    u.size = in.readUnsignedShort();
    u.mimeType = in.readUtf();
    u.data = in.readBlob();
    return u;
  }

  public static Range readAuth(DataReader in) throws IOException {
    Range a = new Range();
    a.title = in.readUtf();
    a.start = in.readInt();
    a.end = in.readInt();
    return a;
  }

  public static boolean readBoolean(DataReader in) throws IOException {
    // Any nonzero byte counts as true.
    return in.readByte() != 0;
  }

  public static String readString(DataReader in) throws IOException {
    return in.readUtf();
  }

  public static String readText(DataReader in) throws IOException {
    return in.readUtf();
  }

  public static int readInt(DataReader in) throws IOException {
    return in.readInt();
  }

  public static NameValue readPassLogin(DataReader in) throws IOException {
    NameValue r = new NameValue();
    r.name = in.readUtf();
    r.value = in.readUtf();
    r.kind = in.readInt();
    return r;
  }

  public static MediaInfo readMedia(DataReader in) throws IOException {
    MediaInfo m = new MediaInfo();
    m.mimeType = in.readUtf();
    m.url = in.readUtf();
    m.size = in.readInt();
    return m;
  }

  public static byte[] readBytes(DataReader in) throws IOException {
    return in.readBlob();
  }

  private static FileInfo readOptionalFile(DataReader in) throws IOException {
    // Flag byte 0 means absent and nothing else is read; any other value is followed by a full
    // file record.
    if (in.readByte() == 0) return null;
    return readFile(in);
  }

  private static FileInfo readFile(DataReader in) throws IOException {
    FileInfo media = new FileInfo();
    media.name = in.readUtf();
    media.path = in.readUtf();
    media.hash = in.readUtf();
    media.kind = in.readByte();
    media.width = in.readUnsignedShort();
    media.height = in.readUnsignedShort();
    media.size = in.readInt();
    media.createdAt = in.readInt();
    media.sequence = in.readInt();
    return media;
  }

}
