/*
 * Draws the startup screen: the title with an optional version suffix, a logo read once from the
 * /logo.png resource, and status text that setStatus replaces and repaints. paint records the real
 * width through SiteTheme.noteScreen and then lays out from the top. It draws the title, the logo
 * only when space allows, one row per status line, and a fixed hint anchored to the bottom edge.
 * Key presses are mixed with the current time and fed to Entropy.
 */
package ej.ui;

import ej.crypto.Entropy;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Dark startup screen with the title, an optional logo and a status text
 * that may span several lines. Key presses feed the entropy pool.
 */
public final class SplashCanvas extends Canvas {
    private final Image logo;
    private final String title;
    private String status = "Запуск…";

    public SplashCanvas(String version) {
        // A null or empty version leaves the title without a suffix, and "1.2" appends " v1.2".
        String v = version == null || version.length() == 0 ? "" : " v" + version;
        this.title = "J2ME клиент EJ2ME" + v;
        Image image = null;
        try {
            InputStream in = getClass().getResourceAsStream("/logo.png");
            if (in != null) {
                image = Image.createImage(in);
                in.close();
            }
        } catch (Throwable t) {
            // A missing/invalid logo must never block startup.
        }
        this.logo = image;
    }

    protected void keyPressed(int keyCode) {
        // The key code is shifted into the upper 32 bits and XORed with the time in milliseconds,
        // so the same key pressed at different moments feeds different values.
        Entropy.feed(((long) keyCode << 32) ^ System.currentTimeMillis());
    }

    /** Update the status text; shown on the next paint. */
    public void setStatus(String text) {
        this.status = text == null ? "" : text;
        repaint();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        // Recorded first so that SiteTheme.layoutWidth returns this width to screens laid out
        // afterwards.
        SiteTheme.noteScreen(w);
        g.setColor(SiteTheme.BG);
        g.fillRect(0, 0, w, h);

        BitmapFont small = SiteTheme.body();
        BitmapFont big = SiteTheme.bold();
        int y = 10;
        g.setColor(SiteTheme.SUBJECT);
        big.draw(g, SiteTheme.ellipsize(big, title, w - 12),
                w / 2, y, Graphics.TOP | Graphics.HCENTER);
        // The title row reserves a fixed 30 px whatever the font height.
        y += 30;

        // Show the logo only if it fits together with room for three status lines.
        Image logoToShow = logo;
        // Example: with h=160, y=40, a 64 px logo and 14 px text (16 px rows), 40+64+12+48=164
        // exceeds 160, so the logo is dropped.
        if (logoToShow == null
                || logoToShow.getWidth() > w
                || y + logoToShow.getHeight() + 12
                    + 3 * (small.getHeight() + 2) > h) {
            logoToShow = null;
        }

        if (logoToShow != null) {
            int x = (w - logoToShow.getWidth()) / 2;
            g.drawImage(logoToShow, x, y, Graphics.TOP | Graphics.LEFT);
            y += logoToShow.getHeight() + 12;
        }

        g.setColor(SiteTheme.TEXT);
        int lineH = small.getHeight() + 2;
        int start = 0;
        // Status is split on '\n' and each piece is ellipsized to w-16. An empty status draws one
        // blank row, and a trailing newline adds one blank row.
        while (start <= status.length()) {
            int nl = status.indexOf('\n', start);
            if (nl < 0) {
                nl = status.length();
            }
            String line = status.substring(start, nl);
            small.draw(g, SiteTheme.ellipsize(small, line, w - 16),
                    w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += lineH;
            start = nl + 1;
            if (nl == status.length()) {
                break;
            }
        }

        g.setColor(SiteTheme.HEADER);
        // Placed from the bottom edge regardless of y, so a long status can reach it.
        small.draw(g, "подключаюсь…", w / 2, h - small.getHeight() - 8,
                Graphics.TOP | Graphics.HCENTER);
    }
}
