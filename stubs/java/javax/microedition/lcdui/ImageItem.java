/*
 * Stand-in (stubs/): MIDP 2.0's ImageItem, in place of MicroEmulator 2.0.4's, whose items are never
 * focusable, so its Form can't move to an image button nor press it with FIRE. MIDP 2.0 makes an
 * item with a default command activatable: this one is focusable when it has one, and draws a frame
 * round its image while it has the focus; FIRE then runs Item.select(), the default command. Only
 * the members the app calls and those MicroEmulator's Form calls on an item.
 */
package javax.microedition.lcdui;

public class ImageItem extends Item {
    /** Room round the image of a focusable item for its focus frame. */
    private static final int FRAME = 3;

    private Image img;

    public ImageItem(String label, Image img, int layout, String altText) {
        super(label);
        setLayout(layout);
        this.img = img;
    }

    public void setImage(Image img) {
        this.img = img;
        repaint();
    }

    boolean isFocusable() {
        return defaultCommand != null;
    }

    private int margin() {
        return isFocusable() ? FRAME : 0;
    }

    int getHeight() {
        return super.getHeight() + (img == null ? 0 : img.getHeight() + 2 * margin());
    }

    int paint(Graphics g) {
        super.paintContent(g);
        if (img != null) {
            int top = super.getHeight();
            int spare = owner.getWidth() - img.getWidth();
            int x = (layout & LAYOUT_CENTER) == LAYOUT_CENTER ? spare / 2 : (layout & LAYOUT_RIGHT) != 0 ? spare : 0;
            g.drawImage(img, x, top + margin(), Graphics.LEFT | Graphics.TOP);
            if (hasFocus()) {
                g.setColor(0);
                for (int i = 0; i < 2; i++) { // two lines thick, a pixel away from the image
                    g.drawRect(x - FRAME + i, top + i, img.getWidth() + 2 * (FRAME - i) - 1, img.getHeight() + 2 * (FRAME - i) - 1);
                }
            }
        }
        return getHeight();
    }

    /**
     * Scrolls a focusable item into view at once, any other a line at a time; once it is all in
     * view, focus may leave it.
     */
    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        int step = isFocusable() ? getHeight() : Font.getDefaultFont().getHeight();
        if (gameKeyCode == Canvas.UP) {
            return top > 0 ? -Math.min(top, step) : OUTOFITEM;
        }
        if (gameKeyCode == Canvas.DOWN) {
            return bottom < getHeight() ? Math.min(getHeight() - bottom, step) : OUTOFITEM;
        }
        return 0;
    }
}
