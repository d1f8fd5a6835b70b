/*
 * Hands a loaded page to the canvas's showTail, using the append flag fixed when this callback was
 * built.
 */
package ej.ui;

import ej.model.ThreadPage;
import ej.util.TaskDone;

class ThreadPageDone implements TaskDone {
    private final boolean append;
    private final ThreadCanvas canvas;
    ThreadPageDone(ThreadCanvas canvas, boolean append) {
        this.canvas = canvas;
        this.append = append;
    }
    public void done(Object value) {
        canvas.showTail((ThreadPage) value, append);
    }
}
