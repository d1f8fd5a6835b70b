/*
 * Runnable that calls OpenEntryTask.reload for the stored task.
 */
package unnamed;

class Restarter implements Runnable {
   private final OpenEntryTask task;

   Restarter(OpenEntryTask task) {
      this.task = task;
   }

   public void run() {
      OpenEntryTask.reload(this.task);
   }
}
