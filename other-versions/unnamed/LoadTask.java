/*
 * Runnable that calls runBackgroundTask on the owner of the stored StartupTask.
 */
package unnamed;

class LoadTask implements Runnable {
   private final StartupTask task;

   LoadTask(StartupTask task) {
      this.task = task;
   }

   public void run() {
      task.owner.runBackgroundTask();
   }
}
