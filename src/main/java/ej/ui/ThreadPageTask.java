/*
 * Task body that asks the proxy for limit posts of the thread, starting at index from. Any
 * ProxyException passes on to whoever runs the task.
 */
package ej.ui;

import ej.net.ProxyException;
import ej.util.TaskBody;

class ThreadPageTask implements TaskBody {
    private final int from;
    private final int limit;
    private final ThreadCanvas canvas;
    ThreadPageTask(ThreadCanvas canvas, int from, int limit) {
        this.canvas = canvas;
        this.from = from;
        this.limit = limit;
    }
    public Object run() throws ProxyException {
        return canvas.app.proxy().thread(canvas.board.code, canvas.threadNo, from, limit);
    }
}
