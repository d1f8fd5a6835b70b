/*
 * Marks a stream retry by setting the canvas title to the board code, the thread number and a
 * loading note.
 */
package ej.ui;

class RetryUpdate implements Runnable {
    private final StreamHandler handler;
    RetryUpdate(StreamHandler handler) { this.handler = handler; }
    public void run() {
        handler.canvas.setTitle("/" + handler.canvas.board.code + "/ #" + handler.canvas.threadNo + " · догружаю…");
    }
}
