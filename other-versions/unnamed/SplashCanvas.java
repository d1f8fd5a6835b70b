/*
 * Startup screen showing the app title, an optional bundled logo, a multi-line status text and a
 * fixed connecting note at the bottom. setStatus replaces the status and repaints. paint lays
 * these out top-down and drops the logo when it would not fit. Key presses feed the entropy pool.
 */
package unnamed;

import ej.crypto.Entropy;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

    private final Image logo;
    private final String title;
    private String status = "Запуск…";

    public SplashCanvas(String version) {
        // A null or empty version leaves the title without a version suffix.
        this.title = "J2ME клиент EJ2ME"
                + (version == null || version.length() == 0
                        ? "" : (" v" + version));
        Image img = null;
        try {
            InputStream in = getClass().getResourceAsStream("/logo.png");
            if (in != null) {
                img = Image.createImage(in);
                in.close();
            }
        } catch (Throwable ignored) {
        }
        logo = img;
    }

    protected void keyPressed(int keyCode) {
        // Mix each keystroke into the entropy pool.
        Entropy.feed(((long) keyCode << 32) ^ System.currentTimeMillis());
    }

    public void setStatus(String value) {
        // Null becomes empty, so paint still draws one blank status line.
        status = (value == null) ? "" : value;
        repaint();
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // Records the real canvas width in UiUtils, so later screenWidthOr calls return it instead
        // of their fallback.
        unnamed.UiUtils.setScreenWidth(width);
        g.setColor(3815506);
        g.fillRect(0, 0, width, height);

        TextFont normal = unnamed.UiUtils.getNormalFont();
        TextFont bold = unnamed.UiUtils.getBoldFont();

        g.setColor(16777215);
        bold.drawText(g, unnamed.UiUtils.ellipsize(bold, title, width - 12),
                width / 2, 10, Graphics.HCENTER | Graphics.TOP);

        int cursorY = 40;
        TextFont lineFont = unnamed.UiUtils.getNormalFont();
        int lineHeight = lineFont.getHeight() + 2;
        // The logo must fit the width and leave room for three status lines below it. E.g. with
        // height 320, a line height of 16 and a logo 200 tall: 40 + 200 + 12 + 48 = 300, which
        // fits.
        boolean showLogo = logo != null && logo.getWidth() <= width
                && (cursorY + logo.getHeight() + 12 + 3 * lineHeight <= height);
        if (showLogo) {
            int lx = (width - logo.getWidth()) / 2;
            g.drawImage(logo, lx, cursorY, Graphics.LEFT | Graphics.TOP);
            cursorY += logo.getHeight() + 12;
        }

        g.setColor(15262177);
        String text = status;
        int start = 0;
        int length = text.length();
        int lineY = cursorY;
        // Splits status on '\n' and ellipsizes each line to width minus 16. Because of the <=
        // test, a trailing newline draws an extra empty line: "a\n" gives "a" and "".
        while (start <= length) {
            int newlineIndex = text.indexOf('\n', start);
            if (newlineIndex < 0) {
                newlineIndex = length;
            }
            String line = text.substring(start, newlineIndex);
            lineFont.drawText(g, unnamed.UiUtils.ellipsize(lineFont, line, width - 16),
                    width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
            lineY += lineHeight;
            if (newlineIndex == length) {
                break;
            }
            start = newlineIndex + 1;
        }

        g.setColor(10130600);
        // The bottom note sits 8 pixels above the lower edge, whatever the status height.
        normal.drawText(g, "подключаюсь…", width / 2,
                height - normal.getHeight() - 8, Graphics.HCENTER | Graphics.TOP);
    }
}
