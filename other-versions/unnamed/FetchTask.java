/*
 * Loader that fetches the first page of a thread, from post 0 to the canvas's posts-per-page
 * value, through the app's request queue.
 */
package unnamed;

class FetchTask implements Loader {

    private final ThreadCanvas canvas;

    FetchTask(ThreadCanvas canvas) {
        this.canvas = canvas;
    }

    public Object load() throws ProxyException {
        return ThreadCanvas.appOf(canvas).getRequestQueue().fetchBatch(
                ThreadCanvas.sourceOf(canvas).endpoint,
                ThreadCanvas.threadIdOf(canvas),
                0,
                ThreadCanvas.postsPerPageOf(canvas));
    }
}
