/*
 * If the tail fetch fails, falls back to applying the original first batch to the canvas, with the
 * offline flag passed as true.
 */
package unnamed;

class TailErrorCallback implements ErrorListener {

    private final Batch batch;

    private final PageLoadCallback callback;

    TailErrorCallback(PageLoadCallback callback, Batch batch) {
        this.callback = callback;
        this.batch = batch;
    }

    public void onError(Exception e) {
        ThreadCanvas.applyPageTo(PageLoadCallback.getOuter(callback), batch, true);
    }
}
