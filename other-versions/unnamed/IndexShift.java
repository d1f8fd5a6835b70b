/*
 * Moves the viewer to a neighbouring file with wrap-around, then reloads that file, refreshes the
 * commands and repaints. The viewer hands it to runAfterStop, so any open video is stopped first.
 */
package unnamed;

class IndexShift implements Runnable {
    private final int delta;
    private final MediaViewer owner;

    IndexShift(final MediaViewer owner, final int delta) {
        this.owner = owner;
        this.delta = delta;
    }

    public void run() {
        MediaViewer.setIndex(owner, MediaViewer.getIndex(owner) + delta);
        if (MediaViewer.getIndex(owner) < 0) {
            // For example, a step of -1 from index 0 wraps to the last entry.
            MediaViewer.setIndex(owner, MediaViewer.getPaths(owner).size() - 1);
        }
        if (MediaViewer.getIndex(owner) >= MediaViewer.getPaths(owner).size()) {
            MediaViewer.setIndex(owner, 0);
        }
        MediaViewer.reloadVideo(owner);
        MediaViewer.refreshCommands(owner);
        owner.repaint();
    }
}
