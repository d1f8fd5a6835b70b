/*
 * Claims the next unread index from the shared one-element cursor under that array's lock and
 * fills results[idx] using CacheManager.readCached. Each index is taken by one worker, and the
 * loop stops at the end or when the abort check fires.
 */
package unnamed;

final class FetchWorker implements Runnable
{
		private final AbortCheck abortCheck;
		private final int[] nextIndex;
		private final String[] keys;
		private final byte[][] results;
		private final String[] names;

		FetchWorker(AbortCheck abortCheck, int[] nextIndex, String[] keys, byte[][] results,
				String[] names)
		{
			this.abortCheck = abortCheck;
			this.nextIndex = nextIndex;
			this.keys = keys;
			this.results = results;
			this.names = names;
		}

		public void run()
		{
			while (true) {
				if (abortCheck != null && abortCheck.isAborted()) {
					return;
				}
				int idx;
				synchronized (nextIndex) {
					if (nextIndex[0] >= keys.length) {
						return;
					}
					idx = nextIndex[0]++;
				}
				results[idx] = CacheManager.readCached(keys[idx], names[idx]);
			}
		}
}
