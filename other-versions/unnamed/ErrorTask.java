/*
 * Display-thread task that ends every loading state on a ThreadCanvas and then reports an
 * exception.
 */
package unnamed;

class ErrorTask implements Runnable {

    private final Exception error;
    private final ThreadCanvas canvas;

    ErrorTask(ThreadCanvas canvas, Exception error) {
        this.canvas = canvas;
        this.error = error;
    }

    public void run() {
        ThreadCanvas.setLoading(canvas, false);
        ThreadCanvas.setMoreLoading(canvas, false);
        ThreadCanvas.setReloadPending(canvas, false);
        // A visible canvas gets an error alert over it; a hidden one only has the message stored
        // as its notice, so the user's current screen is not replaced.
        if (ThreadCanvas.appOf(canvas).getScreen() == canvas) {
            ThreadCanvas.appOf(canvas).showError("Тред",
                    ThreadCanvas.appOf(canvas).describeError(error), canvas);
        } else {
            ThreadCanvas.setNotice(canvas,
                    ThreadCanvas.appOf(canvas).describeError(error));
        }
    }
}
