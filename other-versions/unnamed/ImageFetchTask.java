/*
 * Holds everything one image load needs: cache key, URL, folder, name, size class and the
 * requesting viewer. Its load passes the key and URL to ImageCache.fetch, with an ImageByteSource
 * over this task as the byte supplier.
 */
package unnamed;

class ImageFetchTask implements Loader {
    final String cacheKey;
    final String url;
    final String folder;
    final String name;
    final int sizeClass;
    final ListTask viewer;

    ImageFetchTask(ListTask viewer, String cacheKey, String url,
                              String folder, String name, int sizeClass) {
        this.viewer = viewer;
        this.cacheKey = cacheKey;
        this.url = url;
        this.folder = folder;
        this.name = name;
        this.sizeClass = sizeClass;
    }

    public Object load() throws ProxyException {
        return ImageCache.fetch(cacheKey, url, new ImageByteSource(this));
    }
}
