/*
 * Runs on the UI thread after CacheClearTask queues it with callSerially, and shows the canvas's
 * final result message.
 */
package unnamed;

class CacheClearDone implements Runnable {
   private final CacheClearTask task;

   CacheClearDone(CacheClearTask task) {
      this.task = task;
   }

   public void run() {
      this.task.canvas.showResult();
   }
}
