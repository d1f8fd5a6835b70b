/*
 * Fetches the bytes for an ImageFetchTask from the app's request queue, using the viewer's access
 * label and the task's folder, name and size class.
 */
package unnamed;

class ImageByteSource implements BytesSource {
    private final ImageFetchTask task;

    ImageByteSource(ImageFetchTask task) {
        this.task = task;
    }

    public byte[] load() throws ProxyException {
        return task.viewer.app.getRequestQueue().fetchImage(task.viewer.access.label, task.folder,
                task.name, task.sizeClass, 0);
    }
}
