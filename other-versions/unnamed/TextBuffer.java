/*
 * Growable character buffer that keeps a style byte and a mark flag beside each appended char;
 * length counts chars and indexes all three together.
 */
package unnamed;

final class TextBuffer {
    StringBuffer text;
    byte[] styles;
    boolean[] marks;
    int length;

    TextBuffer(int initial) {
        text = new StringBuffer(initial);
        styles = new byte[initial];
        marks = new boolean[initial];
    }

    void append(char ch, int style, boolean marked) {
        if (length >= styles.length) {
            // Adding 32 lets a capacity of 0 still grow: 0 becomes 32, and 32 becomes 96. The
            // StringBuffer grows on its own.
            int newSize = styles.length * 2 + 32;
            byte[] ns = new byte[newSize];
            boolean[] nm = new boolean[newSize];
            System.arraycopy(styles, 0, ns, 0, styles.length);
            System.arraycopy(marks, 0, nm, 0, marks.length);
            styles = ns;
            marks = nm;
        }
        text.append(ch);
        styles[length] = (byte) style;
        marks[length] = marked;
        length++;
    }

    int getStyle(int index) {
        // The mask returns styles in the range 0 to 255, so a stored value above 127 does not come
        // back negative.
        return styles[index] & 0xFF;
    }

    boolean isMarked(int index) {
        return marks[index];
    }
}
