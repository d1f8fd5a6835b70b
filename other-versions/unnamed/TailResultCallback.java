/*
 * Applies the fetched tail batch to PageLoadCallback's canvas, with the offline flag passed as
 * true.
 */
package unnamed;

class TailResultCallback implements SuccessCallback {

    private final PageLoadCallback callback;

    TailResultCallback(PageLoadCallback callback) {
        this.callback = callback;
    }

    public void onSuccess(Object payload) {
        ThreadCanvas.applyPageTo(PageLoadCallback.getOuter(callback),
                (Batch) payload, true);
    }
}
