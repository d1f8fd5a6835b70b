/*
 * Loader for PageLoadCallback's offline tail fetch. It requests the canvas's thread from the
 * computed start offset, passing the posts-per-page value as fetchBatch's last argument. The
 * callback's canvas supplies endpoint, thread id and queue.
 */
package unnamed;

class TailFetchTask implements Loader {

    private final int start;

    private final PageLoadCallback callback;

    TailFetchTask(PageLoadCallback callback, int start) {
        this.callback = callback;
        this.start = start;
    }

    public Object load() throws ProxyException {
        return ThreadCanvas.appOf(PageLoadCallback.getOuter(callback)).getRequestQueue().fetchBatch(
                ThreadCanvas.sourceOf(PageLoadCallback.getOuter(callback)).endpoint,
                ThreadCanvas.threadIdOf(PageLoadCallback.getOuter(callback)),
                start,
                ThreadCanvas.postsPerPageOf(PageLoadCallback.getOuter(callback)));
    }
}
