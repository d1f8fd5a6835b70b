/*
 * Worker body for the cache-clearing thread: it runs CacheManager.clearAll with the canvas as
 * listener and 4 as the second argument, then hands the outcome back to the canvas.
 */
package unnamed;

class CacheClearTask implements Runnable {
   CacheClearCanvas canvas;
   CacheClearTask(CacheClearCanvas canvas) {
      this.canvas = canvas;
   }
   public void run() {
      int[] counts = CacheManager.clearAll(canvas, 4);
      // Index 0 holds the deleted count and index 1 the total, matching how showResult reads them.
      canvas.deletedCount = counts[0];
      canvas.progressTotal = counts[1];
      // Set before the UI callback is queued, so a Cancel press from now on is ignored.
      canvas.finished = true;
      canvas.host.getDisplay().callSerially(new CacheClearDone(this));
   }
}
