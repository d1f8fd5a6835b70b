/*
 * Error listener for a page load that clears the canvas's loading flag before showing the
 * described error over the canvas.
 */
package unnamed;

class LoadErrorHandler implements ErrorListener {

    private final ThreadCanvas canvas;

    LoadErrorHandler(ThreadCanvas canvas) {
        this.canvas = canvas;
    }

    public void onError(Exception e) {
        ThreadCanvas.setLoading(canvas, false);
        ThreadCanvas.appOf(canvas).showError("Тред",
                ThreadCanvas.appOf(canvas).describeError(e), canvas);
    }
}
