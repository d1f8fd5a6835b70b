/*
 * One FileBrowser row: URL, display name, size (-1 unknown), kind code 0–3, directory and '..'
 * flags.
 */
package unnamed;

final class FileEntry2 {
    String path;
    String name;
    int size;
    int kind;
    boolean isDirectory;
    boolean isParent;
}
