/*
 * Plain record for one cached image file, as ImageCache2 keeps it in its index.
 */
package unnamed;

final class CacheEntry2 {
    String key;
    String fileName;
    int size;
    long lastAccess;
    String category;
}
