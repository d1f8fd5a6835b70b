/*
 * Failure callback for a reload task: it clears the canvas loading flag and shows the error in
 * friendly wording over the canvas.
 */
package ej.ui;

import ej.util.TaskFail;

class ReloadFail implements TaskFail {
    private final ThreadCanvas canvas;
    ReloadFail(ThreadCanvas canvas) { this.canvas = canvas; }
    public void failed(Exception e) {
        canvas.loading = false;
        canvas.app.showError("Тред", canvas.app.friendly(e), canvas);
    }
}
