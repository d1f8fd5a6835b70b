/*
 * Hands a board list to the current screen only if it is a BoardListCanvas; otherwise the items
 * are dropped.
 */
package unnamed;

import java.util.Vector;

class VectorDispatch implements Runnable {
	private final MainApp owner;
	private final Vector items;

	VectorDispatch(MainApp aowner, Vector aitems) {
		this.owner = aowner;
		this.items = aitems;
	}

	public void run() {
		if (MainApp.screenOf(owner) instanceof BoardListCanvas) {
			((BoardListCanvas) MainApp.screenOf(owner)).setBoards(items);
		}
	}
}
