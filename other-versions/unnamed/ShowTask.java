/*
 * Display-thread task, queued by SyncListener.close, that tells the canvas its load has finished.
 */
package unnamed;

class ShowTask implements Runnable {

    private final SyncListener listener;

    ShowTask(SyncListener listener) {
        this.listener = listener;
    }

    public void run() {
        ThreadCanvas.finishLoadOf(SyncListener.getOuter(listener));
    }
}
