package ej.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Отрисовщик кнопок в стиле сайта: рисует кнопку в Image с двойной рамкой
 * и подписью по центру. Ширина зависит от ширины экрана, но не больше
 * MAX_WIDTH и не меньше 90px.
 */
public final class Buttons {
    private static final int MAX_WIDTH = 214;
    private static final int HEIGHT = 26;

    private Buttons() {
    }

    /**
     * Screen width minus 26, kept within 90..214. A 176px screen gives 150, a 240px screen gives
     * 214.
     */
    private static int width() {
        int w = SiteTheme.screenWidth - 26;
        if (w > MAX_WIDTH) {
            w = MAX_WIDTH;
        }
        if (w < 90) {
            w = 90;
        }
        return w;
    }

    /** Отрисовать кнопку с подписью жирным шрифтом. */
    public static Image render(String label, boolean selected) {
        int width = width();
        Image image = Image.createImage(width, HEIGHT);
        Graphics g = image.getGraphics();
        int accent = selected ? SiteTheme.PANEL : SiteTheme.PANEL_DARK;
        g.setColor(accent);
        g.fillRect(0, 0, width, HEIGHT);
        // Двойная рамка из 1-пиксельных линий.
        g.setColor(0xD5AE96);
        // drawRect covers width+1 pixels, hence width-1. The inner frame is inset by one pixel on
        // every side.
        g.drawRect(0, 0, width - 1, HEIGHT - 1);
        g.drawRect(1, 1, width - 3, HEIGHT - 3);
        BitmapFont bold = SiteTheme.bold();
        g.setColor(selected ? 0xFFFFFF : SiteTheme.TEXT);
        String text = SiteTheme.ellipsize(bold, label == null ? "" : label, width - 12);
        // Vertical centring: (26 - font height) / 2.
        bold.draw(g, text, width / 2, (HEIGHT - bold.getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP);
        return image;
    }
}
