/*
 * Shows a playback screen for one audio URL and drives an MMAPI Player from a worker thread that
 * start() launches beside a half-second repaint ticker. run() picks a path by mode. Mode 2 only
 * downloads into the music folder. Otherwise an existing cache file is used if present, mode 1
 * tries streaming the URL directly, and every case that has not started playing falls through to
 * playLocal(), which downloads to the cache or a temp file and plays that copy. The worker, the
 * ticker, the player listener and the command handler share status, player, paused, localUrl and
 * the started/running flags. Back clears started so that late steps in the worker release what
 * they opened.
 */
package ej.ui;

import ej.App;
import ej.diag.PhoneLog;
import ej.io.MediaDownloader;
import ej.io.MediaFileCache;
import ej.io.Storage;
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
import javax.microedition.media.control.VolumeControl;

/**
 * Audio player.
 *  - in stream mode tries to play the URL directly via MMAPI
 *  - otherwise (or when streaming fails) downloads to the cache or a temp
 *    file and plays the local copy
 *  - in download mode only saves the file into the music folder
 */
public final class AudioCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

    private final App app;
    private final Displayable back;
    private final String url;
    private final String mime;
    private final String title;
    /**
     * Passed to the download and cache-existence calls, and used by paint() to estimate a duration
     * when the player reports none; it is only used for that estimate when positive.
     */
    private final int size;
    private final int mode; // 1=stream, 2=download only, otherwise download then play
    private final Board board;
    private final ImageMeta meta;
    private final Command saveCommand = new Command("Сохранить", Command.SCREEN, 2);
    private final Command playPause = new Command("Играть/пауза", Command.OK, 1);
    private final Command stopCommand = new Command("Стоп", Command.SCREEN, 2);
    private final Command settingsCommand = new Command("Настройки", Command.SCREEN, 3);
    private final Command backCommand = new Command("Назад", Command.BACK, 4);

    private Player player;
    private VolumeControl volume;
    private String status = "Подготовка…";
    private boolean paused;
    /**
     * Set once by start() and cleared only by Back; the ticker loop and playLocal() check it to
     * stop work after the user leaves.
     */
    private volatile boolean started;
    /**
     * Empty means no local copy exists yet; playLocal() downloads only in that case.
     */
    private String localUrl = "";
    private String cacheUrl = "";
    /**
     * True when localUrl is the cache file or a saved copy, so Back and an aborted playLocal()
     * delete the file only when it is a temp download.
     */
    private boolean keepFile;
    /**
     * True while the worker is inside run(); toggle() refuses to start its own playLocal() while
     * it is set.
     */
    private volatile boolean running;
    private final MediaClock clock = new MediaClock();
    /**
     * A negative value means neither grabVolume() nor the STARTED event sets a level.
     */
    private int wantedVolume = -1;

    public AudioCanvas(App app, Displayable back, String url, String mime, String title, int size, int mode, Board board, ImageMeta meta) {
        this.app = app;
        this.back = back;
        this.url = url;
        this.mime = mime;
        this.title = title != null ? title : "Аудио";
        this.size = size;
        this.mode = mode;
        this.board = board;
        this.meta = meta;
        addCommand(playPause);
        addCommand(saveCommand);
        addCommand(stopCommand);
        addCommand(settingsCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Only takes effect if called before the worker reads cacheUrl; null becomes "", which turns
     * off every cache branch.
     */
    public void setCacheUrl(String cacheUrl) {
        this.cacheUrl = cacheUrl == null ? "" : cacheUrl;
    }

    /** Starts playback and the repaint ticker; later calls do nothing. */
    public void start() {
        // A second call returns here, so only one worker and one ticker are ever created per
        // instance.
        if (started) {
            return;
        }
        started = true;
        running = true;
        new Thread(this).start();
        // Repaints every 500 ms so the clock and download progress advance on screen; the loop
        // ends once Back clears started or the thread is interrupted.
        new Thread(new Runnable() {
            public void run() {
                while (started) {
                    repaint();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        }).start();
    }

    public void run() {
        if (mode == 2) {
            downloadOnly();
            running = false;
            repaint();
            return;
        }
        boolean played = false;
        // A cache hit needs a non-empty cache path and a file that MediaDownloader.exists accepts
        // for this size; on a hit, streaming is skipped and the file is kept.
        boolean cached = cacheUrl.length() > 0 && MediaDownloader.exists(cacheUrl, size);
        if (cached) {
            localUrl = cacheUrl;
            keepFile = true;
            status = "Из кэша…";
        }
        if (mode == 1 && !cached) {
            try {
                PhoneLog.note("audio", "create " + mime);
                player = Manager.createPlayer(url);
                player.addPlayerListener(this);
                status = "Открываю…";
                repaint();
                player.realize();
                status = "Буферизация…";
                repaint();
                player.prefetch();
                player.start();
                paused = false;
                clock.startAt(0);
                status = "Играет";
                played = true;
                PhoneLog.note("audio", "started streaming");
            } catch (Throwable t) {
                PhoneLog.note("audio", "stream failed: " + t.getClass().getName());
                releasePlayer();
                System.gc();
                sleep(300);
            }
        }
        if (!played) {
            playLocal();
        }
        // Runs after either path; if no player was created, the caught exception inside
        // grabVolume() leaves volume null.
        grabVolume();
        // Clearing running lets a later play/pause press retry playLocal() from toggle().
        running = false;
        repaint();
    }

    /**
     * Gets a local copy if none exists, then creates, realizes, prefetches and starts a player on
     * it; called by run() and, when no player exists, by toggle() on the calling thread.
     */
    private void playLocal() {
        try {
            if (localUrl.length() == 0) {
                status = "Скачиваю…";
                repaint();
                // Re-checks the cache because toggle() can reach here long after run() made its
                // own check.
                if (cacheUrl.length() > 0 && MediaDownloader.exists(cacheUrl, size)) {
                    localUrl = cacheUrl;
                    keepFile = true;
                    status = "Из кэша…";
                    PhoneLog.note("audio", "cache hit " + cacheUrl);
                    repaint();
                } else if (cacheUrl.length() > 0) {
                    // The download fills the cache path itself, so the file is kept, and the cache
                    // is pruned on a separate thread so playback need not wait.
                    localUrl = MediaDownloader.downloadTo(url, cacheUrl, size);
                    keepFile = true;
                    PhoneLog.note("audio", "cache fill " + cacheUrl);
                    new Thread(new Runnable() {
                        public void run() {
                            MediaFileCache.prune(app.settings());
                        }
                    }).start();
                } else {
                    // A URL ending ".m4a" keeps that extension; any other URL gets ".mp3". For
                    // example, tim "1700-5" and a clock remainder of 123456 give
                    // "ej2me-play-1700-5-123456.mp3" in the temp folder.
                    String ext = url.endsWith(".m4a") ? ".m4a" : ".mp3";
                    String file = "ej2me-play-" + safeName() + "-" + (System.currentTimeMillis() % 1000000L) + ext;
                    String tempDir = Storage.tempFolder("audio");
                    localUrl = MediaDownloader.downloadTo(url, tempDir + file, size);
                }
            }
            // If Back was pressed during the download, the temp copy is deleted here and no player
            // is created.
            if (!started) {
                if (!keepFile) {
                    MediaDownloader.remove(localUrl);
                }
                localUrl = "";
                return;
            }
            status = "Открываю файл…";
            repaint();
            System.gc();
            sleep(200);
            PhoneLog.note("audio", "create local " + localUrl + " size=" + size);
            player = Manager.createPlayer(localUrl);
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            player.start();
            // Back can arrive while the blocking realize/prefetch/start calls run, so the new
            // player is released instead of left playing.
            if (!started) {
                releasePlayer();
                return;
            }
            paused = false;
            clock.startAt(0);
            status = "Играет";
            grabVolume();
            PhoneLog.note("audio", "started local");
        } catch (Throwable t) {
            status = "Ошибка: " + t.getClass().getName();
            PhoneLog.error("audio-fail", t);
        }
        repaint();
    }

    /**
     * Keeps only the digits and hyphens of meta.tim, so "12a3-4" becomes "123-4"; with no usable
     * characters it falls back to the absolute URL hash.
     */
    private String safeName() {
        String tim = meta != null && meta.tim != null ? meta.tim : "";
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < tim.length(); i++) {
            char c = tim.charAt(i);
            if ((c >= '0' && c <= '9') || c == '-') {
                out.append(c);
            }
        }
        if (out.length() == 0) {
            out.append(Math.abs(url.hashCode()));
        }
        return out.toString();
    }

    /**
     * Asks for the control by its full interface name first, then by the short name; if both fail,
     * volume stays null, and the wanted level is applied only when a control was found.
     */
    private void grabVolume() {
        try {
            volume = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
        } catch (Throwable ignored) {
            volume = null;
        }
        if (volume == null) {
            try {
                volume = (VolumeControl) player.getControl("VolumeControl");
            } catch (Throwable ignored) {
                volume = null;
            }
        }
        if (volume != null && wantedVolume >= 0) {
            try {
                volume.setLevel(wantedVolume);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Downloads the file into the music folder without playing it. */
    private void downloadOnly() {
        try {
            status = "Скачиваю…";
            repaint();
            String ext = url.endsWith(".m4a") ? ".m4a" : ".mp3";
            // The name depends only on the URL hash, so downloading the same URL again targets the
            // same name.
            String file = "ej2me" + Math.abs(url.hashCode()) + ext;
            String target = Storage.newFileUrl(savedFolder(), file);
            localUrl = MediaDownloader.downloadTo(url, target, size);
            keepFile = true;
            // Reports success only after downloadTo returns; any exception is shown instead by the
            // catch below.
            status = "Скачано в ejmedia/";
            PhoneLog.note("audio", "downloaded " + file);
        } catch (Throwable t) {
            status = "Ошибка: " + t.getClass().getName();
            PhoneLog.error("audio-download", t);
        }
        repaint();
    }

    /**
     * Throws when Storage finds no root for sounds under the configured storage root;
     * downloadOnly() turns that into status text.
     */
    private String savedFolder() throws IOException {
        Storage.Root root = Storage.pickFor("sounds", app.settings().storageRoot);
        if (root == null) {
            throw new IOException("Нет памяти для записи.");
        }
        return Storage.folderUrl(root, "music");
    }

    /**
     * MMAPI calls this for each player event; it maps the event to status text and reapplies the
     * wanted volume when playback starts.
     */
    public void playerUpdate(Player p, String event, Object eventData) {
        PhoneLog.note("audio", "event " + event);
        if (PlayerListener.BUFFERING_STARTED.equals(event)) {
            status = "Буферизация…";
        } else if (PlayerListener.BUFFERING_STOPPED.equals(event)) {
            status = paused ? "Пауза" : "Играет";
        } else if (PlayerListener.END_OF_MEDIA.equals(event)) {
            status = "Конец";
        } else if (PlayerListener.STARTED.equals(event)) {
            if (volume != null && wantedVolume >= 0) {
                try {
                    volume.setLevel(wantedVolume);
                } catch (Throwable ignored) {
                }
            }
            status = paused ? "Пауза" : "Играет";
        } else if (PlayerListener.ERROR.equals(event)) {
            status = "Ошибка воспроизведения";
        }
        repaint();
    }

    /**
     * With no player, a press is ignored while the worker still runs, and otherwise retries
     * playLocal(); with a player, it flips between start and stop and keeps the clock in step.
     */
    private void toggle() {
        if (player == null) {
            if (running) {
                return;
            }
            playLocal();
            return;
        }
        try {
            if (paused) {
                player.start();
                paused = false;
                clock.resume();
                status = "Играет";
            } else {
                player.stop();
                paused = true;
                clock.pause();
                status = "Пауза";
            }
        } catch (Throwable t) {
            status = "Ошибка: " + t.getClass().getName();
        }
        repaint();
    }

    /**
     * Keeps the player but rewinds it to zero and marks it paused, so the next play/pause goes
     * through the resume branch and plays from the beginning.
     */
    private void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable ignored) {
            }
            try {
                player.setMediaTime(0);
            } catch (Throwable ignored) {
            }
        }
        paused = true;
        clock.stop();
        status = "Остановлено";
        repaint();
    }

    /**
     * Each teardown step has its own try so one failure does not skip the rest; volume is cleared
     * with the player because the control belongs to it.
     */
    private void releasePlayer() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable ignored) {
        }
        try {
            player.deallocate();
        } catch (Throwable ignored) {
        }
        try {
            player.close();
        } catch (Throwable ignored) {
        }
        player = null;
        volume = null;
    }

    /**
     * Keys are ignored; all input comes through the commands.
     */
    protected void keyPressed(int keyCode) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // Flags are cleared first so the ticker ends and the worker releases anything it opens
            // after this point.
            running = false;
            started = false;
            Progress.cancel();
            releasePlayer();
            // Only temp downloads are deleted; cache and saved files stay.
            if (localUrl.length() > 0 && !keepFile) {
                MediaDownloader.remove(localUrl);
                localUrl = "";
            }
            if (back != null) {
                app.show(back);
            } else {
                app.openBoards();
            }
        } else if (c == playPause) {
            toggle();
        } else if (c == stopCommand) {
            stopPlayback();
        } else if (c == settingsCommand) {
            app.openSettings(this);
        } else if (c == saveCommand) {
            // The save menu takes a list, so this item is wrapped as a one-element Vector and
            // selected at index 0.
            Vector one = new Vector();
            one.addElement(meta);
            SaveMenu.open(app, this, board, one, 0);
        }
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(SiteTheme.BG);
        g.fillRect(0, 0, width, height);
        Font font = Font.getDefaultFont();
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(SiteTheme.ellipsize(font, title, width - 70), width / 2, 8, Graphics.TOP | Graphics.HCENTER);
        SiteTheme.corner(g, width, 0);
        g.setColor(SiteTheme.TEXT);
        String shown = status;
        // While no player exists and a download is in progress, its progress text replaces the
        // status.
        if (player == null && Progress.active) {
            shown = Progress.describe();
        }
        g.drawString(SiteTheme.ellipsize(font, shown, width - 12), width / 2, height / 2 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        long total = 0;
        long position = 0;
        if (player != null) {
            try {
                // MMAPI reports times in microseconds; dividing by 1000 gives milliseconds.
                total = player.getDuration() / 1000;
                position = player.getMediaTime() / 1000;
            } catch (Throwable ignored) {
            }
        }
        // With no known duration, total is estimated from the byte size and the bitrate of the
        // configured audio preset.
        if (total <= 0 && size > 0) {
            total = MediaClock.estimateMillis(size, MediaClock.kbit(app.settings().audioPreset));
        }
        // Falls back to the local clock when the player gives no position, for example after a
        // stop has rewound it.
        if (position <= 0 && (player != null || paused)) {
            position = clock.position();
        }
        if (total > 0 && position > total) {
            position = total;
        }
        if (total > 0) {
            int barY = height / 2 + 6;
            // For example, 30000 ms played of 120000 ms gives 25, so the accent bar covers a
            // quarter of the track width; the clamps guard against values past either end.
            int percent = (int) (position * 100 / total);
            if (percent > 100) {
                percent = 100;
            }
            if (percent < 0) {
                percent = 0;
            }
            g.setColor(SiteTheme.PANEL_DARK);
            g.fillRect(20, barY, width - 40, 6);
            g.setColor(SiteTheme.ACCENT);
            g.fillRect(20, barY, (width - 40) * percent / 100, 6);
            g.setColor(0x9A94A8);
            // time() expects microseconds, so the millisecond values are multiplied by 1000; 90000
            // ms prints as "1:30".
            g.drawString(time(position * 1000) + " / " + time(total * 1000), width / 2, barY + 10, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0x9A94A8);
        g.drawString(SiteTheme.ellipsize(font, "OK — пауза/играть · Стоп — с начала", width - 12), width / 2, height - font.getHeight() - 6, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Negative input shows as "0:00"; 65,000,000 µs gives 65 s and prints "1:05".
     */
    private static String time(long microseconds) {
        long seconds = microseconds / 1000000;
        if (seconds < 0) {
            seconds = 0;
        }
        long minutes = seconds / 60;
        seconds %= 60;
        return String.valueOf(minutes) + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    /**
     * An interrupt just ends the pause early; it is not passed on.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
