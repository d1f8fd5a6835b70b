/*
 * A shared int array serves as lock and counters for worker threads: each claims the next item
 * index under the lock, deletes that item from storage unlocked, then records it and reports
 * progress.
 */
package unnamed;

import java.util.Vector;

final class Worker implements Runnable {

    // [0] next index to take, [1] items finished, [2] running workers
    private final int[] state;
    private final int total;
    private final ProgressListener listener;
    private final Vector items;
    private final Storage storage;
    private final Vector processed;

    Worker(int[] state, int total, ProgressListener listener, Vector items,
	    Storage storage, Vector processed) {
	this.state = state;
	this.total = total;
	this.listener = listener;
	this.items = items;
	this.storage = storage;
	this.processed = processed;
    }

    public void run() {
	try {
	    for (;;) {
		String s;
		synchronized (state) {
		    if (state[0] >= total) {
			return;
		    }

		    if (listener != null && listener.isCancelled()) {
			return;
		    }

		    // Post-increment claims the index, so no two workers take the same item.
		    s = (String) items.elementAt(state[0]++);
		}

		storage.delete(s);
		int i;
		synchronized (state) {
		    processed.addElement(s);
		    i = ++state[1];
		}
		if (listener != null)
		    listener.setProgress(i, total);
	    }
	} finally {
	    synchronized (state) {
		// Runs on return or when delete throws, so the running count drops either way.
		state[2]--;
	    }
	}
    }
}
