/*
 * Fetches a range of posts for a ThreadCanvas off the display thread and hands the result back to
 * it. run asks the app's request queue for posts start to end of the canvas's thread. Whatever
 * happens, it then queues a ResultDispatcher with callSerially, so the canvas hears about success
 * and failure alike.
 */
package unnamed;

class BackgroundLoader implements Runnable {

    private final int start;
    private final int end;

    private final ThreadCanvas canvas;

    BackgroundLoader(ThreadCanvas canvas, int start, int end) {
        this.canvas = canvas;
        this.start = start;
        this.end = end;
    }

    public void run() {
        Batch batch = null;
        String error = null;
        try {
            batch = ThreadCanvas.appOf(canvas).getRequestQueue().fetchBatch(
                    ThreadCanvas.sourceOf(canvas).endpoint,
                    ThreadCanvas.threadIdOf(canvas),
                    start,
                    end);
        } catch (Exception e) {
            DiagLog.recordError("end-fail", e);
            error = ThreadCanvas.appOf(canvas).describeError(e);
        } catch (OutOfMemoryError oom) {
            DiagLog.record("end-fail", "OutOfMemoryError earlier");
            error = "Не хватило памяти.";
        }
        // Runs on the display thread; batch is null whenever an error was caught.
        ThreadCanvas.appOf(canvas).getDisplay().callSerially(
                new ResultDispatcher(this, batch, error));
    }

    static int startIndex(BackgroundLoader loader) {
        return loader.start;
    }

    static ThreadCanvas getOuter(BackgroundLoader loader) {
        return loader.canvas;
    }
}
