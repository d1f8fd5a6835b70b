/*
 * On the UI thread, closes the stopped video view, clears busy and the viewer's view, then runs
 * the pending action.
 */
package unnamed;

class StopAndRun implements Runnable {
    private final VideoStopper owner;

    StopAndRun(VideoStopper owner) {
        this.owner = owner;
    }

    public void run() {
        VideoStopper.getVideo(owner).close();
        MediaViewer.setBusy(VideoStopper.getOwner(owner), false);
        MediaViewer.setVideoView(VideoStopper.getOwner(owner), null);
        VideoStopper.getAction(owner).run();
    }
}
