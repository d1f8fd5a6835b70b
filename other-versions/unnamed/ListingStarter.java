/*
 * Runnable that calls OpenEntryTask.openAt with the stored index and flag, always passing 0 as the
 * last argument.
 */
package unnamed;

class ListingStarter implements Runnable {
   private final int index;
   private final boolean flag;
   private final OpenEntryTask task;

   ListingStarter(OpenEntryTask task, int index, boolean flag) {
      this.task = task;
      this.index = index;
      this.flag = flag;
   }

   public void run() {
      OpenEntryTask.openAt(this.task, this.index, this.flag, 0);
   }
}
