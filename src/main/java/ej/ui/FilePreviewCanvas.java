package ej.ui;

import ej.App;
import ej.util.MediaClock;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Полноэкранный предпросмотр файла: картинка (с масштабированием и панорамированием),
 * аудио/видео с прогрессом. При открытии автоматически начинается воспроизведение.
 */
public final class FilePreviewCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

  private final App app;
  private final Displayable back;
  /** Форма поста, которой вернуться по «Ок» (выбор сделан). */
  private final Displayable formBack;
  private final FileBrowserCanvas.Listener listener;

  private final Vector urls, names, kinds, sizes;
  private int index;

  private final Command pick = new Command("Прикрепить", Command.OK, 1);
  // «Играть/пауза» — только у аудио.
  private final Command playPause = new Command("Играть/пауза", Command.SCREEN, 2);
  private final Command backCommand = new Command("Назад", Command.BACK, 3);

  private Image image;            // для картинки
  private String error;

  // Масштаб картинки: 1 — целиком; больше — крупнее, листается ↑↓←→.
  private int zoom = 1;
  private int panX, panY;

  private Player player;          // для аудио
  private VideoControl video;
  private VolumeControl volume;   // громкость плеера, если движок её отдаёт
  private final MediaClock clock = new MediaClock(); // запасная позиция, если плеер её не отдаёт
  private String status = "";
  private boolean paused;
  private volatile boolean alive = true;

  // Видео, проигрываемое поверх этого Canvas.
  private LocalVideo local;
  // Остановка видео идёт в фоне: пока stopping, все клавиши и действия блокированы, чтобы
  // повторное нажатие не запускало второй останов ещё живого кадра.
  private volatile boolean stopping;
  // Пользователь нажал клавишу во время остановки: больше не ждём, пока видео освободится.
  private volatile boolean forceStop;
  private boolean exited; // уход с формы уже обрабатывался (защита от двойного «Назад»)

  /** @param formBack форма, в которую вернуться после «Ок». @param index текущий индекс. */
  public FilePreviewCanvas(App app, Displayable back, Displayable formBack,
                           FileBrowserCanvas.Listener listener,
                           Vector urls, Vector names, Vector kinds, Vector sizes, int index) {
    this.app = app;
    this.back = back;
    this.formBack = formBack;
    this.listener = listener;
    this.urls = urls;
    this.names = names;
    this.kinds = kinds;
    this.sizes = sizes;
    this.index = index;

    addCommand(pick);
    addCommand(backCommand);
    setCommandListener(this);

    // The file is opened before the background thread starts, so the first frame already has
    // image, player or video state.
    open();                    // сразу начинаем воспроизведение при открытии
    updateCommands();
    new Thread(this).start();  // фон: перерисовка и прогресс в заголовке
  }

  private String url() { return (String) urls.elementAt(index); }
  private String name() { return (String) names.elementAt(index); }
  private int kind() { return ((Integer) kinds.elementAt(index)).intValue(); }
  private int size() { return ((Integer) sizes.elementAt(index)).intValue(); }

  /** Открывает текущий файл по kind и начинает воспроизведение (для аудио/видео). */
  private void open() {
    // The old LocalVideo reference is dropped here, before a new file's player is created.
    local = null;
    releasePlayer();
    image = null;
    error = null;
    resetZoom();
    status = "";
    int k = kind();
    if (k == 0) { // картинка
      image = FileBrowserCanvas.preview(url(), size());
      if (image == null) error = "Превью недоступно";
      return;
    }
    if (k == 2) { // видео
      // Видео стартует сразу, если экран уже показан.
      if (isShown()) startVideo();
      return;
    }
    // Аудио.
    try {
      player = Manager.createPlayer(url());
      player.addPlayerListener(this);
      // realize and prefetch come before start. Any failure is shown as the exception class name,
      // and the half-opened player is released.
      player.realize();
      player.prefetch();
      player.start();
      paused = false;
      clock.startAt(0); // старт воспроизведения — точка отсчёта позиции
      grabVolume();      // подхватить VolumeControl
      status = "";
    } catch (Throwable t) {
      status = "Не открывается: " + t.getClass().getName();
      releasePlayer();
    }
  }

  /** Берёт VolumeControl у только что созданного плеера, если движок его отдаёт. */
  private void grabVolume() {
    try {
      volume = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
    } catch (Throwable t) {
      volume = null;
    }
  }

  private void releasePlayer() {
    if (player != null) {
      // Each step has its own try so that one failed call does not skip closing the player.
      try { player.stop(); } catch (Throwable ignore) {}
      try { player.deallocate(); } catch (Throwable ignore) {}
      try { player.close(); } catch (Throwable ignore) {}
    }
    player = null;
    video = null;
    volume = null;
  }

  private void resetZoom() { zoom = 1; panX = 0; panY = 0; }

  /** Листать файлы по кругу: останавливает видео и открывает соседний файл. */
  private void step(final int delta) {
    if (urls.size() < 2) return;
    stopThen(new Runnable() {
      public void run() {
        // The index changes only after the video has stopped, so a slow stop never opens the
        // neighbouring file early. The index wraps around at both ends.
        index += delta;
        if (index < 0) index = urls.size() - 1;
        if (index >= urls.size()) index = 0;
        open();
        updateCommands();
        repaint();
      }
    });
  }

  /** «Играть/пауза» видна только у аудио. */
  private void updateCommands() {
    if (kind() == 1) addCommand(playPause); else removeCommand(playPause);
  }

  /** Высота верхней и нижней полос, которые не закрывает видео. */
  private int topBar() { return SiteTheme.body().getHeight() + 4; }
  /**
   * The bottom bar holds two text lines, which leaves room for the hint and the time line.
   */
  private int bottomBar() { return SiteTheme.body().getHeight() * 2 + 10; }

  /** Запускает видео: каждый раз создаётся новый LocalVideo. */
  private void startVideo() {
    stopping = false;
    local = new LocalVideo(this, url(), topBar(), bottomBar());
    local.start();
  }

  /**
   * Останавливает видео в фоне и запускает {@code runnable} только после остановки
   * (не дольше 5 с или до нажатия клавиши). Без видео {@code runnable} выполняется сразу.
   */
  private void stopThen(final Runnable runnable) {
    final LocalVideo video = kind() == 2 ? local : null;
    // With no video, or one already torn down, the action runs at once on the calling thread.
    if (video == null || video.isTorn()) { // картинка или уже отпущено — ждать нечего
      runnable.run();
      return;
    }
    // A second request during a stop does not start another stop. It only tells the waiting thread
    // to stop waiting.
    if (stopping) { forceStop = true; return; }
    stopping = true;
    forceStop = false;
    video.stopPlaying();
    repaint();           // надпись «Останавливаю…»
    new Thread(new Runnable() {
      public void run() {
        // Ждём, пока видео освободится, не дольше 5 с или до нажатия клавиши.
        long end = System.currentTimeMillis() + 5000;
        while (!forceStop && video.isBusy() && System.currentTimeMillis() < end) pause(50);
        // Короткая пауза перед продолжением, если пользователь не торопит.
        if (!forceStop) pause(350);
        // The release and the follow-up action run on the UI thread, in order with painting and
        // key events. local is cleared only after release().
        app.display().callSerially(new Runnable() {
          public void run() {
            video.release();
            stopping = false;
            local = null;
            runnable.run();
          }
        });
      }
    }).start();
  }

  private static void pause(long millis) {
    try { Thread.sleep(millis); } catch (InterruptedException ignore) {}
  }

  /** Уход с экрана после остановки видео; выполняется не больше одного раза. */
  private void leaveAfterStop(final Runnable runnable) {
    stopThen(new Runnable() {
      public void run() {
        // stopThen may run the action more than once, for example when two presses both find the
        // video already torn down. This flag makes the exit happen only once.
        if (exited) return;
        exited = true;
        alive = false;
        runnable.run();
      }
    });
  }

  /** Если видео было остановлено уходом формы, но теперь мы вернулись — поднимаем его заново. */
  protected void showNotify() {
    // The video is restarted only if the screen was left without choosing and no stop is in
    // progress. Otherwise a fresh LocalVideo would be started during teardown.
    if (kind() == 2 && local == null && !exited && !stopping) startVideo();
  }

  // ============================================================
  // Фон: периодическая перерисовка и прогресс в заголовке.
  // ============================================================
  public void run() {
    while (alive) {
      int k = kind();
      if (k == 2) {
        LocalVideo v = local;
        if (v != null && v.playing()) {
          // Во время видео перерисовываем только верхнюю и нижнюю полосы.
          repaint(0, 0, getWidth(), topBar());
          repaint(0, getHeight() - bottomBar(), getWidth(), bottomBar());
        }
      } else {
        repaint();
      }
      // The title is updated only while audio plays. After a pause or the end of media it keeps
      // the last value.
      if (player != null && !paused && k != 2) {
        long total = durationMs();
        if (total > 0) {
          // The estimated length can be shorter than the real position, so the percentage is
          // clamped to 0..100.
          int pct = (int) (positionMs() * 100 / total);
          if (pct < 0) pct = 0;
          if (pct > 100) pct = 100;
          setTitle(pct + "% · " + name());
        } else {
          setTitle(name());
        }
      }
      // An interrupt ends the background loop the same way alive = false does.
      try { Thread.sleep(k == 2 ? 1000 : 500); } catch (InterruptedException e) { break; }
    }
  }

  /** Полная длительность, мс: точная от MMAPI, а если он молчит — по размеру и пресету. */
  private long durationMs() {
    try {
      // getDuration is in microseconds and is negative when unknown, so only a positive value in
      // milliseconds is used. Otherwise the length is estimated from the file size and the preset
      // bitrate.
      long d = player.getDuration() / 1000L;
      if (d > 0) return d;
    } catch (Throwable ignore) {}
    int kbit = (kind() == 2)
        ? MediaClock.kbit(app.settings().videoPreset)
        : MediaClock.kbit(app.settings().audioPreset);
    return MediaClock.estimateMillis(size(), kbit);
  }

  /** Текущая позиция, мс: от MMAPI, а если он молчит — по своим часам. */
  private long positionMs() {
    try {
      // A position of 0 is treated as no answer, so at the very start the fallback clock is used
      // instead.
      long p = player.getMediaTime() / 1000L;
      if (p > 0) return p;
    } catch (Throwable ignore) {}
    return clock.position();
  }

  protected void keyPressed(int code) {
    // Любая клавиша во время останова — больше не ждём освобождения видео.
    if (stopping) { forceStop = true; return; }
    int game = 0;
    // getGameAction throws for codes with no game action. game then stays 0, so only the digit
    // checks can match.
    try { game = getGameAction(code); } catch (IllegalArgumentException ignore) {}

    if (kind() == 0) {
      // Zoom stays within 1..4, and each change resets the pan to the top-left corner.
      if (code == KEY_STAR) { zoom = zoom > 1 ? zoom - 1 : 1; panX = 0; panY = 0; }
      else if (code == KEY_POUND || code == '#') { zoom = zoom < 4 ? zoom + 1 : 4; panX = 0; panY = 0; }
      else if (game == LEFT || code == '4') { if (zoom > 1) panX -= 12; else step(-1); }
      else if (game == RIGHT || code == '6') { if (zoom > 1) panX += 12; else step(1); }
      else if (game == UP || code == '2') panY -= 12;
      else if (game == DOWN || code == '8') panY += 12;
      else if (game == FIRE) choose();
    } else {
      if (game == LEFT || code == '4') step(-1);
      else if (game == RIGHT || code == '6') step(1);
      else if (game == FIRE || code == -5) choose();
    }
    repaint();
  }

  /** Воспроизведение/пауза Manager-плеера. */
  private void toggle() {
    if (player == null) return;
    try {
      if (paused) { player.start(); paused = false; clock.resume(); }
      else { player.stop(); paused = true; clock.pause(); }
    } catch (Throwable ignore) {}
    repaint();
  }

  /** Прячет видеослой перед уходом на форму. */
  private void hideVideo() {
    if (video != null) { try { video.setVisible(false); } catch (Throwable ignore) {} }
  }

  private void choose() {
    // Останавливаем видео, затем отдаём выбранный файл слушателю и возвращаемся на форму.
    leaveAfterStop(new Runnable() {
      public void run() {
        alive = false;
        hideVideo();
        releasePlayer();
        listener.picked(url(), name(), size(), image);
        if (formBack != null) app.show(formBack); else if (back != null) app.show(back);
      }
    });
  }

  public void playerUpdate(Player p, String event, Object data) {
    if (PlayerListener.END_OF_MEDIA.equals(event)) {
      // After the end of media, paused = true makes the next play/pause call start the player
      // again.
      paused = true;
      clock.stop(); // медиа доиграло: замораживаем позицию на конце
    }
    repaint();
  }

  public void commandAction(Command c, Displayable d) {
    if (stopping) { forceStop = true; return; } // см. keyPressed
    if (c == pick) choose();
    else if (c == playPause) toggle();
    else if (c == backCommand) leaveAfterStop(new Runnable() {
      public void run() {
        alive = false;
        hideVideo();
        releasePlayer();
        if (back != null) app.show(back);
      }
    });
  }

  // ============================================================
  // Рисование
  // ============================================================
  protected void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    // Если видео играет — фон рисуем только вокруг его кадра, сам кадр не трогаем.
    LocalVideo activeVideo = (kind() == 2) ? local : null;
    if (activeVideo != null && activeVideo.playing() && activeVideo.videoW() > 0) {
      int vx = activeVideo.videoX(), vy = activeVideo.videoY();
      int vw = activeVideo.videoW(), vh = activeVideo.videoH();
      // The frame is left untouched: only the four bands around it are filled, and bands of zero
      // size are skipped. The clip is then reset to the whole screen for the text below.
      paintBackground(g, w, h, 0, 0, w, vy);                              // верхняя полоса
      paintBackground(g, w, h, 0, vy + vh, w, h - vy - vh);               // нижняя полоса
      paintBackground(g, w, h, 0, vy, vx, vh);                            // левая
      paintBackground(g, w, h, vx + vw, vy, w - vx - vw, vh);             // правая
      g.setClip(0, 0, w, h);
    } else {
      SiteTheme.background(g, w, h);
    }

    BitmapFont font = SiteTheme.body();
    int topY = font.getHeight() + 4;

    // Заголовок — ограничен по ширине (длинное имя не уезжает за экран).
    g.setColor(SiteTheme.PANEL);
    g.fillRect(0, 0, w, topY);
    g.setColor(SiteTheme.TEXT);
    String head = (index + 1) + "/" + urls.size() + "  " + name();
    font.draw(g, SiteTheme.ellipsize(font, head, w - 12), w / 2, 2, Graphics.HCENTER | Graphics.TOP);

    int kind = kind();
    if (kind == 0) {
      if (image != null) {
        if (zoom <= 1) {
          // An image larger than the screen is pinned to the top-left corner instead of getting a
          // negative offset.
          int ix = (w - image.getWidth()) / 2;
          int iy = topY + (h - topY - image.getHeight()) / 2;
          g.drawImage(image, ix < 0 ? 0 : ix, iy < 0 ? 0 : iy, Graphics.TOP | Graphics.LEFT);
        } else {
          drawZoom(g, image, w, topY, h);
        }
      } else {
        g.setColor(SiteTheme.TEXT);
        font.draw(g, error == null ? "Загрузка…" : error, w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
      }
    } else if (kind == 2) {
      // Само видео рисует LocalVideo поверх этой Canvas; тут только строки состояния/ошибки.
      paintVideoInfo(g, font, w, h, activeVideo);
    } else {
      // Аудио: прогрессбар со временем.
      long total = durationMs();
      long pos = positionMs();
      int py = h - font.getHeight() * 3 - 10;
      if (total > 0) {
        // The position is capped at the length so the bar never grows past its track.
        if (pos > total) pos = total;
        int pct = (int) (pos * 100 / total);
        int bw = w - 32;
        g.setColor(SiteTheme.PANEL_DARK);
        g.fillRect(16, py, bw, 5);
        g.setColor(SiteTheme.ACCENT);
        g.fillRect(16, py, bw * pct / 100, 5);
        g.setColor(SiteTheme.TEXT);
        font.draw(g, time(pos) + " / " + time(total), w / 2, py + 8, Graphics.HCENTER | Graphics.TOP);
      }
      if (status.length() > 0) {
        g.setColor(SiteTheme.DANGER);
        font.draw(g, SiteTheme.ellipsize(font, status, w - 16), w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
      }
    }

    // Подсказка управления внизу экрана.
    String hint;
    if (kind == 0) hint = "OK — выбрать · * / # — масштаб · влево/вправо — файлы";
    else if (kind == 2) hint = "OK — прикрепить · Назад — стоп";
    else hint = "OK — выбрать · влево/вправо — файлы";

    SiteTheme.hint(g, w, h, hint);
  }

  private void paintBackground(Graphics g, int w, int h, int x, int y, int width, int height) {
    if (width <= 0 || height <= 0) return;
    g.setClip(x, y, width, height);
    SiteTheme.background(g, w, h);
  }

  /** Строки состояния видео: время, ошибка или ход открытия/остановки. */
  private void paintVideoInfo(Graphics g, BitmapFont font, int w, int h, LocalVideo activeVideo) {
    String info;
    int textColor = SiteTheme.TEXT;
    if (stopping) {
      info = "Останавливаю…";
    } else if (activeVideo == null) {
      info = "Открываю…";
    } else if (activeVideo.failed()) {
      info = activeVideo.status();
      textColor = SiteTheme.DANGER;
    } else if (activeVideo.playing()) {
      long total = activeVideo.durationMs();
      long pos = activeVideo.positionMs();
      if (total > 0 && pos > total) pos = total;
      info = total > 0 ? time(pos) + " / " + time(total) : time(pos);
    } else if (activeVideo.ended()) {
      info = "Воспроизведено до конца";
    } else {
      info = activeVideo.status();
    }
    int infoY = h - bottomBar() + 2;
    g.setColor(textColor);
    if (activeVideo != null && activeVideo.failed()) {
      drawWrapped(g, font, info, w, h / 2 - font.getHeight());
    } else if (activeVideo != null && activeVideo.playing() && !stopping) {
      font.draw(g, info, w / 2, infoY, Graphics.HCENTER | Graphics.TOP);
    } else {
      font.draw(g, SiteTheme.ellipsize(font, info, w - 12), w / 2,
          activeVideo != null && !activeVideo.playing() ? h / 2 : infoY, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /** Переносит длинный текст ошибки по словам, пока строки помещаются над нижней полосой. */
  private void drawWrapped(Graphics g, BitmapFont font, String text, int w, int y) {
    int lineH = font.getHeight() + 2;
    int start = 0;
    // Lines stop above the bottom bar, and any remaining text is dropped.
    while (start < text.length() && y < getHeight() - bottomBar()) {
      int end = start;
      int lastSpace = -1;
      while (end < text.length() && font.stringWidth(text.substring(start, end + 1)) <= w - 12) {
        if (text.charAt(end) == ' ') lastSpace = end;
        end++;
      }
      // Break at the last space when the line does not fit. A single character wider than the line
      // still advances by one, so the loop always moves forward.
      if (end < text.length() && lastSpace > start) end = lastSpace;
      if (end == start) end++;
      font.draw(g, text.substring(start, end).trim(), w / 2, y, Graphics.HCENTER | Graphics.TOP);
      start = end;
      y += lineH;
    }
  }

  /** Окно картинки при масштабе: вырезка по панорамированию, увеличенная до ширины экрана. */
  private void drawZoom(Graphics g, Image img, int w, int topY, int h) {
    int availH = h - topY - SiteTheme.body().getHeight() - 6;
    // At zoom 2 on a 240-pixel-wide screen, a 120-pixel-wide piece of the image is stretched to
    // 240.
    int srcW = w / zoom;
    int srcH = availH / zoom;
    if (srcW > img.getWidth()) srcW = img.getWidth();
    if (srcH > img.getHeight()) srcH = img.getHeight();
    // srcW and srcH are already capped at the image size, so these limits are never negative. The
    // clamps below keep the pan made by the arrow keys inside the image.
    int maxPanX = img.getWidth() - srcW;
    int maxPanY = img.getHeight() - srcH;
    if (panX < 0) panX = 0;
    if (panY < 0) panY = 0;
    if (panX > maxPanX) panX = maxPanX > 0 ? maxPanX : 0;
    if (panY > maxPanY) panY = maxPanY > 0 ? maxPanY : 0;

    // Each chunk covers 24 screen rows, which is at most ceil(24 / zoom) + 1 source rows. At zoom
    // 3 that is 9 rows, so with w = 240 (srcW = 80) the buffer holds 720 ints. Every zoom from 1
    // to 4 divides 24, so each chunk starts on a whole source row.
    final int CHUNK = 24; // рисуем по 24 строки экрана за раз, чтобы не держать весь кадр в памяти
    int[] row = new int[srcW * ((CHUNK + zoom - 1) / zoom + 1)];
    for (int outY = 0; outY < availH; outY += CHUNK) {
      int outH = CHUNK;
      if (outY + outH > availH) outH = availH - outY;
      int srcY = panY + outY / zoom;
      int needH = (CHUNK + zoom - 1) / zoom + 1;
      // Near the bottom of the image fewer source rows remain. getRGB must not read past the image
      // height, and the loop ends once none are left.
      if (srcY + needH > img.getHeight()) needH = img.getHeight() - srcY;
      if (needH <= 0) break;
      try {
        img.getRGB(row, 0, srcW, panX, srcY, srcW, needH);
      } catch (Throwable t) {
        return; // пиксели не прочитались — дальше не рисуем
      }
      int[] outRow = new int[w * outH];
      for (int y = 0; y < outH; y++) {
        int sy = y / zoom;
        // Clamp to the rows actually read, because needH may have been cut at the image edge.
        if (sy >= needH) sy = needH - 1;
        for (int x = 0; x < w; x++) {
          int sx = x / zoom;
          if (sx >= srcW) sx = srcW - 1;
          outRow[y * w + x] = row[sy * srcW + sx];
        }
      }
      g.drawImage(Image.createRGBImage(outRow, w, outH, true), 0, topY + outY, Graphics.TOP | Graphics.LEFT);
    }
  }

  private static String time(long ms) {
    // Example: 65000 ms gives "1:05". Negative values show as "0:00".
    long s = ms / 1000;
    if (s < 0) s = 0;
    long m = s / 60;
    s %= 60;
    return m + ":" + (s < 10 ? "0" : "") + s;
  }
}
