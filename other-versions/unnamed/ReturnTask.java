/*
 * Leaves without choosing a file: stops the refresh loop, hides and releases media, and shows the
 * return screen if one was given.
 */
package unnamed;

class ReturnTask implements Runnable {
    private final MediaViewer owner;

    ReturnTask(final MediaViewer owner) {
        this.owner = owner;
    }

    public void run() {
        MediaViewer.setRunning(owner, false);
        MediaViewer.hideVideoOf(owner);
        MediaViewer.releaseOf(owner);
        if (MediaViewer.getReturnScreen(owner) != null) {
            MediaViewer.getApp(owner).setScreen(MediaViewer.getReturnScreen(owner));
        }
    }
}
