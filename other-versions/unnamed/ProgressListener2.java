/*
 * Item listener that, on selection, brings the canvas back as the current screen and opens the
 * attachments of the given folder and list at the selected index, passing the flag through
 * unchanged.
 */
package unnamed;

import java.util.Vector;

class ProgressListener2 implements ItemListener {

    private final Folder folder;
    private final Vector list;
    private final boolean flag;
    private final ThreadCanvas canvas;

    ProgressListener2(ThreadCanvas canvas,
                               Folder folder,
                               Vector list,
                               boolean flag) {
        this.canvas = canvas;
        this.folder = folder;
        this.list = list;
        this.flag = flag;
    }

    public void onItemSelected(int index) {
        ThreadCanvas.appOf(canvas).setScreen(canvas);
        ThreadCanvas.openAttachments(canvas, folder, list, flag, index);
    }
}
