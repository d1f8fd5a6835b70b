/*
 * Error listener for a ThreadCanvas that shows the described error over the canvas, then refreshes
 * the canvas's thumbnails.
 */
package unnamed;

class ErrorHandler implements ErrorListener {

    private final ThreadCanvas canvas;

    ErrorHandler(ThreadCanvas canvas) {
        this.canvas = canvas;
    }

    public void onError(Exception e) {
        ThreadCanvas.appOf(canvas).showError("Тред",
                ThreadCanvas.appOf(canvas).describeError(e), canvas);
        ThreadCanvas.refreshThumbsOf(canvas);
    }
}
