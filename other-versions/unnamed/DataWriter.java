package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataWriter {
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final DataOutputStream out = new DataOutputStream(bytes);

  public DataWriter writeByte(int v) throws IOException {
    // Only the low 8 bits are sent: 300 goes out as 44.
    out.writeByte(v & 0xFF);
    return this;
  }

  public DataWriter writeInt(int v) throws IOException {
    out.writeInt(v);
    return this;
  }

  /**
   * Null is sent as an empty string; over 65535 encoded bytes writeUTF throws.
   */
  public DataWriter writeUtf(String v) throws IOException {
    out.writeUTF(v == null ? "" : v);
    return this;
  }

  public DataWriter writeBlob(byte[] data) throws IOException {
    if (data == null) data = new byte[0];
    out.writeInt(data.length);
    out.write(data);
    return this;
  }

  public byte[] toBytes() {
    try { out.flush(); } catch (IOException ignored) {}
    return bytes.toByteArray();
  }

}
