/*
 * A stretch of text drawn with one style value.
 */
package unnamed;

public final class TextRun {
    public String text;
    public int style;
}
