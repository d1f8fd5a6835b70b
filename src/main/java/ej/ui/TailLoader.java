/*
 * Background job that asks the proxy for want posts of the thread, starting at from. It then hands
 * the page or an error text to the display thread through TailLoaderResult, which applies them as
 * earlier posts.
 */
package ej.ui;

import ej.diag.PhoneLog;
import ej.model.ThreadPage;

class TailLoader implements Runnable {
    final int from;
    private final int want;
    final ThreadCanvas canvas;
    TailLoader(ThreadCanvas canvas, int from, int want) {
        this.canvas = canvas;
        this.from = from;
        this.want = want;
    }
    public void run() {
        ThreadPage pg = null;
        String err = null;
        try {
            pg = canvas.app.proxy().thread(canvas.board.code, canvas.threadNo, from, want);
        } catch (Exception e) {
            PhoneLog.error("end-fail", e);
            err = canvas.app.friendly(e);
        } catch (OutOfMemoryError e) {
            PhoneLog.note("end-fail", "OutOfMemoryError earlier");
            err = "Не хватило памяти.";
        }
        // Queued on both success and failure; pg is null whenever err is set.
        canvas.app.display().callSerially(new TailLoaderResult(this, pg, err));
    }
}
