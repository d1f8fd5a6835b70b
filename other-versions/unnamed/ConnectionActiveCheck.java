/*
 * Abort check for thread loading: shouldAbort turns true once the canvas is no longer the app's
 * current screen.
 */
package unnamed;

class ConnectionActiveCheck implements AbortCheck {

    private final ThreadCanvas canvas;

    ConnectionActiveCheck(ThreadCanvas canvas) {
        this.canvas = canvas;
    }

    public boolean shouldAbort() {
        return ThreadCanvas.appOf(canvas).getScreen() != canvas;
    }
}
