/*
 * Marks completion by setting the first cell of a shared boolean array, so the creator sees the
 * flag, then switches the owner's screen when a displayable was given.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

class FlagRunnable implements Runnable {
	private final MainApp owner;
	private final boolean[] done;
	private final Displayable displayable;

	FlagRunnable(MainApp aowner, boolean[] adone, Displayable aalt) {
		this.owner = aowner;
		this.done = adone;
		this.displayable = aalt;
	}

	public void run() {
		this.done[0] = true;
		if (this.displayable != null) {
			this.owner.setScreen(this.displayable);
		}
	}
}
