package unnamed;

/**
 * Public fields only: title, author, dimensions, duration, size, MIME type and bytes.
 */
public final class MediaItem {
    public String title;
    public String author;
    public int width;
    public int height;
    public int duration;
    public int size;
    public String mimeType;
    public byte[] data;
}
