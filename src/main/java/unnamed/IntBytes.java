/*
 * Writes an int as four big-endian bytes into b[off] through b[off+3].
 */
package unnamed;

public abstract class IntBytes {
	public static void writeInt(int value, byte[] b, int off) {
		b[off++] = (byte) (value >>> 24);
		b[off++] = (byte) (value >>> 16);
		b[off++] = (byte) (value >>> 8);
		b[off] = (byte) value;

	}
}
