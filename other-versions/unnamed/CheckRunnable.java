/*
 * Reloads the delayed check's canvas, but only if it is still the owner's current screen.
 */
package unnamed;

class CheckRunnable implements Runnable {
	private final DelayedCheck parent;

	CheckRunnable(DelayedCheck parent) {
		this.parent = parent;
	}

	public void run() {
		if (MainApp.screenOf(DelayedCheck.getOwner(parent)) == DelayedCheck
				.getResult(parent)) {
			DelayedCheck.getResult(parent).reload();
		}
	}
}
