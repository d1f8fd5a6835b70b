/*
 * Display-thread task that clears the canvas's three loading flags, then drains pending items if
 * they are ready.
 */
package unnamed;

class CleanupTask implements Runnable {

    private final ThreadCanvas canvas;

    CleanupTask(ThreadCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        ThreadCanvas.setLoading(canvas, false);
        ThreadCanvas.setMoreLoading(canvas, false);
        ThreadCanvas.setReloadPending(canvas, false);

        // Draining only happens while the canvas is still the current screen.
        if (ThreadCanvas.isPendingReady(canvas)
                && ThreadCanvas.appOf(canvas).getScreen() == canvas) {
            ThreadCanvas.doDrainOf(canvas);
        }
    }
}
