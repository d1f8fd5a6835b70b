/*
 * On a successful load, clears the loading flag, saves the boards to the cache and shows them
 * through showBoards, which resets scroll and selection.
 */
package unnamed;

import java.util.Vector;

class BoardsLoadedCallback implements SuccessCallback {
    private final BoardListCanvas owner;

    BoardsLoadedCallback(BoardListCanvas owner) {
        this.owner = owner;
    }

    public void onLoaded(Object result) {
        BoardListCanvas.setLoading(this.owner, false);
        Vector boards = (Vector) result;
        BoardCache.saveBoards(boards);
        BoardListCanvas.applyBoards(this.owner, boards);
    }
}
