/*
 * Display-thread half of BackgroundLoader: passes the batch, the loader's start index and any
 * error message to the canvas's finishAboveTo; batch is null when an error was caught.
 */
package unnamed;

class ResultDispatcher implements Runnable {

    private final Batch batch;
    private final String error;

    private final BackgroundLoader loader;

    ResultDispatcher(BackgroundLoader loader,
                              Batch batch, String error) {
        this.loader = loader;
        this.batch = batch;
        this.error = error;
    }

    public void run() {
        ThreadCanvas.finishAboveTo(BackgroundLoader.getOuter(loader), batch,
                BackgroundLoader.startIndex(loader), error);
    }
}
