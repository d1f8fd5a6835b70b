package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

// Плеер видео внутри приложения. Режимы (поле `mode`):
//
//   * 1 — стриминг. Плеер создаётся напрямую из `url`. Если создать или
//     запустить плеер не удалось, переключаемся на локальное воспроизведение.
//
//   * 2 — только скачать файл в папку видео выбранного тома.
//     Плеер не запускается.
//
//   * остальные — локальный файл.
//       1) Если есть валидная копия в кэше (`cacheKey` непуст) — берём её.
//       2) Иначе качаем: в кэш, если задан ключ, иначе во временный файл.
//       3) Плеер проигрывается по локальному пути.
public final class VideoCanvas extends Canvas implements Runnable, CommandListener,
        PlayerListener {

    private final MainApp midlet;
    private final Displayable fromScreen;
    private final String url;
    private final String fileName;
    private final String infoText;
    private final int fileSize;
    private final int mode;
    private final AccessState creds;
    private final FileInfo info;

    private final Command backCmd = new Command("Назад", Command.BACK, 1);
    /**
     * Shares the BACK type with backCmd. Only one of the two is ever added, so the same soft key
     * switches between Stop and Back.
     */
    private final Command stopCmd = new Command("Стоп", Command.BACK, 1);
    private final Command saveCmd = new Command("Сохранить", Command.SCREEN, 2);
    private final Command settingsCmd = new Command("Настройки", Command.SCREEN, 4);

    private Player player;
    private VideoControl videoControl;
    private VolumeControl volumeControl;
    private String statusMsg = "Подготовка…";
    /**
     * Starts false. While a player exists and this is false, Back only stops playback instead of
     * leaving the screen.
     */
    private boolean paused;
    /**
     * Set by start() and cleared by the Back command. Clearing it ends RepaintTicker2 and tells
     * prepareLocalPlayback() to throw away a finished download.
     */
    private volatile boolean started;

    /** Локальный путь к скачанному (или взятому из кэша) файлу. */
    private String tempLocalPath = "";

    /** Ключ (путь) файла в кэше; пусто — кэш не используется. */
    private String cacheKey = "";

    /** Если true — файл лежит в кэше и при выходе не удаляется. */
    private boolean keepInCache;

    /** Собственный счётчик времени воспроизведения. */
    private final PlaybackClock clock = new PlaybackClock();

    /**
     * Уровень громкости для {@link VolumeControl}. Значение -1 означает
     * «не задан».
     */
    private int volumeLevel = -1;

    /** Идёт ли сейчас загрузка файла — для подсказки в UI. */
    private volatile boolean downloading;
    /**
     * Records which of backCmd/stopCmd is added, so each swap removes and adds a command exactly
     * once.
     */
    private boolean stopButtonVisible;

    public VideoCanvas(MainApp midlet, Displayable fromScreen, String url, String fileName,
                       String infoText, int fileSize, int mode, AccessState creds, FileInfo info) {
        this.midlet = midlet;
        this.fromScreen = fromScreen;
        this.url = url;
        this.fileName = fileName;
        // A null title becomes "Видео", so paint() never passes null to ellipsize.
        this.infoText = (infoText == null) ? "Видео" : infoText;
        this.fileSize = fileSize;
        this.mode = mode;
        this.creds = creds;
        this.info = info;
        // Back is shown first. showStopButton() swaps it for Stop once playback starts.
        addCommand(backCmd);
        addCommand(saveCmd);
        addCommand(settingsCmd);
        setCommandListener(this);
    }

    /**
     * Ключ кэша для скачанного файла. Устанавливается до вызова
     * {@link #start()}.
     */
    public void setCacheKey(String cacheKey) {
        // Null is stored as "", so the length() checks in run() never see null.
        this.cacheKey = (cacheKey == null) ? "" : cacheKey;
    }

    public void start() {
        // A repeated call is ignored while started is true. After Back clears the flag, a new call
        // would start both threads again.
        if (started) return;
        started = true;
        new Thread(this).start();
        // Репейнт раз в 350 мс, пока идёт загрузка — обновляет строку
        // прогресса (см. paint()). Поток живёт, пока канвас запущен.
        new Thread(new RepaintTicker2(this)).start();
    }

    private void showStopButton() {
        if (stopButtonVisible) return;
        removeCommand(backCmd);
        addCommand(stopCmd);
        stopButtonVisible = true;
    }

    private void showBackButton() {
        if (!stopButtonVisible) return;
        removeCommand(stopCmd);
        addCommand(backCmd);
        stopButtonVisible = false;
    }

    /**
     * Runs on the thread created by start(), so network and player calls that block stay off the
     * UI thread.
     */
    public void run() {
        // Режим 2 — только скачать.
        if (mode == 2) {
            downloadToStorage();
            repaint();
            return;
        }

        // Проверяем кэш (валидация по размеру).
        boolean fromCache = false;
        // fileSize is the size a cached copy must match to count as valid.
        if (cacheKey.length() > 0 && Downloader.isCachedFileValid(cacheKey, fileSize)) {
            tempLocalPath = cacheKey;
            keepInCache = true;
            fromCache = true;
            statusMsg = "Из кэша…";
        }

        // Режим 1 (стриминг): открываем плеер прямо из `url`. При любой
        // ошибке переключаемся на локальное воспроизведение.
        boolean streamOk = false;
        // A valid cached copy skips streaming even in mode 1.
        if (mode == 1 && !fromCache) {
            try {
                statusMsg = "Буферизация…";
                repaint();
                DiagLog.recordEvent("video", "create " + fileName);
                player = Manager.createPlayer(url);
                // The listener is attached before realize(), so buffering and error events from
                // the first steps are delivered.
                player.addPlayerListener(this);
                player.realize();
                // VideoControl is only available after realize(). The display mode must be set
                // before start(), so frames go to this canvas from the first one.
                initVideoDisplay();
                player.prefetch();
                player.start();
                clock.startAt(0L);
                paused = false;
                showStopButton();
                statusMsg = "";
                streamOk = true;
                DiagLog.recordEvent("video", "started streaming");
            } catch (Throwable t) {
                // Отбрасываем частично созданный плеер.
                DiagLog.recordEvent("video", "stream failed: " + t.getClass().getName());
                // releasePlayer() nulls player, so the local path below creates a fresh one
                // instead of reusing the failed instance.
                releasePlayer();
                System.gc();
                sleep(300);
            }
        }
        if (streamOk) {
            applyVolume();
            repaint();
            return;
        }

        // Остальное — локально (выбранный режим или фоллбек со стрима).
        prepareLocalPlayback();
        applyVolume();
        repaint();
    }

    /**
     * Подготовка и запуск локального воспроизведения: берём файл из кэша,
     * если там есть валидная копия. Иначе качаем — в кэш, если ключ задан,
     * иначе во временный файл. При выходе временный файл удаляется, а
     * кэш остаётся.
     */
    private void prepareLocalPlayback() {
        try {
            if (tempLocalPath.length() == 0) {
                downloading = true;
                statusMsg = "Скачиваю…";
                repaint();
                try {
                    // Checked again because this method is also entered from togglePause() when no
                    // player exists yet, not only from run().
                    if (cacheKey.length() > 0
                            && Downloader.isCachedFileValid(cacheKey, fileSize)) {
                        tempLocalPath = cacheKey;
                        keepInCache = true;
                        statusMsg = "Из кэша…";
                        DiagLog.recordEvent("video", "cache hit " + cacheKey);
                        repaint();
                    } else if (cacheKey.length() > 0) {
                        tempLocalPath = Downloader.download(url, cacheKey, fileSize);
                        keepInCache = true;
                        DiagLog.recordEvent("video", "cache fill " + cacheKey);
                        // Обслуживание кэша — в фоне.
                        new Thread(new CacheFillTask2(this)).start();
                    } else {
                        // Example: id "-100_200" and millis ending in 067890 give
                        // "ej2me-play--100200-67890.3gp".
                        String tempName = "ej2me-play-" + makeFileTag()
                                + '-' + (System.currentTimeMillis() % 1000000L) + ".3gp";
                        String tmpDir = FileStorage.createTempFolder();
                        tempLocalPath = Downloader.download(url, tmpDir + tempName, fileSize);
                    }
                } finally {
                    // Cleared even when the download throws, so RepaintTicker2 stops redrawing the
                    // progress line.
                    downloading = false;
                }
            }
            // Back was pressed while downloading. The screen has already been left, so the file is
            // deleted unless it is the cached copy, and no player is created.
            if (!started) {
                // Пользователь нажал «Назад», пока скачивание ещё шло.
                // Только cleanup: удаляем временный файл, не запускаем плеер.
                if (!keepInCache) Downloader.deleteFile(tempLocalPath);
                tempLocalPath = "";
                return;
            }
            statusMsg = "";
            repaint();
            // Даём GC отработать перед созданием плеера.
            System.gc();
            sleep(200);
            DiagLog.recordEvent("video", "create local " + tempLocalPath + " size=" + fileSize);
            player = Manager.createPlayer(tempLocalPath);
            player.addPlayerListener(this);
            player.realize();
            initVideoDisplay();
            player.prefetch();
            player.start();
            if (!started) { releasePlayer(); return; }
            paused = false;
            clock.startAt(0L);
            showStopButton();
            statusMsg = "";
            applyVolume();
            DiagLog.recordEvent("video", "started local");
        } catch (Throwable e) {
            downloading = false;
            showBackButton();
            statusMsg = "Ошибка: " + e.getClass().getName();
            DiagLog.recordError("video-fail", e);
        }
        repaint();
    }

    /**
     * Centres the video on the canvas. Example: canvas 240x320 and video 176x144 give x=32, y=88.
     * A video larger than the canvas is pinned to 0,0.
     */
    private void initVideoDisplay() {
        videoControl = (VideoControl) player.getControl("VideoControl");
        if (videoControl == null) return;
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
        int w = videoControl.getDisplayWidth();
        int h = videoControl.getDisplayHeight();
        int x = (getWidth() - w) / 2;
        int y = (getHeight() - h) / 2;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        try {
            // If placement fails, the video stays where the implementation put it; setVisible
            // still runs.
            videoControl.setDisplayLocation(x, y);
        } catch (Throwable ignore) {
        }
        videoControl.setVisible(true);
    }

    /**
     * Метка для имени временного файла: цифры и дефисы из id файла;
     * если их нет — хеш URL.
     */
    private String makeFileTag() {
        // Only digits and '-' are kept. Example: id "-100_200" gives "-100200". An id with neither
        // falls back to the URL hash.
        String base = (info != null && info.id != null) ? info.id : "";
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            if ((c >= '0' && c <= '9') || c == '-') b.append(c);
        }
        if (b.length() == 0) b.append(Math.abs(url.hashCode()));
        return b.toString();
    }

    /**
     * Находит {@link VolumeControl} и применяет сохранённый уровень.
     */
    private void applyVolume() {
        try {
            // The full interface name is tried first, then the short name. Either lookup may
            // throw, which is treated as no control.
            volumeControl = (VolumeControl)
                    player.getControl("javax.microedition.media.control.VolumeControl");
        } catch (Throwable ignore) {
            volumeControl = null;
        }
        if (volumeControl == null) {
            try {
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
            } catch (Throwable ignore) {
                volumeControl = null;
            }
        }
        // volumeLevel -1 leaves the player's own volume untouched.
        if (volumeControl != null && volumeLevel >= 0) {
            try {
                volumeControl.setLevel(volumeLevel);
            } catch (Throwable ignore) {
            }
        }
    }

    private void downloadToStorage() {
        try {
            downloading = true;
            statusMsg = "Скачиваю…";
            repaint();

            // The name depends only on the URL, so the same URL always yields the same base name
            // before uniqueFilePath() runs.
            String local = "ej2me" + Math.abs(url.hashCode()) + ".3gp";
            StorageVolume vol = FileStorage.pickVolume("videos",
                    midlet.getSettings().videoStorage);
            if (vol == null) {
                // Caught below, so the status reads "Ошибка: java.io.IOException".
                throw new IOException("Нет памяти для записи.");
            }
            String target = FileStorage.createMediaFolder(vol, "video");
            target = FileStorage.uniqueFilePath(target, local);
            tempLocalPath = Downloader.download(url, target, fileSize);
            statusMsg = "Скачано в ejmedia/";
            DiagLog.recordEvent("video", "downloaded " + local);
        } catch (Throwable e) {
            statusMsg = "Ошибка: " + e.getClass().getName();
            DiagLog.recordError("video-download", e);
        } finally {
            downloading = false;
        }
        repaint();
    }

    // --- PlayerListener --------------------------------------------

    public void playerUpdate(Player player, String event, Object eventData) {
        // Called on the player's event thread, concurrently with run() and the UI thread.
        if (PlayerListener.BUFFERING_STARTED.equals(event)) {
            statusMsg = "Буферизация…";
        } else if (PlayerListener.BUFFERING_STOPPED.equals(event)) {
            // После буферизации повторно применяем уровень громкости.
            if (volumeControl != null && volumeLevel >= 0) {
                try {
                    volumeControl.setLevel(volumeLevel);
                } catch (Throwable ignore) {
                }
            }
            statusMsg = "";
        } else if (PlayerListener.END_OF_MEDIA.equals(event)) {
            // paused is left as it was. After end of media the first Back still goes through
            // stopPlayback(), and only a second one leaves.
            showBackButton();
            statusMsg = "Конец";
        } else if (PlayerListener.ERROR.equals(event)) {
            showBackButton();
            statusMsg = "Ошибка воспроизведения";
        }
        repaint();
    }

    // --- Управление ------------------------------------------------

    private void togglePause() {
        if (player == null) {
            // Загрузка ещё идёт в фоновом потоке — ждём её.
            if (downloading) return;
            // Плеер ещё не создан — запускаем локальное воспроизведение.
            prepareLocalPlayback();
            return;
        }
        try {
            if (paused) {
                player.start();
                paused = false;
                clock.resume();
                showStopButton();
                statusMsg = "";
            } else {
                player.stop();
                paused = true;
                clock.pause();
                showBackButton();
                statusMsg = "Пауза";
            }
        } catch (Throwable t) {
            statusMsg = "Ошибка: " + t.getClass().getName();
        }
        repaint();
    }

    /**
     * Останавливает воспроизведение и возвращает позицию на 0.
     * Вызывается командой «Стоп» и «Назад» во время проигрывания.
     */
    private void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable ignore) {
            }
            try {
                player.setMediaTime(0L);
            } catch (Throwable ignore) {
            }
        }
        // Marks the player as paused, so FIRE restarts from 0 through togglePause(), and the next
        // Back leaves the screen.
        paused = true;
        // Reset to 0 to match setMediaTime(0). The resume() in togglePause() then counts from
        // zero.
        clock.reset();
        showBackButton();
        statusMsg = "Остановлено";
        repaint();
    }

    /**
     * Останавливает и закрывает плеер, сбрасывает ссылки на контролы.
     */
    private void releasePlayer() {
        if (player == null) return;
        // Each step has its own guard, so a failing stop() or deallocate() does not skip close().
        try {
            player.stop();
        } catch (Throwable ignore) {
        }
        try {
            player.deallocate();
        } catch (Throwable ignore) {
        }
        try {
            player.close();
        } catch (Throwable ignore) {
        }
        player = null;
        // Controls belong to the closed player. Nulling them keeps playerUpdate() and
        // applyVolume() from using them.
        videoControl = null;
        volumeControl = null;
        showBackButton();
    }

    // --- Клавиатура ------------------------------------------------

    protected void keyPressed(int keyCode) {
        int action;
        try {
            // getGameAction() throws for a key code that is not valid. That key is treated as no
            // action.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            action = 0;
        }
        if (action == Canvas.FIRE) togglePause();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCmd) {
            if (player != null && !paused) {
                // Во время проигрывания «Назад» не выходит —
                // это просто «Стоп», чтобы случайно не уйти с формы.
                stopPlayback();
                return;
            }
            // Ends RepaintTicker2 and tells a running prepareLocalPlayback() to discard its
            // download.
            started = false;
            // Если сейчас идёт скачивание — просим прерваться.
            TransferStatus.cancel();
            // Сначала скрываем видео, затем освобождаем плеер.
            if (videoControl != null) {
                try {
                    // The video overlay is hidden before the player closes, so no stale frame is
                    // left over the next screen.
                    videoControl.setVisible(false);
                } catch (Throwable ignore) {
                }
            }
            releasePlayer();
            if (tempLocalPath.length() > 0) {
                if (!keepInCache && mode != 2) Downloader.deleteFile(tempLocalPath);
                tempLocalPath = "";
            }
            if (fromScreen != null) {
                midlet.setScreen(fromScreen);
            } else {
                // With no screen to return to, control passes to the app's background task.
                midlet.runBackgroundTask();
            }
        } else if (c == stopCmd) {
            stopPlayback();
        } else if (c == settingsCmd) {
            midlet.openMainMenu(this);
        } else if (c == saveCmd) {
            Vector attachments = new Vector();
            // The save menu gets a one-element list containing only this file, selected at index
            // 0.
            attachments.addElement(info);
            AttachmentMenu.showAttachments(midlet, this, creds, attachments, 0);
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        Font font = Font.getDefaultFont();
        g.setFont(font);

        // Название и строка статуса — пока есть сообщение или плеер ещё не создан.
        boolean showOverlay = statusMsg.length() > 0 || player == null;
        if (showOverlay) {
            int y = 6;

            g.setColor(0xffffff);
            g.drawString(UiUtils.ellipsize(font, infoText, w - 12),
                    w / 2, y, Graphics.TOP | Graphics.HCENTER);

            // Строка статуса: либо «Буферизация…», либо «Скачиваю… 1234/48000 КБ · 123 КБ/с».
            g.setColor(0xE8E1E1);
            String msg = statusMsg;
            // Transfer progress replaces the status only before a player exists. Any active global
            // transfer is shown.
            if (player == null && TransferStatus.active) {
                msg = TransferStatus.describe();
            }
            g.drawString(UiUtils.ellipsize(font, msg, w - 12),
                    w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
        }

        // Подсказка внизу.
        g.setColor(0x9A94A8);
        g.drawString(UiUtils.ellipsize(font, "OK — пауза · Стоп — с начала", w - 12),
                w / 2, h - font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * An interrupt just ends the pause early; the interrupt flag is not restored.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Package-level accessors for RepaintTicker2 and CacheFillTask2, which read private state.
     */
    static boolean isStarted(VideoCanvas canvas) {
        return canvas.started;
    }

    static boolean isBusy(VideoCanvas canvas) {
        return canvas.downloading;
    }

    static MainApp getNavigator(VideoCanvas canvas) {
        return canvas.midlet;
    }
}
