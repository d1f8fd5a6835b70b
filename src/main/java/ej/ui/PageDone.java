/*
 * Handles the first loaded page of a thread. When the canvas should open at the end and posts
 * remain past this page, it starts a second task for the last page-size posts (total 120 and page
 * size 50 gives start 70). Otherwise it shows the page directly.
 */
package ej.ui;

import ej.model.ThreadPage;
import ej.util.TaskDone;

class PageDone implements TaskDone {
    final ThreadCanvas canvas;
    PageDone(ThreadCanvas canvas) { this.canvas = canvas; }
    public void done(Object value) {
        ThreadPage p = (ThreadPage) value;
        if (canvas.openAtEnd && p.total > canvas.pageSize() && p.nextFrom() < p.total) {
            int tailFrom = p.total - canvas.pageSize();
            if (tailFrom < 0) tailFrom = 0;
            canvas.app.runTask("Загрузка конца", new TailTask(this, tailFrom),
                    new TailDone(this), new TailFail(this, p));
        } else {
            canvas.showPage(p, canvas.openAtEnd);
        }
    }
}
