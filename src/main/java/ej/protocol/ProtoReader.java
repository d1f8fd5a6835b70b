/*
 * Reads big-endian integers, modified-UTF-8 strings and length-prefixed byte arrays from an
 * in-memory byte range through DataInputStream, in whatever order the caller requests.
 */
package ej.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ProtoReader {
    private static final int MAX_BLOB = 8 * 1024 * 1024;
    private final DataInputStream in;

    public ProtoReader(byte[] data) {
        this(data, 0, data == null ? 0 : data.length);
    }

    public ProtoReader(byte[] data, int offset, int length) {
        this.in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    public int u8() throws IOException { return in.readUnsignedByte(); }

    public int u16() throws IOException { return in.readUnsignedShort(); }

    public int i32() throws IOException { return in.readInt(); }

    public long i64() throws IOException { return in.readLong(); }

    public String utf() throws IOException { return in.readUTF(); }

    /**
     * The i32 length is checked before allocating, so a negative length or one above 8 MiB fails
     * at once; readFully throws EOFException when fewer bytes remain.
     */
    public byte[] blob() throws IOException {
        int len = in.readInt();
        if (len < 0 || len > MAX_BLOB) throw new IOException("bad blob length");
        byte[] out = new byte[len];
        in.readFully(out);
        return out;
    }

    public int available() throws IOException { return in.available(); }

    /**
     * For a byte array stream available() is the exact remaining count, so this returns all unread
     * bytes, possibly none.
     */
    public byte[] rest() throws IOException {
        byte[] out = new byte[in.available()];
        in.readFully(out);
        return out;
    }
}
