/*
 * Task body that fetches the thread's first page, starting at post 0, with as many posts as the
 * canvas page size.
 */
package ej.ui;

import ej.net.ProxyException;
import ej.util.TaskBody;

class ThreadLoadTask implements TaskBody {
    private final ThreadCanvas canvas;
    ThreadLoadTask(ThreadCanvas canvas) { this.canvas = canvas; }
    public Object run() throws ProxyException {
        return canvas.app.proxy().thread(canvas.board.code, canvas.threadNo, 0, canvas.pageSize());
    }
}
