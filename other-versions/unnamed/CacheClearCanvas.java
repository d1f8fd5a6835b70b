/*
 * Shows a progress screen while a background thread clears the cache, and lets the user ask it to
 * stop. start5 records the start time, shows the canvas and starts a CacheClearTask thread, which
 * passes this canvas to CacheManager.clearAll as its ProgressListener. The worker thread writes
 * the progress fields while the UI thread paints them, which is why those fields are volatile.
 * When clearAll returns, the task stores the final counts, sets finished and queues showResult
 * onto the UI thread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Экран очистки кэша: показывает прогресс-бар и позволяет остановить очистку.
 */
public final class CacheClearCanvas extends Canvas implements ProgressListener, CommandListener {
 MainApp host;
 private final Displayable previous;

 private final Command cancelCommand = new Command("Отмена", Command.CANCEL, 1);

 /**
  * Shared between the worker thread and the UI thread; volatile so that paint and showResult see
  * the latest values without locking.
  */
 private volatile int progressDone;
 volatile int progressTotal;
 private volatile boolean stopRequested;
 volatile boolean finished;
 /**
  * Set by start5 and used for the elapsed seconds in both paint and showResult.
  */
 long startTime;
 /**
  * Written by CacheClearTask from clearAll's result before showResult runs.
  */
 int deletedCount;
 /**
  * Time of the last repaint, used to throttle repaints in setProgress. It starts at 0, so the
  * first call always repaints.
  */
 private long lastRepaint;

 public CacheClearCanvas(MainApp host, Displayable previous) {
  this.host = host;
  this.previous = previous;
  addCommand(cancelCommand);
  setCommandListener(this);
 }

 public void start5() {
  startTime = System.currentTimeMillis();
  host.setScreen(this);
  new Thread(new CacheClearTask(this)).start();
 }

 void showResult() {
  long elapsed = (System.currentTimeMillis() - startTime) / 1000L;
  String msg;
  // Shows the stopped message only if something was really left behind. For example, if Cancel was
  // pressed but 10 of 10 files were deleted, the normal success text is shown.
  if (stopRequested && deletedCount < progressTotal) {
   msg = new StringBuffer()
           .append("Остановлено: удалено ").append(deletedCount).append(" из ").append(progressTotal).append(" файлов.")
           .toString();
  } else if (progressTotal == 0) {
   msg = "Кэш уже пуст.";
  } else {
   msg = new StringBuffer()
           .append("Кэш очищен: ").append(deletedCount).append(" файлов за ").append(elapsed).append(" с.")
           .toString();
  }
  host.showInfo("Кэш", msg, previous);
 }

 public void setProgress(int current, int total) {
  progressDone = current;
  progressTotal = total;
  long now = System.currentTimeMillis();
  // Repaints at most every 150 ms, but the final update, where current equals total, always
  // repaints. For example, calls at 1000, 1050 and 1160 ms repaint at 1000 and 1160.
  if (current == total || now - lastRepaint >= 150L) {
   lastRepaint = now;
   repaint();
  }
 }

 public boolean isCancelled() {
  return stopRequested;
 }

 public void commandAction(Command command, Displayable displayable) {
  // Once finished is set, the counts are final, so a late Cancel cannot mark a completed run as
  // stopped.
  if (command == cancelCommand && !finished) {
   stopRequested = true;
   repaint();
  }
 }

 protected void paint(Graphics g) {
  int width = getWidth();
  int height = getHeight();
  UiUtils.setScreenWidth(width);
  UiUtils.fillBackground(g, width, height);

  TextFont bold = UiUtils.getBoldFont();
  TextFont rg = UiUtils.getNormalFont();

  g.setColor(16777215);
  bold.drawText(g, "Очистка кэша", width / 2, height / 2 - 48,
          Graphics.TOP | Graphics.HCENTER);

  int barWidth = width - 40;
  int barHeight = 14;
  int barX = 20;
  // Places the bar so that its bottom edge sits on the vertical centre of the screen.
  int barY = height / 2 - barHeight;

  g.setColor(3026234);
  g.fillRect(barX, barY, barWidth, barHeight);
  // Reads the volatile total once, so the zero check and the division use the same value even if
  // the worker updates it mid-paint.
  int total = progressTotal;
  // Multiplies in long to avoid int overflow. For example, a 200 px bar with 30 of 120 files done
  // gives 200*30/120 = 50 px filled.
  int filled = total > 0 ? (int) ((long) barWidth * (long) progressDone / (long) total) : 0;
  g.setColor(14003862);
  g.fillRect(barX, barY, filled, barHeight);
  g.setColor(5526138);
  g.drawRect(barX, barY, barWidth, barHeight);

  g.setColor(15262177);
  // A total of 0 here means the worker has not yet reported a file count.
  String progressText = total > 0
          ? new StringBuffer().append(progressDone).append(" из ").append(total).append(" файлов").toString()
          : "Читаю список файлов…";
  rg.drawText(g, progressText, width / 2, barY + barHeight + 8,
          Graphics.TOP | Graphics.HCENTER);

  long elapsed = (System.currentTimeMillis() - startTime) / 1000L;
  g.setColor(10130600);
  rg.drawText(g,
          stopRequested ? "Останавливаю…" : new StringBuffer().append("Прошло ").append(elapsed).append(" с").toString(),
          width / 2, barY + barHeight + 8 + rg.getHeight() + 6,
          Graphics.TOP | Graphics.HCENTER);

  rg.drawText(g, "Карта памяти медленная, подождите",
          width / 2, height - rg.getHeight() - 8,
          Graphics.TOP | Graphics.HCENTER);
 }
}
