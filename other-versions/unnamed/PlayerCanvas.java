/*
 * Plays or saves one audio file. start launches the run worker thread and a RepaintTicker. In mode
 * 2 the worker only downloads the file to a music folder; otherwise it uses a valid cached copy
 * or, in mode 1, first tries to stream the URL, falling back to loadMedia, which downloads to the
 * cache or a temporary file and plays it locally. The volatile started and active flags are shared
 * between the worker, the ticker and the UI thread: Back clears both, which stops the ticker and
 * makes a loading worker drop its file instead of playing it. paint shows the status and a
 * progress bar that uses the player's times when it reports them, else the PlaybackClock and a
 * size-based estimate.
 */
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
import javax.microedition.media.control.VolumeControl;

public final class PlayerCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    private final MainApp app;
    private final Displayable returnScreen;
    private final String streamUrl;
    private final String mediaName;
    private final String title;
    /**
     * Expected size in bytes: it checks a cached file, is passed to the downloader and yields a
     * duration estimate when the player reports none.
     */
    private final int sizeBytes;
    /**
     * 2 means download only, 1 means try streaming first; any other value goes straight to the
     * cache or a download.
     */
    private final int mode;
    private final AccessState board;
    private final FileInfo fileInfo;

    private final Command saveCommand = new Command("Сохранить", Command.SCREEN, 2);
    private final Command playPauseCommand = new Command("Играть/пауза", Command.ITEM, 1);
    private final Command stopCommand = new Command("Стоп", Command.SCREEN, 2);
    private final Command settingsCommand = new Command("Настройки", Command.SCREEN, 3);
    private final Command backCommand = new Command("Назад", Command.BACK, 4);

    /**
     * Created on the worker thread or by togglePlayback; null before that and after releasePlayer.
     */
    private Player player;
    private VolumeControl volumeControl;
    private String status = "Подготовка…";
    /**
     * True after pause or stop; it picks the status text after buffering or STARTED events and
     * lets paint fall back to the clock.
     */
    private boolean paused;
    /**
     * Set once by start and cleared only by Back; the ticker loops while it is set, and loadMedia
     * checks it to abandon playback.
     */
    private volatile boolean started;
    /**
     * Empty until a file is cached or downloaded, and reset to empty when a temporary file is
     * deleted.
     */
    private String localPath = "";
    /**
     * Empty disables caching; when set, it is both the cache lookup key and the path a cached
     * download is written to.
     */
    private String cacheKey = "";
    /**
     * True for cached and saved files, so neither Back nor an abandoned load deletes them.
     */
    private boolean keepFile;
    /**
     * Set while the worker thread loads the media; cleared when it ends and by Back.
     */
    private volatile boolean active;
    /**
     * Tracks the position locally for paint when the player reports no media time.
     */
    private final PlaybackClock clock = new PlaybackClock();
    /**
     * -1 means no level has been chosen, so applyVolume and the STARTED event leave the device
     * volume alone.
     */
    private int volumeLevel = -1;

    public PlayerCanvas(MainApp app, Displayable returnScreen, String streamUrl, String mediaName,
                        String title, int sizeBytes, int mode,
                        AccessState board, FileInfo fileInfo) {
        this.app = app;
        this.returnScreen = returnScreen;
        this.streamUrl = streamUrl;
        this.mediaName = mediaName;
        this.title = (title == null) ? "Аудио" : title;
        this.sizeBytes = sizeBytes;
        this.mode = mode;
        this.board = board;
        this.fileInfo = fileInfo;

        addCommand(this.playPauseCommand);
        addCommand(this.saveCommand);
        addCommand(this.stopCommand);
        addCommand(this.settingsCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
    }

    /**
     * Null becomes empty, which turns caching off; the worker reads the key, so it must be set
     * before start.
     */
    public void setCacheKey(String key) {
        this.cacheKey = (key == null) ? "" : key;
    }

    /**
     * Only the first call starts the two threads; the ticker ends when Back clears started.
     */
    public void start() {
        if (this.started) { return; }
        this.started = true;
        this.active = true;
        new Thread(this).start();
        new Thread(new RepaintTicker(this)).start();
    }

    public void run() {
        boolean streamed = false;

        // mode 2 only saves the file; mode 1 tries streaming before downloading
        if (this.mode == 2) {
            downloadToMusic();
            this.active = false;
            repaint();
            return;
        }

        // A cached copy counts only if the downloader accepts it for the expected size; a hit
        // fills localPath, so loadMedia skips downloading, and keepFile protects the file.
        boolean cached = false;
        if (this.cacheKey.length() > 0) {
            cached = Downloader.isCachedFileValid(this.cacheKey, this.sizeBytes);
        }
        if (cached) {
            this.localPath = this.cacheKey;
            this.keepFile = true;
            this.status = "Из кэша…";
        }

        // Streaming is tried only in mode 1 without a cache hit, following the player states in
        // order: realize, prefetch, then start.
        if (this.mode == 1 && !cached) {
            try {
                DiagLog.log("audio", "create " + this.mediaName);
                this.player = Manager.createPlayer(this.streamUrl);
                this.player.addPlayerListener(this);
                this.status = "Открываю…";
                repaint();
                this.player.realize();
                this.status = "Буферизация…";
                repaint();
                this.player.prefetch();
                this.player.start();
                this.paused = false;
                this.clock.startAt(0L);
                this.status = "Играет";
                streamed = true;
                DiagLog.log("audio", "started streaming");
            } catch (Throwable ex) {
                String msg = ex.getClass().getName();
                DiagLog.log("audio", "stream failed: " + msg);
                releasePlayer();
                System.gc();
                sleepQuietly(300L);
            }
        }

        if (!streamed) {
            loadMedia();
        }

        // The getControl calls sit inside catch blocks for Throwable, so if playback never began
        // and player is null, volumeControl just stays null.
        applyVolume();
        // Clearing active lets a later play/pause command try loadMedia again if no player exists.
        this.active = false;
        repaint();
    }

    /**
     * With no local path, this picks the source in order: a valid cache copy (checked again, since
     * togglePlayback also calls this), a download into the cache, or a temporary file in the audio
     * folder. It then plays the local file. Any failure sets the status to the exception's class
     * name and records it.
     */
    private void loadMedia() {
        try {
            if (this.localPath.length() == 0) {
                this.status = "Скачиваю…";
                repaint();
                boolean loaded = false;

                if (this.cacheKey.length() > 0 && Downloader.isCachedFileValid(this.cacheKey, this.sizeBytes)) {
                    this.localPath = this.cacheKey;
                    this.keepFile = true;
                    this.status = "Из кэша…";
                    DiagLog.log("audio", "cache hit " + this.cacheKey);
                    repaint();
                    loaded = true;
                } else if (this.cacheKey.length() > 0) {
                    this.localPath = Downloader.download(this.streamUrl, this.cacheKey, this.sizeBytes);
                    this.keepFile = true;
                    DiagLog.log("audio", "cache fill " + this.cacheKey);
                    loaded = true;
                    // Pruning runs on its own thread, so this one goes straight on to playback.
                    new Thread(new CacheFillTask(this)).start();
                }

                if (!loaded) {
                    // The extension follows the URL: .m4a if it ends so, else .mp3. Track id 12345
                    // with a clock ending in 123456 gives a name ending -12345-123456.mp3.
                    String ext = this.streamUrl.endsWith(".m4a") ? ".m4a" : ".mp3";
                    String name = "ej2me-play-" + sanitizedTrackId() + "-" + (System.currentTimeMillis() % 1000000L) + ext;
                    String folder = FileStorage.findFolderFor("audio");
                    this.localPath = Downloader.download(this.streamUrl, folder + name, this.sizeBytes);
                }
            }

            // closed while downloading: drop a temporary file and stop
            if (!this.started) {
                if (!this.keepFile) { Downloader.deleteFile(this.localPath); }
                this.localPath = "";
                return;
            }

            this.status = "Открываю файл…";
            repaint();
            System.gc();
            sleepQuietly(200L);
            DiagLog.log("audio", "create local " + this.localPath + " size=" + this.sizeBytes);
            this.player = Manager.createPlayer(this.localPath);
            this.player.addPlayerListener(this);
            this.player.realize();
            this.player.prefetch();
            this.player.start();
            // Back may arrive while the player realizes, prefetches or starts; the player that was
            // just started is then released.
            if (!this.started) { releasePlayer(); return; }
            this.paused = false;
            this.clock.startAt(0L);
            this.status = "Играет";
            applyVolume();
            DiagLog.log("audio", "started local");
        } catch (Throwable ex) {
            this.status = "Ошибка: " + ex.getClass().getName();
            DiagLog.recordError("audio-fail", ex);
        }

        repaint();
    }

    /**
     * Keeps only digits and '-' from the file name, so "1699-abc.mp3" becomes "1699-3". With no
     * file info or no such characters left, it uses the absolute hash of the URL.
     */
    private String sanitizedTrackId() {
        String value = "";
        if (this.fileInfo != null && this.fileInfo.name != null) {
            value = this.fileInfo.name;
        }
        StringBuffer clean = new StringBuffer();
        for (int idx = 0; idx < value.length(); idx++) {
            char ch = value.charAt(idx);
            if ((ch >= '0' && ch <= '9') || ch == '-') { clean.append(ch); }
        }
        if (clean.length() == 0) {
            clean.append(Math.abs(this.streamUrl.hashCode()));
        }
        return clean.toString();
    }

    /**
     * Looks up the volume control by its full interface name, then by the short name; either
     * lookup may throw or return null. A level is applied only when a control was found and
     * volumeLevel is 0 or more.
     */
    private void applyVolume() {
        try {
            this.volumeControl = (VolumeControl) this.player.getControl("javax.microedition.media.control.VolumeControl");
        } catch (Throwable ignored) {
            this.volumeControl = null;
        }
        if (this.volumeControl == null) {
            try {
                this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            } catch (Throwable ignored) {
                this.volumeControl = null;
            }
        }
        if (this.volumeControl != null && this.volumeLevel >= 0) {
            try { this.volumeControl.setLevel(this.volumeLevel); } catch (Throwable ignored) { }
        }
    }

    /**
     * Saves into the music folder under a name built from the URL hash, made unique by
     * FileStorage.uniqueFilePath. It never plays the file, and keepFile means Back never deletes
     * it.
     */
    private void downloadToMusic() {
        try {
            this.status = "Скачиваю…";
            repaint();
            String ext = this.streamUrl.endsWith(".m4a") ? ".m4a" : ".mp3";
            String filename = "ej2me" + Math.abs(this.streamUrl.hashCode()) + ext;
            String folder = getMusicFolder();
            this.localPath = Downloader.download(this.streamUrl, FileStorage.uniqueFilePath(folder, filename), this.sizeBytes);
            this.keepFile = true;
            this.status = "Скачано в ejmedia/";
            DiagLog.log("audio", "downloaded " + filename);
        } catch (Throwable ex) {
            this.status = "Ошибка: " + ex.getClass().getName();
            DiagLog.recordError("audio-download", ex);
        }
        repaint();
    }

    /**
     * Throws IOException when no volume for sounds is available under the configured storage root.
     */
    private String getMusicFolder() throws IOException {
        StorageVolume vol = FileStorage.pickVolume("sounds", this.app.getSettings().storageRoot);
        if (vol == null) { throw new IOException("Нет памяти для записи."); }
        return FileStorage.createMediaFolder(vol, "music");
    }

    /**
     * Events arrive from the player, not the UI thread. They only change the status text, apart
     * from STARTED, which also reapplies a chosen volume level. Each event repaints.
     */
    public void playerUpdate(Player player, String event, Object data) {
        DiagLog.log("audio", "event " + event);
        if (PlayerListener.BUFFERING_STARTED.equals(event)) {
            this.status = "Буферизация…";
        } else if (PlayerListener.BUFFERING_STOPPED.equals(event)) {
            this.status = this.paused ? "Пауза" : "Играет";
        } else if (PlayerListener.END_OF_MEDIA.equals(event)) {
            this.status = "Конец";
        } else if (PlayerListener.STARTED.equals(event)) {
            if (this.volumeControl != null && this.volumeLevel >= 0) {
                try { this.volumeControl.setLevel(this.volumeLevel); } catch (Throwable ignored) { }
            }
            this.status = this.paused ? "Пауза" : "Играет";
        } else if (PlayerListener.ERROR.equals(event)) {
            this.status = "Ошибка воспроизведения";
        }
        repaint();
    }

    private void togglePlayback() {
        // With no player yet, tries to load the media again on the calling thread, unless the
        // worker is still loading it.
        if (this.player == null) { if (!this.active) { loadMedia(); } return; }
        // Player, paused flag and clock are switched together so that paint's clock fallback
        // matches the player state.
        try {
            if (this.paused) {
                this.player.start();
                this.paused = false;
                this.clock.resume();
                this.status = "Играет";
            } else {
                this.player.stop();
                this.paused = true;
                this.clock.pause();
                this.status = "Пауза";
            }
        } catch (Throwable ex) {
            this.status = "Ошибка: " + ex.getClass().getName();
        }
        repaint();
    }

    /**
     * Rewinds to 0 and resets the clock but keeps the player; paused is set, so the next
     * play/pause starts again from the beginning.
     */
    private void stopPlayback() {
        if (this.player != null) {
            try { this.player.stop(); } catch (Throwable ignored) { }
            try { this.player.setMediaTime(0L); } catch (Throwable ignored) { }
        }
        this.paused = true;
        this.clock.reset();
        this.status = "Остановлено";
        repaint();
    }

    /**
     * Stops, deallocates and closes in that order, ignoring a failure at each step so the
     * reference is always dropped; volumeControl belonged to this player and goes with it.
     */
    private void releasePlayer() {
        if (this.player == null) { return; }
        try { this.player.stop(); } catch (Throwable ignored) { }
        try { this.player.deallocate(); } catch (Throwable ignored) { }
        try { this.player.close(); } catch (Throwable ignored) { }
        this.player = null;
        this.volumeControl = null;
    }

    /**
     * Keys do nothing here; every action comes through a command.
     */
    protected void keyPressed(int keyCode) { }

    public void commandAction(Command cmd, Displayable d) {
        // Back clears started and active first, so the ticker ends and a loading worker gives up.
        // It cancels the transfer status, releases the player, deletes a temporary file unless
        // keepFile is set, then returns to returnScreen or, with none, runs the app's background
        // task.
        if (cmd == this.backCommand) {
            this.active = false;
            this.started = false;
            TransferStatus.cancel();
            releasePlayer();
            if (this.localPath.length() > 0 && !this.keepFile) {
                Downloader.deleteFile(this.localPath);
                this.localPath = "";
            }
            if (this.returnScreen != null) { this.app.setScreen(this.returnScreen); } else { this.app.runBackgroundTask(); }
            return;
        }
        if (cmd == this.playPauseCommand) { togglePlayback(); return; }
        if (cmd == this.stopCommand) { stopPlayback(); return; }
        if (cmd == this.settingsCommand) { this.app.openMainMenu(this); return; }
        // Save hands this single file, at index 0, to AttachmentMenu.
        if (cmd == this.saveCommand) {
            Vector selection = new Vector();
            selection.addElement(this.fileInfo);
            AttachmentMenu.open(this.app, this, this.board, selection, 0);
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x3A3852);
        g.fillRect(0, 0, w, h);

        Font font = Font.getDefaultFont();
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(UiUtils.ellipsizeFont(font, this.title, w - 70), w / 2, 8, Graphics.HCENTER | Graphics.TOP);

        UiUtils.drawEmptyHeader(g, w, 0);

        g.setColor(0xE8E1E1);
        String status = this.status;
        // Before a player exists, an active transfer's progress text replaces the status.
        if (this.player == null && TransferStatus.active) { status = TransferStatus.describe(); }
        g.drawString(UiUtils.ellipsizeFont(font, status, w - 12), w / 2, h / 2 - font.getHeight(), Graphics.HCENTER | Graphics.TOP);

        long durationMs = 0L;
        long elapsedMs = 0L;
        // getDuration and getMediaTime report microseconds, so these two values are divided to
        // milliseconds. For example, 185,000,000 µs becomes 185,000, which formatTime
        // shows as "3:05".
        if (this.player != null) {
            try {
                durationMs = this.player.getDuration() / 1000L;
                elapsedMs = this.player.getMediaTime() / 1000L;
            } catch (Throwable ignored) { }
        }
        // estimate the length from the file size when the player does not report it
        if (durationMs <= 0L && this.sizeBytes > 0) {
            // The estimate comes from PlaybackClock.computeBitrate, given the size and the number
            // after the colon in the audioQuality setting.
            durationMs = PlaybackClock.computeBitrate(this.sizeBytes, PlaybackClock.parseValueAfterColon(this.app.getSettings().audioQuality));
        }
        // The local clock is used only when the player gives no time but exists or playback is
        // paused.
        if (elapsedMs <= 0L && (this.player != null || this.paused)) {
            elapsedMs = this.clock.getPosition();
        }
        // Elapsed time is capped at the duration, so an estimate that is too short cannot push it
        // past the end.
        if (durationMs > 0L && elapsedMs > durationMs) { elapsedMs = durationMs; }

        if (durationMs > 0L) {
            int barY = h / 2 + 6;
            // 92,500 ms of 185,000 gives 50 percent, which fills half of the bar's w - 40 width,
            // 100 px when w is 240.
            int percent = (int) (elapsedMs * 100L / durationMs);
            if (percent > 100) { percent = 100; }
            if (percent < 0) { percent = 0; }
            g.setColor(0x2E2D3A);
            g.fillRect(20, barY, w - 40, 6);
            g.setColor(0xD5AE96);
            g.fillRect(20, barY, (w - 40) * percent / 100, 6);
            g.setColor(0x9A94A8);
            // formatTime takes microseconds, so the millisecond values are multiplied back by
            // 1000.
            g.drawString(formatTime(elapsedMs * 1000L) + " / " + formatTime(durationMs * 1000L), w / 2, barY + 10, Graphics.HCENTER | Graphics.TOP);
        }

        g.setColor(0x9A94A8);
        g.drawString(UiUtils.ellipsizeFont(font, "OK — пауза/играть · Стоп — с начала", w - 12), w / 2, h - font.getHeight() - 6, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * 65,000,000 µs gives 65 s, shown as "1:05"; a negative time shows as "0:00".
     */
    private static String formatTime(long mediaMicros) {
        long seconds = mediaMicros / 1000000L;
        if (seconds < 0L) { seconds = 0L; }
        long min = seconds / 60L;
        long sec = seconds % 60L;
        return min + ":" + (sec < 10L ? "0" : "") + sec;
    }

    private static void sleepQuietly(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

    /**
     * Package-level accessors for RepaintTicker and CacheFillTask.
     */
    static boolean isStarted(PlayerCanvas canvas) { return canvas.started; }
    static MainApp getApp(PlayerCanvas canvas) { return canvas.app; }
}
