/*
 * Page number, page size and a Vector of items, with no logic.
 */
package unnamed;

import java.util.Vector;

/** Одна страница списка. */
public final class PagedList {
    public int page;
    public int pageSize;
    public Vector items = new Vector();
}
