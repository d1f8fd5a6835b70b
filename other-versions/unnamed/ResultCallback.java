/*
 * Success callback that appends a loaded batch to the canvas, passing its flag through to
 * appendPageTo unchanged.
 */
package unnamed;

class ResultCallback implements SuccessCallback {

    private final boolean flag;
    private final ThreadCanvas canvas;

    ResultCallback(ThreadCanvas canvas, boolean flag) {
        this.canvas = canvas;
        this.flag = flag;
    }

    public void onSuccess(Object payload) {
        ThreadCanvas.appendPageTo(canvas, (Batch) payload, flag);
    }
}
