/*
 * Shows the fetched tail page with true as the end flag, as PageDone requested when openAtEnd
 * held.
 */
package ej.ui;

import ej.model.ThreadPage;
import ej.util.TaskDone;

class TailDone implements TaskDone {
    private final PageDone pageDone;
    TailDone(PageDone pageDone) { this.pageDone = pageDone; }
    public void done(Object value) {
        pageDone.canvas.showPage((ThreadPage) value, true);
    }
}
