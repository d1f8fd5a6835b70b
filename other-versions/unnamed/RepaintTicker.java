/*
 * Repaints the player canvas every 500 ms while its started flag stays set, so the time and
 * progress bar advance; it stops when Back clears that flag or when interrupted.
 */
package unnamed;

class RepaintTicker implements Runnable {
    private final PlayerCanvas canvas;

    RepaintTicker(PlayerCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        while (PlayerCanvas.isStarted(this.canvas)) {
            this.canvas.repaint();
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
