/*
 * Plays a video in one of three modes chosen by `mode`. Mode 2 only saves the file to storage.
 * Mode 1 first tries to stream the URL and falls back to download-and-play if the player fails.
 * Any other value downloads to a cache or temporary file and plays that. start() hands run() to a
 * worker thread, and a second thread repaints while `downloading` is set. The worker thread,
 * player callbacks and key or command events all write the shared `status`, `player` and flags
 * that paint() reads. While playing, BACK only stops and rewinds. A further BACK releases the
 * player and deletes the downloaded file unless `keepLocal` marks it as cached or saved.
 */
package ej.ui;

import ej.App;
import ej.diag.PhoneLog;
import ej.io.MediaDownloader;
import ej.io.MediaFileCache;
import ej.io.Storage;
import ej.io.Storage.Root;
import ej.model.Board;
import ej.model.ImageMeta;
import ej.util.MediaClock;
import ej.util.Progress;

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

/** Video screen: streams from the URL, or downloads to a local file and plays it from there. */
public final class VideoCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    private final App app;
    private final Displayable back;
    private final String url;
    private final String mime;
    private final String title;
    /**
     * Expected byte size of the media, handed to the downloader and cache check, and used to
     * estimate the length when the player reports none.
     */
    private final int size;
    /**
     * 2 means save only, 1 means stream first, and any other value means download then play.
     */
    private final int mode;
    private final Board board;
    private final ImageMeta meta;

    private final Command backCommand = new Command("Назад", Command.BACK, 1);
    private final Command stopBackCommand = new Command("Стоп", Command.BACK, 1);
    private final Command saveCommand = new Command("Сохранить", Command.SCREEN, 2);
    private final Command settingsCommand = new Command("Настройки", Command.SCREEN, 4);

    private Player player;
    private VideoControl video;
    private VolumeControl volume;
    private String status = "Подготовка…";
    private boolean paused;
    /**
     * Volatile because the repaint thread and worker read it while the back command clears it;
     * clearing it ends the repaint loop and makes playLocal abandon its result.
     */
    private volatile boolean started;
    /**
     * URL of the downloaded or cached file; empty means nothing is on disk yet, which playLocal
     * uses to decide whether to download.
     */
    private String localUrl = "";
    private String cacheUrl = "";
    /**
     * When true, leaving the screen keeps the file at localUrl instead of removing it.
     */
    private boolean keepLocal;
    private final MediaClock clock = new MediaClock();
    /**
     * A negative value means no level is requested; grabVolume and the BUFFERING_STOPPED handler
     * apply it only when it is zero or more.
     */
    private int wantedVolume = -1;
    /**
     * Records which back command is installed, so enterPlaying and leavePlaying can be called
     * repeatedly without adding or removing a command twice.
     */
    private boolean playingCommands;

    /** Local file: downloading phase in progress. */
    private volatile boolean downloading;

    public VideoCanvas(App app, Displayable back, String url, String mime, String title, int size, int mode,
                                      Board board, ImageMeta meta) {
        this.app = app;
        this.back = back;
        this.url = url;
        this.mime = mime;
        this.title = title == null ? "Видео" : title;
        this.size = size;
        this.mode = mode;
        this.board = board;
        this.meta = meta;
        addCommand(backCommand);
        addCommand(saveCommand);
        addCommand(settingsCommand);
        setCommandListener(this);
    }

    public void setCacheUrl(String cacheUrl) {
        this.cacheUrl = cacheUrl == null ? "" : cacheUrl;
    }

    public void start() {
        // A second call returns here, so the worker and the repaint loop are each started once.
        if (started) return;
        started = true;
        new Thread(this).start();
        // Repaints the download progress while a download is running.
        new Thread(new Runnable() {
            public void run() {
                while (started) {
                    if (downloading) repaint();
                    try { Thread.sleep(350L); } catch (InterruptedException e) { return; }
                }
            }
        }).start();
    }

    /** While playing, the back key stops playback instead of leaving the screen. */
    private void enterPlaying() {
        if (playingCommands) return;
        removeCommand(backCommand);
        addCommand(stopBackCommand);
        playingCommands = true;
    }

    private void leavePlaying() {
        if (!playingCommands) return;
        removeCommand(stopBackCommand);
        addCommand(backCommand);
        playingCommands = false;
    }

    /** Media length, seconds: from player when known, otherwise from file size and the video preset. */
    private long durationSeconds() {
        long sec = 0L;
        // A null or unrealized player throws inside the try, so that case counts as an unknown
        // length, the same as a non-positive answer.
        try { sec = player.getDuration() / 1000L; } catch (Throwable ignored) {}
        if (sec <= 0L && size > 0) {
            // The estimate uses the configured video preset's bit rate together with `size`.
            int kbit = MediaClock.kbit(app.settings().videoPreset);
            sec = MediaClock.estimateMillis(size, kbit) / 1000L;
        }
        return sec;
    }

    /** Current position, seconds: the player first, otherwise the media clock. */
    private long positionSeconds() {
        long sec = 0L;
        try { sec = player.getMediaTime() / 1000L; } catch (Throwable ignored) {}
        // Falls back to the media clock, which start, pause, resume and stop keep in step with the
        // player.
        if (sec <= 0L) sec = clock.position() / 1000L;
        return sec;
    }

    public void run() {
        // Save-only mode never creates a player.
        if (mode == 2) {
            downloadOnly();
            repaint();
            return;
        }
        // In stream mode try streaming first; otherwise download and play
        boolean streaming = false;
        // A cache hit sets localUrl here, which also makes the stream attempt below be skipped.
        boolean cached = cacheUrl.length() > 0
            && MediaDownloader.exists(cacheUrl, size);
        if (cached) {
            localUrl = cacheUrl;
            keepLocal = true;
            status = "Из кэша…";
        }
        if (mode == 1 && !cached) {
            try {
                status = "Буферизация…";
                repaint();
                PhoneLog.note("video", "create " + mime);
                // Controls are only available from a realized player, so setupVideo must come
                // after realize() and before prefetch and start.
                player = Manager.createPlayer(url);
                player.addPlayerListener(this);
                player.realize();
                setupVideo();
                player.prefetch();
                player.start();
                clock.startAt(0L);
                paused = false;
                enterPlaying();
                status = "";
                streaming = true;
                PhoneLog.note("video", "started streaming");
            } catch (Throwable t) {
                PhoneLog.note("video", "stream failed: " + t.getClass().getName());
                // The failed player is closed and memory reclaimed before falling back, so the
                // download path does not start while the streaming player still holds resources.
                releasePlayer();
                System.gc();
                sleep(300L);
                // falling through to download-and-play
            }
        }
        if (!streaming) playLocal();
        // Streaming reaches here without having looked up a volume control; when player is null,
        // getControl throws and volume stays null.
        grabVolume();
        repaint();
    }

    private void playLocal() {
        try {
            // Runs only when run() found no cached file, or when toggle retries after a failure.
            if (localUrl.length() == 0) {
                downloading = true;
                status = "Скачиваю…";
                repaint();
                try {
                    // The cache is checked again here because toggle can call this method directly
                    // without passing through run().
                    if (cacheUrl.length() > 0 && MediaDownloader.exists(cacheUrl, size)) {
                        localUrl = cacheUrl;
                        keepLocal = true;
                        status = "Из кэша…";
                        PhoneLog.note("video", "cache hit " + cacheUrl);
                        repaint();
                    } else if (cacheUrl.length() > 0) {
                        // Fill the cache, then prune it in the background.
                        localUrl = MediaDownloader.downloadTo(url, cacheUrl, size);
                        keepLocal = true;
                        PhoneLog.note("video", "cache fill " + cacheUrl);
                        new Thread(new Runnable() {
                            public void run() { MediaFileCache.prune(app.settings()); }
                        }).start();
                    } else {
                        String file = "ej2me-play-" + safeName() + "-"
                            + (System.currentTimeMillis() % 1000000L) + ".3gp";
                        String folder = Storage.tempFolder();
                        localUrl = MediaDownloader.downloadTo(url, folder + file, size);
                    }
                } finally {
                    // Cleared even when the download throws, so the repaint loop stops drawing
                    // progress and toggle can retry.
                    downloading = false;
                }
            }
            // The user left while the download ran, so the file is removed unless it is kept, and
            // no player is built for a screen that is gone.
            if (!started) {
                if (!keepLocal) MediaDownloader.remove(localUrl);
                localUrl = "";
                return;
            }
            status = "";
            repaint();
            System.gc();
            sleep(200L);
            PhoneLog.note("video", "create local " + localUrl + " size=" + size);
            player = Manager.createPlayer(localUrl);
            player.addPlayerListener(this);
            player.realize();
            setupVideo();
            player.prefetch();
            player.start();
            // The back command may have run while the player was starting, so the player is
            // released at once.
            if (!started) { releasePlayer(); return; }
            paused = false;
            clock.startAt(0L);
            enterPlaying();
            status = "";
            grabVolume();
            PhoneLog.note("video", "started local");
        } catch (Throwable t) {
            // On any failure, the back command is restored so the user can leave, and the error
            // class is shown as the status.
            downloading = false;
            leavePlaying();
            status = "Ошибка: " + t.getClass().getName();
            PhoneLog.error("video-fail", t);
        }
        repaint();
    }

    private void setupVideo() {
        video = (VideoControl) player.getControl("VideoControl");
        if (video == null) return;
        video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
        int w = video.getDisplayWidth(), h = video.getDisplayHeight();
        // Centers the video; for a 240x320 screen and a 176x144 video this gives x=32 and y=88. A
        // video larger than the screen is pinned to the top-left corner.
        int x = (getWidth() - w) / 2;
        int y = (getHeight() - h) / 2;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        try { video.setDisplayLocation(x, y); } catch (Throwable ignored) {}
        video.setVisible(true);
    }

    private String safeName() {
        // Keeps only digits and dashes of the id, so "ab-12x3" becomes "-123"; with no id, or no
        // usable character, the URL's hash code is used instead.
        String id = meta != null && meta.tim != null ? meta.tim : "";
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if ((c >= '0' && c <= '9') || c == '-') b.append(c);
        }
        if (b.length() == 0) b.append(Math.abs(url.hashCode()));
        return b.toString();
    }

    private void grabVolume() {
        // Try the full control name first, then the short one.
        try {
            // The control is looked up under its fully qualified name first and then under the
            // short name; a null player or a throwing lookup leaves volume null.
            volume = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
        } catch (Throwable t) {
            volume = null;
        }
        if (volume == null) {
            try {
                volume = (VolumeControl) player.getControl("VolumeControl");
            } catch (Throwable t) {
                volume = null;
            }
        }
        if (volume != null && wantedVolume >= 0) {
            try { volume.setLevel(wantedVolume); } catch (Throwable ignored) {}
        }
    }

    /** "Download" mode: save the file to storage without playing it. */
    private void downloadOnly() {
        try {
            downloading = true;
            status = "Скачиваю…";
            repaint();
            // The file name depends only on the URL's hash, so saving the same URL again targets
            // the same name.
            String file = "ej2me" + Math.abs(url.hashCode()) + ".3gp";
            Root root = Storage.pickFor("videos", app.settings().storageRoot);
            // With no writable storage root, the IOException is turned into an error status by the
            // catch below.
            if (root == null) throw new IOException("Нет памяти для записи.");
            String dest = Storage.newFileUrl(Storage.folderUrl(root, "video"), file);
            localUrl = MediaDownloader.downloadTo(url, dest, size);
            // A saved file must survive leaving the screen, so it is marked as kept.
            keepLocal = true;
            status = "Скачано в ejmedia/";
            PhoneLog.note("video", "downloaded " + file);
        } catch (Throwable t) {
            status = "Ошибка: " + t.getClass().getName();
            PhoneLog.error("video-download", t);
        } finally {
            downloading = false;
        }
        repaint();
    }

    /**
     * Called by the player with its events; it only updates the status text and a repaint picks
     * that up.
     */
    public void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.BUFFERING_STARTED.equals(event)) {
            status = "Буферизация…";
        } else if (PlayerListener.BUFFERING_STOPPED.equals(event)) {
            // Reapply the wanted volume after buffering.
            if (volume != null && wantedVolume >= 0) {
                try { volume.setLevel(wantedVolume); } catch (Throwable ignored) {}
            }
            status = "";
        } else if (PlayerListener.END_OF_MEDIA.equals(event)) {
            leavePlaying();
            status = "Конец";
        } else if (PlayerListener.ERROR.equals(event)) {
            leavePlaying();
            status = "Ошибка воспроизведения";
        }
        repaint();
    }

    private void toggle() {
        // With no player yet and no download running, FIRE runs playLocal on the calling thread to
        // try again; during a download it does nothing.
        if (player == null) { if (!downloading) playLocal(); return; }
        try {
            if (paused) { player.start(); paused = false; clock.resume(); enterPlaying(); status = ""; }
            else { player.stop(); paused = true; clock.pause(); leavePlaying(); status = "Пауза"; }
        } catch (Throwable t) {
            status = "Ошибка: " + t.getClass().getName();
        }
        repaint();
    }

    /** Stop playback and rewind to the beginning; the player is kept. */
    private void stopPlayback() {
        // The player is kept and rewound to zero so that FIRE can start it again from the
        // beginning.
        if (player != null) {
            try { player.stop(); } catch (Throwable ignored) {}
            try { player.setMediaTime(0L); } catch (Throwable ignored) {}
        }
        // Marking it paused means the next BACK leaves the screen instead of stopping again.
        paused = true;
        clock.stop();
        leavePlaying();
        status = "Остановлено";
        repaint();
    }

    private void releasePlayer() {
        // Each step has its own try, so a failure in stop or deallocate does not skip close, and
        // the fields are always cleared afterward.
        if (player == null) return;
        try { player.stop(); } catch (Throwable ignored) {}
        try { player.deallocate(); } catch (Throwable ignored) {}
        try { player.close(); } catch (Throwable ignored) {}
        player = null;
        video = null;
        volume = null;
        leavePlaying();
    }

    protected void keyPressed(int keyCode) {
        int action;
        // getGameAction throws for key codes that are not valid, and these are treated as no
        // action.
        try { action = getGameAction(keyCode); } catch (IllegalArgumentException e) { action = 0; }
        if (action == FIRE) toggle();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // While playing (not paused), BACK should stop playback, then exit on next BACK.
            if (player != null && !paused) {
                stopPlayback();
                return;
            }
            // Clearing this ends the repaint loop and tells a worker still downloading to drop its
            // result.
            started = false;
            Progress.cancel();
            if (video != null) {
                try { video.setVisible(false); } catch (Throwable ignored) {}
            }
            releasePlayer();  // before deleting the file
            if (localUrl.length() > 0) {
                if (!keepLocal) MediaDownloader.remove(localUrl);
                localUrl = "";
            }
            if (back != null) app.show(back);
            else app.openBoards();
        } else if (c == stopBackCommand) {
            stopPlayback();
        } else if (c == settingsCommand) app.openSettings(this);
        else if (c == saveCommand) {
            // The save menu takes a list; pass just this file.
            Vector one = new Vector();
            one.addElement(meta);
            SaveMenu.open(app, this, board, one, 0);
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0x000000); g.fillRect(0, 0, w, h);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        // The title and status are drawn only while there is something to say or no player exists;
        // otherwise the video shows uncovered apart from the key hint.
        if (status.length() > 0 || player == null) {
            g.setColor(0xFFFFFF);
            g.drawString(SiteTheme.ellipsize(font, title, w - 12), w / 2, 6, Graphics.TOP | Graphics.HCENTER);
            g.setColor(SiteTheme.TEXT);
            String st = status;
            // During a download, Progress's description replaces the fixed status text.
            if (player == null && Progress.active) st = Progress.describe();
            g.drawString(SiteTheme.ellipsize(font, st, w - 12), w / 2, h / 2,
                Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0x9A94A8);
        g.drawString(SiteTheme.ellipsize(font, "OK — пауза · Стоп — с начала", w - 12), w / 2, h - font.getHeight() - 2,
            Graphics.TOP | Graphics.HCENTER);
    }

    private static String time(long micros) {
        // Takes microseconds; for example 125,000,000 gives 125 s, which is shown as "2:05", and
        // negative input shows "0:00".
        long s = micros / 1000000L;
        if (s < 0) s = 0;
        long m = s / 60, r = s % 60;
        return m + ":" + (r < 10 ? "0" : "") + r;
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
