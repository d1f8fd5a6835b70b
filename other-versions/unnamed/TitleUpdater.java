/*
 * Runs on the UI thread and sets the task's title to "/", the current directory's label, "/" and a
 * loading note.
 */
package unnamed;

class TitleUpdater implements Runnable {
   private final ListingCallback callback;

   TitleUpdater(ListingCallback callback) {
      this.callback = callback;
   }

   public void run() {
      this.callback.task.setTitle(new StringBuffer().append("/").append(OpenEntryTask.currentDir(this.callback.task).label).append("/ — догружаю…").toString());
   }
}
