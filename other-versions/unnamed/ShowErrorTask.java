/*
 * Display-thread task that shows an already described error message over the canvas and changes no
 * other state.
 */
package unnamed;

class ShowErrorTask implements Runnable {

    private final String message;
    private final ThreadCanvas canvas;

    ShowErrorTask(ThreadCanvas canvas, String message) {
        this.canvas = canvas;
        this.message = message;
    }

    public void run() {
        ThreadCanvas.appOf(canvas).showError("Тред", message, canvas);
    }
}
