/*
 * Carries a TailLoader outcome onto the display thread and passes the page, its start index and
 * the error text to applyEarlier. The page is null when an error text is set.
 */
package ej.ui;

import ej.model.ThreadPage;

class TailLoaderResult implements Runnable {
    private final ThreadPage page;
    private final String error;
    private final TailLoader loader;
    TailLoaderResult(TailLoader loader, ThreadPage page, String error) {
        this.loader = loader;
        this.page = page;
        this.error = error;
    }
    public void run() {
        loader.canvas.applyEarlier(page, loader.from, error);
    }
}
