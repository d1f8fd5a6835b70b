package ej.ui;

class ReloadRunnable implements Runnable {
    private final int from;
    private final boolean append;
    private final int limit;
    private final ThreadCanvas canvas;
    ReloadRunnable(ThreadCanvas canvas, int from, boolean append, int limit) {
        this.canvas = canvas;
        this.from = from;
        this.append = append;
        this.limit = limit;
    }
    /**
     * Holds the reload parameters so runStream can run later as a Runnable.
     */
    public void run() {
        canvas.runStream(from, append, limit);
    }
}
