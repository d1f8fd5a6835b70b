/*
 * Handles a failed foreground board load: clears the loading flag so reload can run again, then
 * shows the error text with the list as the screen to return to.
 */
package unnamed;

class BoardsLoadFailedCallback implements ErrorListener {
    private final BoardListCanvas owner;

    BoardsLoadFailedCallback(BoardListCanvas owner) {
        this.owner = owner;
    }

    public void onError(Exception error) {
        BoardListCanvas.setLoading(this.owner, false);
        BoardListCanvas.getApp(this.owner).showError("Доски", BoardListCanvas.getApp(this.owner).describeError(error), this.owner);
    }
}
