/*
 * Fetches the boards again in the background. Only when they differ from the list already shown
 * does it save them to the cache and pass them to the app's showItems. Any Throwable is logged,
 * not shown to the user, and the finally block clears the refreshing flag so another refresh can
 * start.
 */
package unnamed;

import java.util.Vector;

class BoardsRefreshTask implements Runnable {
    private final Vector boards;
    private final BoardListCanvas owner;

    BoardsRefreshTask(BoardListCanvas owner, Vector boards) {
        this.owner = owner;
        this.boards = boards;
    }

    public void run() {
        try {
            Vector fresh = BoardListCanvas.getApp(this.owner).getRequestQueue().fetchBoards();
            if (!BoardCache.boardsEqual(this.boards, fresh)) {
                BoardCache.saveBoards(fresh);
                BoardListCanvas.getApp(this.owner).showItems(fresh);
            }
        } catch (Throwable error) {
            DiagLog.log("boards-refresh-fail", DiagLog.describeThrowable(error));
        } finally {
            BoardListCanvas.setFetching(this.owner, false);
        }
    }
}
