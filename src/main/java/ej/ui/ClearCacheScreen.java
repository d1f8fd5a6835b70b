/*
 * Shows a progress screen while AttachmentCache.clearParallel clears the attachment cache on a
 * background thread with four workers and reports back through this screen as its ClearListener.
 * start() must be called after construction: it stamps the start time, displays the canvas and
 * launches the thread. When clearing returns, the final counts are stored and finish() is queued
 * onto the UI thread with callSerially, which then shows the summary alert. The volatile counters
 * and flags are shared between the worker threads, the Cancel command and paint().
 */
package ej.ui;

import ej.App;
import ej.io.AttachmentCache;
import ej.io.AttachmentCache.ClearListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Фоновая очистка кэша вложений с прогрессом и отменой.
 *
 * <p>Чистка запускается в фоновом потоке и идёт параллельно
 * ({@link AttachmentCache#clearParallel}), а прогресс (удалено / всего)
 * перерисовывается на экране полосой. Кнопка «Отмена» мягко прерывает очистку;
 * по окончании показывается итог: сколько файлов удалено и за сколько.
 */
public final class ClearCacheScreen extends Canvas implements ClearListener, CommandListener {

    /**
     * Passed to clearParallel as its worker count.
     */
    private static final int WORKERS = 4;
    /** Минимальный период перерисовки полосы прогресса, мс, чтобы не душить UI. */
    private static final long REPAINT_MS = 150;

    private final App app;
    private final Displayable back;
    private final Command cancel = new Command("Отмена", Command.CANCEL, 1);

    /**
     * Written in progress() by the worker threads and read by paint(), hence volatile; total is
     * overwritten once more by the final result in start().
     */
    private volatile int done;
    private volatile int total;
    private volatile boolean cancelled;
    private volatile boolean finished;

    /**
     * Only the clearing thread and the UI thread touch these; began is set before the thread
     * starts, so paint() and finish() measure elapsed time from it.
     */
    private long began;
    private long lastRepaint;
    private int deleted;

    public ClearCacheScreen(App app, Displayable back) {
        this.app = app;
        this.back = back;
        addCommand(cancel);
        setCommandListener(this);
    }

    public void start() {
        began = System.currentTimeMillis();
        app.show(this);
        new Thread(new Runnable() {
            public void run() {
                int[] r = AttachmentCache.clearParallel(ClearCacheScreen.this, WORKERS);
                // clearParallel returns {deleted, total}; finish() depends on both to choose its
                // message.
                deleted = r[0];
                total = r[1];
                // Once this is set, commandAction ignores Cancel, so a late press cannot change
                // the outcome shown.
                finished = true;
                app.display().callSerially(new Runnable() {
                    public void run() { finish(); }
                });
            }
        }).start();
    }

    /** Итог: сообщение об остановке, пустом кэше или числе удалённых файлов. */
    private void finish() {
        long sec = (System.currentTimeMillis() - began) / 1000L;
        String msg;
        // Example: cancelled after 30 of 100 files gives the "stopped, 30 of 100" message; if
        // Cancel came too late and all 100 were deleted, the success message is shown instead.
        if (cancelled && deleted < total) {
            msg = "Остановлено: удалено " + deleted + " из " + total + " файлов.";
        } else if (total == 0) {
            msg = "Кэш уже пуст.";
        } else {
            msg = "Кэш очищен: " + deleted + " файлов за " + sec + " с.";
        }
        app.alertThen("Кэш", msg, back);
    }

    // ---- AttachmentCache.ClearListener (рабочие потоки) ----

    public void progress(int d, int t) {
        done = d;
        total = t;
        long now = System.currentTimeMillis();
        // Repaints at most once per 150 ms, but always on the last update (d == t) so the bar ends
        // full.
        if (d == t || now - lastRepaint >= REPAINT_MS) {
            lastRepaint = now;
            repaint();
        }
    }

    public boolean cancelled() {
        return cancelled;
    }

    // ---- действия ----

    public void commandAction(Command c, Displayable d) {
        // Only raises the flag and repaints to show the stopping text; the clearing thread still
        // finishes and calls finish().
        if (c == cancel && !finished) {
            cancelled = true;
            repaint();
        }
    }

    // ---- отрисовка ----

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        SiteTheme.noteScreen(w);
        SiteTheme.background(g, w, h);

        BitmapFont b = SiteTheme.bold();
        BitmapFont f = SiteTheme.body();

        g.setColor(0xFFFFFF);
        b.draw(g, "Очистка кэша", w / 2, h / 2 - 48, Graphics.TOP | Graphics.HCENTER);

        // Полоса прогресса.
        int bx = 20;
        int by = h / 2 - 14;
        int bw = w - 40;
        int bh = 14;
        g.setColor(SiteTheme.PANEL_DARK);
        g.fillRect(bx, by, bw, bh);
        // Снимок счётчика: рабочие потоки могут менять его во время отрисовки.
        int tot = total;
        // total is read once so the zero check and the division use the same value; the long cast
        // keeps bw * done from overflowing. Example: width 240 gives bw = 200, and done 30 of 120
        // fills 50 pixels.
        int fill = tot > 0 ? (int) ((long) bw * done / tot) : 0;
        g.setColor(SiteTheme.ACCENT);
        g.fillRect(bx, by, fill, bh);
        g.setColor(SiteTheme.LINE);
        g.drawRect(bx, by, bw, bh);

        g.setColor(SiteTheme.TEXT);
        String line = tot > 0
                ? (done + " из " + tot + " файлов")
                : "Читаю список файлов…";
        f.draw(g, line, w / 2, by + bh + 8, Graphics.TOP | Graphics.HCENTER);

        long sec = (System.currentTimeMillis() - began) / 1000L;
        g.setColor(0x9A94A8);
        f.draw(g, cancelled ? "Останавливаю…"
                : ("Прошло " + sec + " с"),
                w / 2, by + bh + 8 + f.getHeight() + 6,
                Graphics.TOP | Graphics.HCENTER);

        f.draw(g, "Карта памяти медленная, подождите",
                w / 2, h - f.getHeight() - 8, Graphics.TOP | Graphics.HCENTER);
    }
}
