/*
 * Reports the listing as cancelled as soon as the application's current screen is no longer the
 * OpenEntryTask screen, for example after the user has left it.
 */
package unnamed;

class CancelChecker implements AbortCheck {
   private final OpenEntryTask task;

   CancelChecker(OpenEntryTask task) {
      this.task = task;
   }

   public boolean isCancelled() {
      return OpenEntryTask.appOf(this.task).getScreen() != this.task;
   }
}
