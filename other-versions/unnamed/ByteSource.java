/*
 * Declares a single call that returns a byte array or throws ProxyException.
 */
package unnamed;

public interface ByteSource {
    byte[] read() throws ProxyException;
}
