/*
 * Every 1.2 s, writes the cache index if a change was scheduled, and exits on the first pass with
 * nothing scheduled, clearing flushRunning.
 */
package unnamed;

final class FlushWatchdog implements Runnable
{
		FlushWatchdog()
		{
		}

		public void run()
		{
			while (true) {
				try {
					Thread.sleep(1200L);
				} catch (InterruptedException e) {
				}

				synchronized (CacheManager.class) {
					if (!CacheManager.flushScheduled) {
						CacheManager.flushRunning = false;
						return;
					}

					CacheManager.flushScheduled = false;
				}

				CacheManager.saveIndex();
			}
		}
}
