/*
 * Runnable that drains the canvas's pending items when it runs.
 */
package unnamed;

class RunTask implements Runnable {

    private final ThreadCanvas canvas;

    RunTask(ThreadCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        ThreadCanvas.drainPendingOf(canvas);
    }
}
