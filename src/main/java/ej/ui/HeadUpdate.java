/*
 * Refreshes the canvas title once onHead has stored the stream's totals.
 */
package ej.ui;

class HeadUpdate implements Runnable {
    private final StreamHandler handler;
    HeadUpdate(StreamHandler handler) { this.handler = handler; }
    public void run() { handler.canvas.setTitle(); }
}
