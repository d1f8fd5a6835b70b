/*
 * Attaches the current file: stops the refresh loop, hides and releases media, and passes path,
 * title, size and any decoded photo to the navigator. It then shows the fallback screen, or the
 * return screen when there is no fallback.
 */
package unnamed;

class ReloadTask implements Runnable {
    private final MediaViewer owner;

    ReloadTask(final MediaViewer owner) {
        this.owner = owner;
    }

    public void run() {
        MediaViewer.setRunning(owner, false);
        MediaViewer.hideVideoOf(owner);
        MediaViewer.releaseOf(owner);
        MediaViewer.getNavigator(owner).onFileChosen(
                MediaViewer.getPathOf(owner),
                MediaViewer.getTitleOf(owner),
                MediaViewer.getSizeOf(owner),
                MediaViewer.getImage(owner));
        if (MediaViewer.getFallbackScreen(owner) != null) {
            MediaViewer.getApp(owner).setScreen(
                    MediaViewer.getFallbackScreen(owner));
        } else if (MediaViewer.getReturnScreen(owner) != null) {
            MediaViewer.getApp(owner).setScreen(MediaViewer.getReturnScreen(owner));
        }
    }
}
