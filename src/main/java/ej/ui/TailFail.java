/*
 * Fallback when the tail fetch fails: it shows the first page PageDone already loaded, still with
 * the end flag set.
 */
package ej.ui;

import ej.model.ThreadPage;
import ej.util.TaskFail;

class TailFail implements TaskFail {
    private final PageDone pageDone;
    private final ThreadPage page;
    TailFail(PageDone pageDone, ThreadPage page) {
        this.pageDone = pageDone;
        this.page = page;
    }
    public void failed(Exception e) {
        pageDone.canvas.showPage(page, true);
    }
}
