/*
 * Plain mutable record with package-visible fields and no behaviour; other classes set and read
 * every value.
 */
package unnamed;

import java.util.Vector;

final class RecordInfo {
    String title;
    String subtitle;
    String label;
    Vector items;
    int flags;
    int retries;
    int startPos;
    int blockSize;
    int chunkSize;
    int rowCount;
    int endPos;
    int pageCount;
    boolean complete;
    FileInfo owner;
}
