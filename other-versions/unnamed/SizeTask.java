/*
 * Opens a transcode for each option code and collects the reported sizes in indices order, so
 * SaveResultHandler can pair each size with its option.
 */
package unnamed;

final class SizeTask implements Loader {
    private final int[] indices;
    private final MainApp app;
    private final AccessState target;
    private final FileInfo attachment;

    SizeTask(int[] indices, MainApp app, AccessState target, FileInfo attachment) {
        this.indices = indices;
        this.app = app;
        this.target = target;
        this.attachment = attachment;
    }

    public Object load() throws ProxyException {
        int[] sizes = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            // Checked before each request, so a cancelled wait stops between options instead of
            // opening the next transcode.
            TransferStatus.checkCancelled();
            sizes[i] = MediaExporter.openTranscode(app.getRequestQueue(), target.label, attachment, indices[i], app.getSettings()).size;
        }
        return sizes;
    }
}
