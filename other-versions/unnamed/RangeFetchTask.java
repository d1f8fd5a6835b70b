/*
 * Loader that fetches posts in the start and end range of the canvas's thread through the request
 * queue; whoever runs the Loader handles scheduling and any ProxyException.
 */
package unnamed;

class RangeFetchTask implements Loader {

    private final int start;
    private final int end;

    private final ThreadCanvas canvas;

    RangeFetchTask(ThreadCanvas canvas, int start, int end) {
        this.canvas = canvas;
        this.start = start;
        this.end = end;
    }

    public Object load() throws ProxyException {
        return ThreadCanvas.appOf(canvas).getRequestQueue().fetchBatch(
                ThreadCanvas.sourceOf(canvas).endpoint,
                ThreadCanvas.threadIdOf(canvas), start, end);
    }
}
