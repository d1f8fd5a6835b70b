/*
 * Runs on the display thread to tell the canvas its post stream has finished.
 */
package ej.ui;

class DoneUpdate implements Runnable {
    private final StreamHandler handler;
    DoneUpdate(StreamHandler handler) { this.handler = handler; }
    public void run() { handler.canvas.finishStream(); }
}
