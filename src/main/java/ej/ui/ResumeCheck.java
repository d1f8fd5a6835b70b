/*
 * Clears all three loading flags first, so a resumed load starts from a clean state. It resumes
 * only when the canvas was interrupted and is the current screen again.
 */
package ej.ui;

class ResumeCheck implements Runnable {
    private final ThreadCanvas canvas;
    ResumeCheck(ThreadCanvas canvas) { this.canvas = canvas; }
    public void run() {
        canvas.loading = false;
        canvas.silentLoading = false;
        canvas.jumpAfterLoad = false;
        if (canvas.interrupted && canvas.app.current() == canvas) {
            canvas.resumeInterrupted();
        }
    }
}
