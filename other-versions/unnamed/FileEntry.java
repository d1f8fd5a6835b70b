/*
 * Plain holder for one listing entry's fields, with no behaviour. The ListingStarter constructor
 * ignores its argument and only runs the private no-argument constructor.
 */
package unnamed;

import java.util.Vector;

final class FileEntry
 {
 BodyData entry;
 int size;
 int count;
 int kind;
 String name;
 String path;
 String label;
 int status;
 Vector children;
 Vector files;

 private FileEntry() {
 }

 FileEntry(ListingStarter starter)
  {
  this();
  }
 }
