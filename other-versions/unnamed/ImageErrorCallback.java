/*
 * When an image load fails, this clears the viewer's loading flag and placeholder, shows the app's
 * description of the error, and puts the viewer back on screen.
 */
package unnamed;

class ImageErrorCallback implements ErrorListener {
    private final ListTask viewer;

    ImageErrorCallback(ListTask viewer) {
        this.viewer = viewer;
    }

    public void onError(Exception e) {
        viewer.loading = false;
        viewer.placeholder = null;
        viewer.message = viewer.app.describeError(e);
        viewer.repaint();

        viewer.app.setScreen(viewer);
    }
}
