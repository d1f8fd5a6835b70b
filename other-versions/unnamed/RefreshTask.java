/*
 * Display-thread task, queued by SyncListener.open, that updates the title of the listener's
 * ThreadCanvas.
 */
package unnamed;

class RefreshTask implements Runnable {

    private final SyncListener listener;

    RefreshTask(SyncListener listener) {
        this.listener = listener;
    }

    public void run() {
        ThreadCanvas.updateTitleOf(SyncListener.getOuter(listener));
    }
}
