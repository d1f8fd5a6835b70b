/*
 * Task body that fetches one page-size batch starting at tailFrom. PageDone sets tailFrom to total
 * minus page size, so with total 120 and page size 50 the batch covers posts 70 to 119.
 */
package ej.ui;

import ej.net.ProxyException;
import ej.util.TaskBody;

class TailTask implements TaskBody {
    private final int tailFrom;
    private final PageDone pageDone;
    TailTask(PageDone pageDone, int tailFrom) {
        this.pageDone = pageDone;
        this.tailFrom = tailFrom;
    }
    public Object run() throws ProxyException {
        return pageDone.canvas.app.proxy().thread(pageDone.canvas.board.code,
                pageDone.canvas.threadNo, tailFrom, pageDone.canvas.pageSize());
    }
}
