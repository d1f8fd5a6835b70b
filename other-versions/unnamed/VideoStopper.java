/*
 * Waits on a background thread for a hidden video view to stop, then uses callSerially to schedule
 * StopAndRun, so closing the view and running the action happen on the UI thread. The wait ends
 * early when new input sets the viewer's queued flag.
 */
package unnamed;

class VideoStopper implements Runnable {
    private final VideoView video;
    private final Runnable action;
    private final MediaViewer owner;

    VideoStopper(final MediaViewer owner, final VideoView video,
                  final Runnable action) {
        this.owner = owner;
        this.video = video;
        this.action = action;
    }

    public void run() {
        // Wait up to five seconds for the video to stop, unless more input arrives.
        final long deadline = System.currentTimeMillis() + 5000L;
        while (!MediaViewer.isQueued(owner) && video.isActive()
                && System.currentTimeMillis() < deadline) {
            MediaViewer.pause(50L);
        }
        if (!MediaViewer.isQueued(owner)) {
            // A further 350 ms settling pause, skipped when input is already waiting.
            MediaViewer.pause(350L);
        }
        // Finish on the UI thread.
        MediaViewer.getApp(owner).getDisplay().callSerially(
                new StopAndRun(this));
    }

    static VideoView getVideo(VideoStopper owner) {
        return owner.video;
    }

    static MediaViewer getOwner(VideoStopper owner) {
        return owner.owner;
    }

    static Runnable getAction(VideoStopper owner) {
        return owner.action;
    }
}
