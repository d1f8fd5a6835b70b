package unnamed;

/**
 * One decrypted frame from FrameReader.readFrame: first plaintext byte as type, rest as payload.
 */
public final class Message {
    public int type;
    public byte[] payload;
}
