package unnamed;

/**
 * Runs a viewer-leaving action at most once and stops the viewer's refresh
 * loop.
 */
class GuardedRunner implements Runnable {
    private final Runnable action;
    private final MediaViewer owner;

    GuardedRunner(final MediaViewer owner, final Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    /**
     * Only the first call runs its action. Clearing running ends the refresh loop.
     */
    public void run() {
        if (!MediaViewer.isLeaving(owner)) {
            MediaViewer.setLeaving(owner, true);
            MediaViewer.setRunning(owner, false);
            action.run();
        }
    }
}
