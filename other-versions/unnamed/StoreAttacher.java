/*
 * Waits 1.5 s, scans its store only if that store is still current, and then always clears
 * scanRunning.
 */
package unnamed;

final class StoreAttacher implements Runnable
{
		private final Storage scan;

		StoreAttacher(Storage s)
		{
			this.scan = s;
		}

		public void run()
		{
			try {
				Thread.sleep(1500L);
			} catch (InterruptedException e) {
			}
			if (CacheManager.store == scan) {
				CacheManager.scanStore(scan);
			}
			synchronized (CacheManager.class) {
				CacheManager.scanRunning = false;
			}
		}
}
