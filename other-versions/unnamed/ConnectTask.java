/*
 * When run, passes the stored status key to the splash canvas's setStatus.
 */
package unnamed;

class ConnectTask implements Runnable {
	private final MainApp owner;
	private final SplashCanvas target;
	private final String key;

	ConnectTask(MainApp aowner, SplashCanvas atarget, String akey) {
		this.owner = aowner;
		this.target = atarget;
		this.key = akey;
	}

	public void run() {
		target.setStatus(key);
	}
}
