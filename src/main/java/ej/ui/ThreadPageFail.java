package ej.ui;

import ej.util.TaskFail;

class ThreadPageFail implements TaskFail {
    private final ThreadCanvas canvas;
    ThreadPageFail(ThreadCanvas canvas) { this.canvas = canvas; }
    /**
     * Shows the error over the canvas, then wakes the thumbnail loader.
     */
    public void failed(Exception e) {
        canvas.app.showError("Тред", canvas.app.friendly(e), canvas);
        canvas.wakeThumbs();
    }
}
