/*
 * Wraps a small-size LCDUI system font of one face and style, passing all measurement calls
 * straight to it. styled() builds a sibling with the same face, and draw() sets the font on the
 * Graphics before drawing.
 */
package ej.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    private final Font font;
    /**
     * Kept so styled() can rebuild the font with the same face.
     */
    private final int face;

    private BitmapFont(Font font, int face) {
        this.font = font;
        this.face = face;
    }

    public static BitmapFont of(int face, int style) {
        return new BitmapFont(Font.getFont(face, style, Font.SIZE_SMALL), face);
    }

    /**
     * The style is built up from plain, so passing false for both flags gives a plain font
     * whatever this instance's style is.
     */
    public BitmapFont styled(boolean bold, boolean italic) {
        int style = Font.STYLE_PLAIN;
        if (bold) {
            style |= Font.STYLE_BOLD;
        }
        if (italic) {
            style |= Font.STYLE_ITALIC;
        }
        return new BitmapFont(Font.getFont(face, style, Font.SIZE_SMALL), face);
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int getBaselinePosition() {
        return font.getBaselinePosition();
    }

    public int charWidth(char ch) {
        return font.charWidth(ch);
    }

    public int charsWidth(char[] chars, int offset, int length) {
        return font.charsWidth(chars, offset, length);
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public int substringWidth(String text, int offset, int length) {
        return font.substringWidth(text, offset, length);
    }

    public Font font() {
        return font;
    }

    /**
     * Null or empty text draws nothing; otherwise this font is left set on g afterwards.
     */
    public void draw(Graphics g, String text, int x, int y, int anchor) {
        if (text == null || text.length() == 0) {
            return;
        }
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }
}
