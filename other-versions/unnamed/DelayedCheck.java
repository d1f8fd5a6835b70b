/*
 * Waits 1.5 seconds on its own thread, then queues a CheckRunnable through the display's
 * callSerially; an interrupt only cuts the wait short.
 */
package unnamed;

class DelayedCheck implements Runnable {
	private final MainApp owner;
	private final ThreadCanvas result;

	DelayedCheck(MainApp aowner, ThreadCanvas aresult) {
		this.owner = aowner;
		this.result = aresult;
	}

	public void run() {
		try {
			Thread.sleep(1500L);
		} catch (InterruptedException e) {
		}
		MainApp.displayOf(owner).callSerially(new CheckRunnable(this));
	}

	/**
	 * These static accessors are how CheckRunnable reads the owner and the canvas.
	 */
	static MainApp getOwner(DelayedCheck check) {
		return check.owner;
	}

	static ThreadCanvas getResult(DelayedCheck check) {
		return check.result;
	}
}
