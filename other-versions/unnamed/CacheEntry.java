/*
 * Holds a cached byte array together with a long timestamp.
 */
package unnamed;

final class CacheEntry {
    byte[] bytes;

    long timestamp;
}
