/*
 * Wraps a small LCDUI Font together with its face so that styled variants of the same face and
 * size can be made later. The measuring methods pass straight to the font, and drawText sets the
 * font on the Graphics before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {
    private final Font font;
    private final int face;

    private TextFont(Font font, int face) {
        this.font = font;
        this.face = face;
    }

    /**
     * The size is always SIZE_SMALL; the face is kept so withStyle can build variants from it.
     */
    public static TextFont create(int face, int fontStyle) {
        Font font = Font.getFont(face, fontStyle, Font.SIZE_SMALL);
        return new TextFont(font, face);
    }

    /**
     * Starts from plain and adds the bold and italic bits, so true and true give STYLE_BOLD |
     * STYLE_ITALIC. The result is a new instance; this one is not changed.
     */
    public TextFont withStyle(boolean bold, boolean italic) {
        int style = Font.STYLE_PLAIN;
        if (bold) { style |= Font.STYLE_BOLD; }
        if (italic) { style |= Font.STYLE_ITALIC; }
        Font styledFont = Font.getFont(this.face, style, Font.SIZE_SMALL);
        return new TextFont(styledFont, this.face);
    }

    public int getHeight() {
        return this.font.getHeight();
    }

    public int charWidth(char c) {
        return this.font.charWidth(c);
    }

    public int stringWidth(String s) {
        return this.font.stringWidth(s);
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        // For null or empty text nothing is drawn, and the font on g is left as it was.
        if (text == null || text.length() == 0) { return; }
        g.setFont(this.font);
        g.drawString(text, x, y, anchor);
    }
}
