/*
 * Runnable that shows the stored path as the text of a "Каталог" error dialog over the task's
 * screen.
 */
package unnamed;

class FolderShower implements Runnable {
   private final String path;
   private final OpenEntryTask task;

   FolderShower(OpenEntryTask task, String path) {
      this.task = task;
      this.path = path;
   }

   public void run() {
      OpenEntryTask.appOf(this.task).showError("Каталог", this.path, this.task);
   }
}
