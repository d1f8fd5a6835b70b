package unnamed;

import java.util.Vector;

// A wrapped line: a list of runs, each drawn in a single font style.
public final class TextLine {
    /**
     * Holds TextRun objects in left-to-right order.
     */
    public Vector runs = new Vector();
    /**
     * Taken from the mark of the line's first character.
     */
    public boolean highlighted;
}
