/*
 * Receives a streamed listing and feeds it into an OpenEntryTask. The two arrays are
 * single-element outputs shared with the creator: headerOut[0] gets the header total and count[0]
 * counts the bodies received. sendBody and canAccept return false and mark the task stopped once
 * the task's screen is no longer current.
 */
package unnamed;

import java.util.Vector;

class ListingCallback implements RequestSink {
   private final int[] headerOut;
   private final int[] count;
   final OpenEntryTask task;

   ListingCallback(OpenEntryTask task, int[] headerOut, int[] count) {
      this.task = task;
      this.headerOut = headerOut;
      this.count = count;
   }

   public boolean open(Header header) {
      this.headerOut[0] = header.total;
      return true;
   }

   public boolean sendHeader(Folder folder, int i) {
      return true;
   }

   public boolean sendBody(BodyData body, int i) {
      if (OpenEntryTask.appOf(task).getScreen() != task) {
         OpenEntryTask.setStopped(task, true);
         return false;
      }
      // Appends while holding the items vector's monitor, so other code that synchronizes on the
      // same vector sees whole updates.
      synchronized (OpenEntryTask.getItems(task)) {
         OpenEntryTask.getItems(task).addElement(body);
      }
      this.count[0]++;
      OpenEntryTask.increment(task);
      return true;
   }

   public boolean sendVectors(Vector names, Vector paths, Vector sizes, Vector datas) {
      // The four vectors are parallel: index i of each describes one entry. sizes holds Integer
      // values and datas holds byte arrays.
      for (int i = 0; i < names.size(); i++) {
         OpenEntryTask.addEntry(this.task, (String) names.elementAt(i), (String) paths.elementAt(i),
            ((Integer) sizes.elementAt(i)).intValue(), (byte[]) datas.elementAt(i));
      }
      // Repaints once per batch rather than once per entry.
      this.task.repaint();
      return true;
   }

   public boolean canAccept(int i) {
      if (OpenEntryTask.appOf(this.task).getScreen() != this.task) {
         OpenEntryTask.setStopped(this.task, true);
         return false;
      } else {
         // The title is changed through callSerially so that it happens on the UI thread.
         OpenEntryTask.appOf(this.task).getDisplay().callSerially(new TitleUpdater(this));
         return true;
      }
   }

   public void close(int i) {

   }
}
