/*
 * Runs on the UI thread to clear the task's busy flag. It then calls finish only if the task's
 * screen is still current.
 */
package unnamed;

class ScanFinisher implements Runnable {
   private final OpenEntryTask task;

   ScanFinisher(OpenEntryTask task) {
      this.task = task;
   }

   public void run() {
      OpenEntryTask.setBusy(this.task, false);
      if (OpenEntryTask.appOf(this.task).getScreen() == this.task) {
         OpenEntryTask.finish(this.task);
      }

   }
}
