/*
 * Holds a name, width, height and raw byte array as public fields.
 */
package unnamed;

public final class Chunk {
    public String name;
    public int width;
    public int height;
    public byte[] data;
}
