/*
 * Success callback for a loaded thread page. Normally it applies the batch to the canvas at once.
 * In offline mode it may first fetch the thread's tail: TailResultCallback applies that tail, and
 * TailErrorCallback falls back to the original batch.
 */
package unnamed;

class PageLoadCallback implements SuccessCallback {

    private final ThreadCanvas canvas;

    PageLoadCallback(ThreadCanvas canvas) {
        this.canvas = canvas;
    }

    public void onSuccess(Object payload) {
        Batch info = (Batch) payload;
        // The tail is fetched only when offline, when last exceeds one page and when the batch
        // holds fewer posts than last. E.g. with last 120, 50 per page and 80 posts, tailStart is
        // 70.
        if (ThreadCanvas.offlineOf(canvas)
                && info.last > ThreadCanvas.postsPerPageOf(canvas)
                && info.totalCount() < info.last) {
            int tailStart = info.last - ThreadCanvas.postsPerPageOf(canvas);
            if (tailStart < 0) tailStart = 0;
            ThreadCanvas.appOf(canvas).runWaitingTaskCallback(
                    "Загрузка конца",
                    new TailFetchTask(this, tailStart),
                    new TailResultCallback(this),
                    new TailErrorCallback(this, info));
            return;
        }
        ThreadCanvas.applyPageTo(canvas, info, ThreadCanvas.offlineOf(canvas));
    }

    static ThreadCanvas getOuter(PageLoadCallback callback) {
        return callback.canvas;
    }
}
