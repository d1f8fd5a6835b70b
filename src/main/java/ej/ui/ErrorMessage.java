/*
 * Queued action that shows a fixed message as an error alert titled "Тред" over its thread canvas.
 */
package ej.ui;

class ErrorMessage implements Runnable {
    private final String message;
    private final ThreadCanvas canvas;
    ErrorMessage(ThreadCanvas canvas, String message) {
        this.canvas = canvas;
        this.message = message;
    }
    public void run() { canvas.app.showError("Тред", message, canvas); }
}
