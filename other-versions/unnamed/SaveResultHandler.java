/*
 * Success callback of SizeTask that turns the per-option sizes into a SelectionList of save
 * choices. The static getters expose its state to SaveChoiceHandler, which maps a chosen row back
 * through indices.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

final class SaveResultHandler implements SuccessCallback {
    /**
     * Option codes in menu order; the sizes from SizeTask and the row numbers in SaveChoiceHandler
     * follow the same order.
     */
    private final int[] indices;
    private final MainApp app;
    private final FileInfo attachment;
    private final Displayable screen;
    private final AccessState target;

    SaveResultHandler(int[] indices, MainApp app, FileInfo attachment, Displayable screen, AccessState target) {
        this.indices = indices;
        this.app = app;
        this.attachment = attachment;
        this.screen = screen;
        this.target = target;
    }

    public void onResult(Object result) {
        // sizes lines up with indices because SizeTask fills it in the same order. Each row is an
        // option label, a dash and the formatted size.
        int[] sizes = (int[]) result;
        String[] items = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            items[i] = AttachmentMenu.optionLabel(app, attachment, indices[i]) + " — " + FileStorage.formatSize(sizes[i]);
        }
        // The title names the volume picked from the kind's folder name and the save-location
        // setting; if no volume is found, the title stays plain.
        StorageVolume volume = FileStorage.pickVolume(MediaExporter.folderName(attachment.kind), app.getSettings().saveLocation);
        String title = volume == null ? "Сохранить" : "Сохранить: " + volume.describe();
        app.setScreen(new SelectionList(app, screen, title, items, new SaveChoiceHandler(this)));
    }

    static MainApp getApp(SaveResultHandler c) {
        return c.app;
    }

    static Displayable getScreen(SaveResultHandler c) {
        return c.screen;
    }

    static AccessState getTarget(SaveResultHandler c) {
        return c.target;
    }

    static FileInfo getAttachment(SaveResultHandler c) {
        return c.attachment;
    }

    static int[] getIndices(SaveResultHandler c) {
        return c.indices;
    }
}
