/*
 * Performs the actual save by passing the request queue, settings, board label, attachment and
 * chosen option code to MediaExporter.saveMedia. SavedHandler reads the result as a path string.
 */
package unnamed;

final class SaveTask implements Loader {
    private final MainApp app;
    private final AccessState target;
    private final FileInfo attachment;
    private final int index;

    SaveTask(MainApp app, AccessState target, FileInfo attachment, int index) {
        this.app = app;
        this.target = target;
        this.attachment = attachment;
        this.index = index;
    }

    public Object load() {
        return MediaExporter.saveMedia(app.getRequestQueue(), app.getSettings(), target.label, attachment, index);
    }
}
