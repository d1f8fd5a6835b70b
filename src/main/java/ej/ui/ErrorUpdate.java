package ej.ui;

class ErrorUpdate implements Runnable {
    private final Exception error;
    private final ThreadCanvas canvas;
    ErrorUpdate(ThreadCanvas canvas, Exception error) {
        this.canvas = canvas;
        this.error = error;
    }
    /**
     * Clears all loading flags first. If the canvas is no longer shown, the message is kept in
     * pendingError instead of an alert.
     */
    public void run() {
        canvas.loading = false;
        canvas.silentLoading = false;
        canvas.jumpAfterLoad = false;
        if (canvas.app.current() == canvas) {
            canvas.app.showError("Тред", canvas.app.friendly(error), canvas);
        } else {
            canvas.pendingError = canvas.app.friendly(error);
        }
    }
}
