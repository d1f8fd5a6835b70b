package ej.ui;

class RefreshRunnable implements Runnable {
    private final ThreadCanvas canvas;
    RefreshRunnable(ThreadCanvas canvas) { this.canvas = canvas; }
    /**
     * Wraps drain so it can be queued to run later.
     */
    public void run() { canvas.drain(); }
}
