package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** Чтение примитивов из массива байтов через DataInputStream. */
public final class DataReader {
  private final DataInputStream in;

  public DataReader(byte[] data) {
    this(data, 0, data == null ? 0 : data.length);
  }

  public DataReader(byte[] data, int offset, int length) {
    in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
  }

  /**
   * Unsigned: returns 0..255, never negative.
   */
  public int readByte() throws IOException {
    return in.readUnsignedByte();
  }

  public int readUnsignedShort() throws IOException {
    return in.readUnsignedShort();
  }

  public int readInt() throws IOException {
    return in.readInt();
  }

  public long readLong() throws IOException {
    return in.readLong();
  }

  public String readUtf() throws IOException {
    return in.readUTF();
  }

  /**
   * Int32 length, then that many bytes; a negative length or one over 8 MiB (8388608) fails before
   * allocating.
   */
  public byte[] readBlob() throws IOException {
    int size = in.readInt();
    if (size < 0 || size > 8 * 1024 * 1024) throw new IOException("bad blob length");
    byte[] out = new byte[size];
    in.readFully(out);
    return out;
  }

  public int available() throws IOException {
    return in.available();
  }

  /**
   * available() on a byte array stream is the count still unread, so this reads to the end.
   */
  public byte[] readRemaining() throws IOException {
    byte[] out = new byte[in.available()];
    in.readFully(out);
    return out;
  }
}
