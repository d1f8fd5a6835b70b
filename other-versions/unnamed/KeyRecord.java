/*
 * Holds one decoded key entry as KeyStorage reads and writes it.
 */
package unnamed;

public final class KeyRecord {
    public byte[] iv;
    public byte[] key;
    public long expires;
    public boolean enabled;
}
