/*
 * Runs on the UI thread after a listing failure and clears the task's busy flag first. If the
 * task's screen is still showing, it opens an error dialog over it; otherwise it only stores the
 * described error as the task's message.
 */
package unnamed;

class ErrorReporter implements Runnable {
   private final Exception error;
   private final OpenEntryTask task;

   ErrorReporter(OpenEntryTask task, Exception error) {
      this.task = task;
      this.error = error;
   }

   public void run() {
      OpenEntryTask.setBusy(this.task, false);
      if (OpenEntryTask.appOf(this.task).getScreen() == this.task) {
         OpenEntryTask.appOf(this.task).showError("Каталог",
                 OpenEntryTask.appOf(this.task).describeError(this.error), this.task);
      } else {
         OpenEntryTask.setMessage(this.task, OpenEntryTask.appOf(this.task).describeError(this.error));
      }
   }
}
