/*
 * Display-thread task that sets the canvas title to the endpoint between slashes, then "#" and the
 * thread id, then a still-loading note.
 */
package unnamed;

class SetTitleTask implements Runnable {

    private final SyncListener listener;

    SetTitleTask(SyncListener listener) {
        this.listener = listener;
    }

    public void run() {
        SyncListener.getOuter(listener).setTitle("/" + ThreadCanvas.sourceOf(SyncListener.getOuter(listener)).endpoint
                + "/ #" + ThreadCanvas.threadIdOf(SyncListener.getOuter(listener)) + " · догружаю…");
    }
}
