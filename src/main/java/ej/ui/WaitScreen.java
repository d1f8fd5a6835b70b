/*
 * Draws a full-screen wait screen with a title, a message and, when Progress is enabled, a
 * progress line and bar. showNotify and hideNotify start and stop a thread that repaints every 400
 * ms, so the dots and progress keep moving only while the screen is visible. A cancel command is
 * added only when a callback is supplied. The first press cancels Progress, runs the callback and
 * shows a cancel note; the `asked` flag ignores later presses.
 */
package ej.ui;

import ej.util.Progress;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Standalone full-screen wait screen with animated dots and optional cancel. */
public final class WaitScreen extends Canvas implements Runnable, CommandListener {
    private final String title;
    private final String message;
    private final Runnable onCancel;
    private final Command cancel = new Command("Отмена", Command.CANCEL, 1);
    private volatile boolean running;
    /**
     * Set on the first cancel, so Progress.cancel and the callback run once even if the command is
     * chosen again.
     */
    private volatile boolean asked;

    public WaitScreen(String title, String message) {
        this(title, message, null);
    }

    public WaitScreen(String title, String message, Runnable onCancel) {
        this.title = title == null ? "" : title;
        this.message = message == null ? "" : message;
        this.onCancel = onCancel;
        if (onCancel != null) {
            addCommand(cancel);
            setCommandListener(this);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cancel && !asked) {
            asked = true;
            Progress.cancel();
            if (onCancel != null) onCancel.run();
            repaint();
        }
    }

    protected void showNotify() {
        running = true;
        // Each time the screen is shown a new thread starts; hideNotify clears `running`, which
        // ends the loop.
        new Thread(this).start();
    }

    protected void hideNotify() {
        running = false;
    }

    public void run() {
        while (running) {
            repaint();
            try { Thread.sleep(400L); } catch (InterruptedException e) { return; }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(SiteTheme.BG);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        Font font = Font.getDefaultFont();
        int cy = h / 2 - font.getHeight() - 10;
        drawCentered(g, font, title, cy, w);
        g.setColor(SiteTheme.TEXT);
        drawCentered(g, font, message, cy + font.getHeight() + 6, w);
        if (asked) drawCentered(g, font, "Отмена…", cy + 2 * font.getHeight() + 10, w);
        if (Progress.enabled) {
            String pd = Progress.describe();
            // With no description from Progress, animated dots fill the line.
            if (pd.length() == 0) pd = dots();
            int py = cy + 2 * font.getHeight() + 14;
            drawCentered(g, font, pd, py, w);
            int pct = Progress.percent();
            // A negative percent means there is no known total, and then no bar is drawn.
            if (pct >= 0) {
                int bw = w - 40;
                int by = py + font.getHeight() + 4;
                g.setColor(SiteTheme.PANEL_DARK);
                g.fillRect(20, by, bw, 6);
                g.setColor(SiteTheme.ACCENT);
                // The filled part scales with the percent; for a 240-pixel screen the bar is 200
                // px wide, so 45% fills 90 px.
                g.fillRect(20, by, bw * pct / 100, 6);
            }
        }
    }

    private static String dots() {
        // Cycles through 0 to 3 dots every 400 ms and pads to three characters, so the centered
        // text keeps its width; at 1000 ms the phase is 2, giving "..".
        int phase = (int) (System.currentTimeMillis() / 400L) % 4;
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 3; i++) b.append(i < phase ? '.' : ' ');
        return b.toString();
    }

    private static void drawCentered(Graphics g, Font font, String text, int y, int w) {
        if (text == null) return;
        int max = w - 16;
        if (font.stringWidth(text) > max) {
            // Removes characters from the end until the text plus the ellipsis fits within w − 16,
            // but always keeps at least one character.
            while (text.length() > 1 && font.stringWidth(text + "...") > max) {
                text = text.substring(0, text.length() - 1);
            }
            text += "...";
        }
        g.drawString(text, w / 2, y, Graphics.TOP | Graphics.HCENTER);
    }
}
