/*
 * Runs MediaCache.prune with the app's settings on its own thread; PlayerCanvas starts one after
 * each download into the cache.
 */
package unnamed;

class CacheFillTask implements Runnable {
    private final PlayerCanvas canvas;

    CacheFillTask(PlayerCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        MediaCache.prune(PlayerCanvas.getApp(this.canvas).getSettings());
    }
}
