/*
 * Builds a request body in memory with the encodings ProtoReader reads back; each writer returns
 * this so calls can be chained, and toByteArray returns everything written so far.
 */
package ej.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ProtoWriter {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * Only the low 8 bits are kept, so 300 is written as 44.
     */
    public ProtoWriter u8(int value) throws IOException {
        out.writeByte(value & 0xff);
        return this;
    }

    public ProtoWriter u16(int value) throws IOException {
        out.writeShort(value & 0xffff);
        return this;
    }

    public ProtoWriter i32(int value) throws IOException {
        out.writeInt(value);
        return this;
    }

    public ProtoWriter i64(long value) throws IOException {
        out.writeLong(value);
        return this;
    }

    /**
     * null becomes an empty string; writeUTF throws UTFDataFormatException if the text encodes to
     * more than 65535 bytes.
     */
    public ProtoWriter utf(String value) throws IOException {
        out.writeUTF(value == null ? "" : value);
        return this;
    }

    /**
     * A null array is written as length 0 with no data, which ProtoReader.blob reads back as an
     * empty array.
     */
    public ProtoWriter blob(byte[] value) throws IOException {
        byte[] data = value == null ? new byte[0] : value;
        out.writeInt(data.length);
        out.write(data);
        return this;
    }

    public byte[] toByteArray() {
        // The flush exception is ignored because the target is a ByteArrayOutputStream.
        try { out.flush(); } catch (IOException ignored) {}
        return bytes.toByteArray();
    }
}
