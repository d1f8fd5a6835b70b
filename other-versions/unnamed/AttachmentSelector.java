/*
 * Selection callback for the list built by AttachmentMenu.show. Row v picks the FileInfo at the
 * same position, since the items were built in attachments order, and passes it to saveOne.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

final class AttachmentSelector implements ItemListener {
    private final MainApp app;
    private final Displayable screen;
    private final AccessState target;
    private final Vector attachments;

    AttachmentSelector(MainApp app, Displayable screen, AccessState target, Vector attachments) {
        this.app = app;
        this.screen = screen;
        this.target = target;
        this.attachments = attachments;
    }

    public void onItemSelected(int v) {
        AttachmentMenu.saveOne(app, screen, target, (FileInfo) attachments.elementAt(v));
    }
}
