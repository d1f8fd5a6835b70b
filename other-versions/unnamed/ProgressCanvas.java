/*
 * Draws a title, a subtitle and optional transfer stats on a full-screen canvas that its own
 * thread redraws while it is visible. showNotify starts that thread, and hideNotify ends its loop
 * through the shared volatile running flag. The Cancel command sets a local cancelled flag, raises
 * the global TransferStatus flag and runs the caller's callback once. Each paint reads the stats
 * text and percentage straight from TransferStatus.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Канвас загрузки со строкой статуса. Когда
// {@link TransferStatus#enabled} == true, снизу показывается строка
// вида `"Скачиваю фото… 24/180 КБ · 82 КБ/с"` и тонкая полоса прогресса,
// рисующаяся только если известен `bytesTotal`.
public final class ProgressCanvas extends Canvas implements Runnable, CommandListener {

    private final String title;
    private final String subtitle;
    private final Runnable onCancel;
    private final Command cancelCmd = new Command("Отмена", Command.CANCEL, 1);
    private volatile boolean running;
    /**
     * Makes commandAction act only on the first Cancel press, and makes paint show the cancel
     * notice once it is set.
     */
    private volatile boolean cancelled;

    /**
     * Окно «Скачиваю…». Команда «Отмена» добавляется, только если
     * передан {@code onCancel}.
     */
    public ProgressCanvas(String title, String subtitle, Runnable onCancel) {
        this.title = (title == null) ? "" : title;
        this.subtitle = (subtitle == null) ? "" : subtitle;
        this.onCancel = onCancel;
        if (onCancel != null) {
            addCommand(cancelCmd);
            setCommandListener(this);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cancelCmd && !cancelled) {
            cancelled = true;
            // Ставим флажок отмены для текущего скачивания.
            TransferStatus.cancel();
            if (onCancel != null) onCancel.run();
            repaint();
        }
    }

    protected void showNotify() {
        running = true;
        // Each showing starts a fresh thread, which exits on its first check after hideNotify
        // clears running.
        new Thread(this).start();
    }

    protected void hideNotify() {
        running = false;
    }

    public void run() {
        // Лёгкая анимация: перерисовка раз в 400 мс, пока канвас виден.
        while (running) {
            repaint();
            try {
                Thread.sleep(400);
            } catch (InterruptedException ignore) {
                break;
            }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x3A3852);
        g.fillRect(0, 0, w, h);

        g.setColor(0xFFFFFF);
        Font font = Font.getDefaultFont();
        // Puts the title one line plus 10 px above centre, so the subtitle, the cancel notice and
        // the stats stack below it.
        int baseY = h / 2 - font.getHeight() - 10;
        drawCenteredText(g, font, title, baseY, w);

        g.setColor(0xE8E1E1);
        drawCenteredText(g, font, subtitle, baseY + font.getHeight() + 6, w);

        if (cancelled) {
            drawCenteredText(g, font, "Отмена…", baseY + 2 * font.getHeight()
                    + 10, w);
        }

        // Строка статистики обмена + полоса — только если показ включён.
        if (TransferStatus.enabled) {
            String stats = TransferStatus.describe();
            // Empty stats mean no transfer is active, so animated dots fill the line instead.
            if (stats.length() == 0) stats = loadingDots();
            int yStats = baseY + 2 * font.getHeight() + 14;
            drawCenteredText(g, font, stats, yStats, w);

            // Полоса прогресса: рисуется только при известном общем размере.
            int pct = TransferStatus.getPercent();
            if (pct >= 0) {
                int barW = w - 40;
                int by = yStats + font.getHeight() + 4;
                g.setColor(0x2D2D3A);
                g.fillRect(20, by, barW, 6);
                g.setColor(0xD5AE96);
                // The fill scales with the percentage: on a 240 px screen the bar is 200 px, and
                // 82% fills 164 px.
                g.fillRect(20, by, barW * pct / 100, 6);
            }
        }
    }

    private static String loadingDots() {
        // The phase cycles 0 to 3 every 400 ms, giving 0 to 3 dots padded with spaces to a fixed
        // three characters.
        int phase = (int) ((System.currentTimeMillis() / 400L) % 4L);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 3; i++) b.append(i < phase ? '.' : ' ');
        return b.toString();
    }

    private static void drawCenteredText(Graphics g, Font font, String s, int y, int w) {
        if (s == null) return;
        String text = s;
        int maxW = w - 16;
        // Простейший эллипсис по ширине.
        if (font.stringWidth(text) > maxW) {
            // Trims one char at a time until the text plus "..." fits within an 8 px margin on
            // each side, stopping at one char even if it is still too wide.
            while (text.length() > 1
                    && font.stringWidth(text + "...") > maxW) {
                text = text.substring(0, text.length() - 1);
            }
            text = text + "...";
        }
        g.drawString(text, w / 2, y, Graphics.TOP | Graphics.HCENTER);
    }
}
