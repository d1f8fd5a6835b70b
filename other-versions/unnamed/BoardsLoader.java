/*
 * Fetches the board list through the app's request queue as the waiting task's load step, throwing
 * ProxyException on failure.
 */
package unnamed;

class BoardsLoader implements Loader {
    private final BoardListCanvas owner;

    BoardsLoader(BoardListCanvas owner) {
        this.owner = owner;
    }

    public Object load() throws ProxyException {
        return BoardListCanvas.getApp(this.owner).getRequestQueue().fetchBoards();
    }
}
