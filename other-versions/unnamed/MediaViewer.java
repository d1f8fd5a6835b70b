/*
 * Full-screen canvas that shows one entry at a time from four parallel vectors, chosen by index:
 * photos as an image from FileBrowser.loadPreview that can be zoomed and panned, audio through a
 * Player with a progress bar, and video through a VideoView. A thread started by the constructor
 * repaints every half second, or every second for video, and shows audio progress in the title
 * until running is cleared. Switching files and leaving both go through runAfterStop, which first
 * hides and stops an open video. While busy is set, keys and commands only set queued, which
 * shortens that wait. Static accessors let the helper Runnables read and change this private
 * state.
 */
package unnamed;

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
 * Full-screen viewer for photos, audio and video files. The user can step
 * through the list and attach the current file.
 */
public final class MediaViewer extends Canvas
        implements Runnable, CommandListener, PlayerListener {

    private final MainApp app;
    private final Displayable returnScreen;
    private final Displayable fallbackScreen;
    private final FileChooseListener navigator;
    /**
     * Parallel lists read at the same index: a path String, a title String, an Integer type code
     * and an Integer size. Each must hold an entry at the current index, or elementAt throws.
     */
    private final Vector paths;
    private final Vector titles;
    private final Vector types;
    private final Vector sizes;
    /**
     * The attach and back commands are added once in the constructor; the play command is added or
     * removed per file by updateCommands.
     */
    private final Command attachCommand = new Command("Прикрепить", Command.OK,
                                                      1);
    private final Command playCommand = new Command("Играть/пауза", Command.SCREEN,
                                                    2);
    private final Command backCommand = new Command("Назад", Command.BACK,
                                                    3);
    /**
     * Current entry; IndexShift keeps it within 0 to paths.size() - 1.
     */
    private int index;
    private Image image;
    private String message;
    /**
     * Photo magnification (1 = fit to screen). Arrows or digit keys 2/4/6/8 pan
     * the enlarged image.
     */
    private int zoom = 1;
    private int panX;
    private int panY;
    /**
     * Set only for audio entries that opened without an exception; null for photos, video and
     * failed opens.
     */
    private Player player;
    private VideoControl videoControl;
    private VolumeControl volumeControl;
    /**
     * Supplies a fallback position when the player reports none.
     */
    private final PlaybackClock clock = new PlaybackClock();
    private String statusText = "";
    /**
     * True after END_OF_MEDIA or after togglePlayback pauses; it stops the title progress update
     * and makes the next toggle start the player again.
     */
    private boolean ended;
    /**
     * Volatile because the refresh thread reads it while UI-thread tasks clear it.
     */
    private volatile boolean running = true;
    /** View that plays the current video file. */
    private VideoView videoView;
    /** Set while a video view is being stopped; input is then queued. */
    private volatile boolean busy;
    /** Set when input arrives while stopping; cuts the wait short. */
    private volatile boolean queued;
    /**
     * Set by GuardedRunner, so only the first leaving action runs; it also keeps showNotify from
     * starting a new video.
     */
    private boolean leaving;

    public MediaViewer(final MainApp app, final Displayable returnScreen,
                       final Displayable fallbackScreen,
                       final FileChooseListener navigator,
                       final Vector paths, final Vector titles,
                       final Vector types, final Vector sizes, final int index) {
        this.app = app;
        this.returnScreen = returnScreen;
        this.fallbackScreen = fallbackScreen;
        this.navigator = navigator;
        this.paths = paths;
        this.titles = titles;
        this.types = types;
        this.sizes = sizes;
        this.index = index;
        // Commands and the listener are set up before load, and the refresh thread starts last, so
        // run sees the first file already loaded.
        addCommand(attachCommand);
        addCommand(backCommand);
        setCommandListener(this);
        load();
        updateCommands();
        new Thread(this).start();
    }

    private String getPath() {
        // Throws ArrayIndexOutOfBoundsException if index is outside the vector.
        return (String) paths.elementAt(index);
    }

    private String getCurrentTitle() {
        return (String) titles.elementAt(index);
    }

    /** 0 = photo, 1 = audio, 2 = video. */
    private int getType() {
        return ((Integer) types.elementAt(index)).intValue();
    }

    private int getSize() {
        return ((Integer) sizes.elementAt(index)).intValue();
    }

    /**
     * Drops the state of the previous entry and opens the current one according to its type code.
     */
    private void load() {
        videoView = null;
        release();
        image = null;
        message = null;
        // Each new file starts unzoomed, with pan at 0,0.
        resetPlayback();
        statusText = "";
        final int type = getType();
        if (type == 0) {
            image = FileBrowser.loadPreview(getPath(), getSize());
            if (image == null) {
                message = "Превью недоступно";
            }
            return;
        }
        if (type == 2) {
            // During the constructor the canvas is not shown yet, so showNotify starts the video
            // later.
            if (isShown()) {
                startVideo();
            }
            return;
        }
        try {
            // Audio path: realize, prefetch and start run in this order and any of them may throw.
            // On failure the status shows the exception class name and the partly opened player is
            // released.
            player = Manager.createPlayer(getPath());
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            player.start();
            ended = false;
            // The clock starts at 0 so a position can still be shown when getMediaTime reports
            // none.
            clock.startAt(0L);
            loadVolumeControl();
            statusText = "";
        } catch (Throwable e) {
            statusText = "Не открывается: " + e.getClass().getName();
            release();
        }
    }

    /**
     * Each close step has its own try, so a failing stop still lets deallocate and close run. The
     * fields are cleared even when no player existed.
     */
    private void release() {
        if (player != null) {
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
        }
        player = null;
        videoControl = null;
        volumeControl = null;
    }

    private void loadVolumeControl() {
        try {
            // getControl returns null when the player offers no volume control, so volumeControl
            // can be null either way.
            volumeControl = (VolumeControl) player.getControl(
                    "javax.microedition.media.control.VolumeControl");
        } catch (Throwable e) {
            volumeControl = null;
        }
    }

    private void resetPlayback() {
        zoom = 1;
        panX = 0;
        panY = 0;
    }

    private void skip(final int step) {
        // With zero or one file there is nothing to switch to.
        if (paths.size() < 2) {
            return;
        }
        runAfterStop(new IndexShift(this, step));
    }

    private void updateCommands() {
        // Play/pause is offered for audio files only.
        if (getType() == 1) {
            addCommand(playCommand);
        } else {
            removeCommand(playCommand);
        }
    }

    /**
     * Example: a font height of 16 gives a header of 20 and a footer of 16 * 2 + 10 = 42.
     */
    private int getHeaderHeight() {
        return UiUtils.getNormalFont().getHeight() + 4;
    }

    private int getFooterHeight() {
        return UiUtils.getNormalFont().getHeight() * 2 + 10;
    }

    /** Creates and starts the video view for the current file. */
    private void startVideo() {
        // A new view starts only once no stop is in progress, so busy is reset here.
        busy = false;
        videoView = new VideoView(this, getPath(), getHeaderHeight(),
                                  getFooterHeight());
        videoView.start();
    }

    /**
     * Runs the action at once when there is no open video view: the entry is not a video, no view
     * was created, or it is already closed. Otherwise the first call sets busy and hands off to
     * VideoStopper. Calls made while busy only set queued and do not run their own action.
     */
    private void runAfterStop(final Runnable after) {
        final VideoView oldView = getType() == 2
                                  ? videoView : null;
        if (oldView == null || oldView.isClosed()) {
            after.run();
            return;
        }
        if (busy) {
            queued = true;
            return;
        }
        busy = true;
        // Cleared here so that only input arriving after this point cuts the stopper's wait short.
        queued = false;
        /*
         * Hide the video first, then wait for it to stop on a background
         * thread before running the action.
         */
        oldView.hide();
        // With busy set, the repaint shows the stopping status in place of the video.
        repaint();
        final Runnable stopAndAfter = new VideoStopper(this, oldView, after);
        new Thread(stopAndAfter).start();
    }

    /**
     * An interrupt just ends the pause early.
     */
    private static void sleep(final long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * GuardedRunner makes sure the leaving action runs once and stops the refresh loop.
     */
    private void runGuarded(final Runnable action) {
        runAfterStop(new GuardedRunner(this, action));
    }

    /**
     * Starts the video when the canvas becomes visible, unless a view already exists, the viewer
     * is leaving or a stop is in progress.
     */
    protected void showNotify() {
        if (getType() == 2 && videoView == null
                && !leaving && !busy) {
            startVideo();
        }
    }

    public void run() {
        while (running) {
            final int type = getType();
            if (type == 2) {
                // Read into a local once because StopAndRun may set videoView to null on the UI
                // thread meanwhile.
                final VideoView view = videoView;
                if (view != null && view.isPlaying()) {
                    // Repaint only the header and footer around the video.
                    repaint(0, 0, getWidth(), getHeaderHeight());
                    repaint(0, getHeight() - getFooterHeight(),
                            getWidth(), getFooterHeight());
                }
            } else {
                repaint();
            }
            // The title shows progress only for audio with a player that is present and not ended.
            if (player != null && !ended
                    && type != 2) {
                final long duration = getDuration();
                if (duration > 0L) {
                    // Example: position 30000 ms and duration 120000 ms give 25. The value is
                    // clamped to 0..100 because an estimated duration can be shorter than the real
                    // position.
                    final int percent =
                            (int) (getPosition() * 100L / duration);
                    final int safePercent = percent < 0 ? 0
                                            : percent > 100 ? 100 : percent;
                    setTitle(safePercent + "% · " + getCurrentTitle());
                } else {
                    setTitle(getCurrentTitle());
                }
            }
            try {
                // An interrupt ends the loop for good.
                Thread.sleep(type == 2 ? 1000L : 500L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Duration in milliseconds from the player or, when unknown, estimated from
     * the file size and the bitrate setting.
     */
    private long getDuration() {
        // getDuration reports microseconds, so dividing by 1000 gives milliseconds. TIME_UNKNOWN
        // (-1) becomes 0 and falls through to the estimate, as does any exception.
        try {
            final long duration = player.getDuration() / 1000L;
            if (duration > 0L) {
                return duration;
            }
        } catch (Throwable ignored) {
        }
        // The estimate takes the number after the colon in the bitrate setting for this type and
        // passes it, with the file size, to computeBitrate.
        final int bitrate = getType() == 2
                            ? PlaybackClock.parseValueAfterColon(
                                    app.getSettings().videoBitrate)
                            : PlaybackClock.parseValueAfterColon(
                                    app.getSettings().audioBitrate);
        return PlaybackClock.computeBitrate(getSize(), bitrate);
    }

    private long getPosition() {
        try {
            // Microseconds to milliseconds; a zero, negative or failing value falls back to the
            // clock.
            final long position = player.getMediaTime() / 1000L;
            if (position > 0L) {
                return position;
            }
        } catch (Throwable ignored) {
        }
        return clock.getPosition();
    }

    protected void keyPressed(final int keyCode) {
        // While a video is stopping, a key only records queued, which shortens the stopper's wait.
        if (busy) {
            queued = true;
            return;
        }
        int action = 0;
        // getGameAction throws for codes that are not valid keys; action then stays 0 and matches
        // no game action.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
        }
        // Photos: * / # zoom, arrows pan when zoomed; otherwise left/right
        // switch files and select attaches.
        if (getType() == 0) {
            if (keyCode == KEY_STAR) {
                // Zoom stays in 1..4, and each change resets pan to the top-left.
                zoom = zoom > 1 ? zoom - 1 : 1;
                panX = 0;
                panY = 0;
            } else if (keyCode == KEY_POUND) {
                zoom = zoom < 4 ? zoom + 1 : 4;
                panX = 0;
                panY = 0;
            } else if (action == Canvas.LEFT || keyCode == KEY_NUM4) {
                if (zoom > 1) {
                    // Pan is measured in source pixels, 12 per press; drawZoomedImage clamps it to
                    // the image.
                    panX -= 12;
                } else {
                    skip(-1);
                }
            } else if (action == Canvas.RIGHT || keyCode == KEY_NUM6) {
                if (zoom > 1) {
                    panX += 12;
                } else {
                    skip(1);
                }
            } else if (action == Canvas.UP || keyCode == KEY_NUM2) {
                // At zoom 1 vertical pan is not used, and the next zoom change resets it.
                panY -= 12;
            } else if (action == Canvas.DOWN || keyCode == KEY_NUM8) {
                panY += 12;
            } else if (action == Canvas.FIRE) {
                select();
            }
        } else if (action == Canvas.LEFT || keyCode == KEY_NUM4) {
            skip(-1);
        } else if (action == Canvas.RIGHT || keyCode == KEY_NUM6) {
            skip(1);
        } else if (action == Canvas.FIRE || keyCode == -5) {
            select();
        }
        // Repaints after every key, even when nothing changed.
        repaint();
    }

    /**
     * ended doubles as the paused flag, so one command starts or stops the player and the clock
     * together.
     */
    private void togglePlayback() {
        if (player == null) {
            return;
        }
        try {
            if (ended) {
                player.start();
                ended = false;
                clock.resume();
            } else {
                player.stop();
                ended = true;
                clock.pause();
            }
        } catch (Throwable ignored) {
        }
        repaint();
    }

    private void hideVideo() {
        if (videoControl != null) {
            try {
                videoControl.setVisible(false);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Attaching goes through runGuarded, so it happens once, after any video has stopped.
     */
    private void select() {
        runGuarded(new ReloadTask(this));
    }

    public void playerUpdate(final Player source, final String event,
                             final Object eventData) {
        // Marks the end so the title stops updating and the next toggle starts the player again.
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            ended = true;
            clock.reset();
        }
        repaint();
    }

    public void commandAction(final Command command, final Displayable screen) {
        // Commands are ignored while a video stops, apart from recording queued.
        if (busy) {
            queued = true;
            return;
        }
        if (command == attachCommand) {
            select();
        } else if (command == playCommand) {
            togglePlayback();
        } else if (command == backCommand) {
            runGuarded(new ReturnTask(this));
        }
    }

    protected void paint(final Graphics graphics) {
        final int width = getWidth();
        final int height = getHeight();
        // While a video plays, fill only the areas around the video.
        final VideoView currentVideo = getType() == 2
                                       ? videoView : null;
        // While video plays, only the four bands around the video rectangle are filled, so the
        // video is not painted over.
        if (currentVideo != null && currentVideo.isPlaying()
                && currentVideo.getWidth() > 0) {
            final int videoX = currentVideo.getX();
            final int videoY = currentVideo.getY();
            final int videoWidth = currentVideo.getWidth();
            final int videoHeight = currentVideo.getHeight();
            // Example: on a 240x320 screen with the video at (0,40) and size 240x180, the top band
            // is 40 high and the bottom band starts at 220 and is 100 high. The left and right
            // bands have zero width and paintRegion skips them.
            paintRegion(graphics, width, height,
                        0, 0, width, videoY);
            paintRegion(graphics, width, height,
                        0, videoY + videoHeight, width,
                        height - videoY - videoHeight);
            paintRegion(graphics, width, height,
                        0, videoY, videoX, videoHeight);
            paintRegion(graphics, width, height,
                        videoX + videoWidth, videoY,
                        width - videoX - videoWidth, videoHeight);
            // The clip is restored to the full screen before the header and footer are drawn.
            graphics.setClip(0, 0, width, height);
        } else {
            UiUtils.fillBackground(graphics, width, height);
        }
        final TextFont font = UiUtils.getNormalFont();
        final int header = font.getHeight() + 4;
        graphics.setColor(0x454362);
        graphics.fillRect(0, 0, width, header);
        graphics.setColor(0xE8E1E1);
        // The header reads, for example, "3/12  title", shortened to fit width - 12.
        font.drawText(graphics,
                UiUtils.ellipsize(font, (index + 1) + "/" + paths.size()
                                  + "  " + getCurrentTitle(), width - 12),
                width / 2, 2, Graphics.HCENTER | Graphics.TOP);
        final int type = getType();
        if (type == 0) {
            if (image != null) {
                if (zoom <= 1) {
                    // The image is centred in the area below the header. A negative offset, which
                    // means the image is larger than that area, is clamped to 0, so its top-left
                    // part shows.
                    final int x = (width - image.getWidth()) / 2;
                    final int y = header
                            + (height - header - image.getHeight()) / 2;
                    graphics.drawImage(image, x < 0 ? 0 : x,
                                       y < 0 ? 0 : y,
                                       Graphics.LEFT | Graphics.TOP);
                } else {
                    drawZoomedImage(graphics, image, width, header, height);
                }
            } else {
                graphics.setColor(0xE8E1E1);
                // Shows the loading text until load sets a message for a missing preview.
                font.drawText(graphics, message == null ? "Загрузка…" : message,
                        width / 2, height / 2,
                        Graphics.HCENTER | Graphics.TOP);
            }
        } else if (type == 2) {
            paintVideoStatus(graphics, font, width, height, currentVideo);
        } else {
            final long duration = getDuration();
            final long position = getPosition();
            if (duration > 0L) {
                // Example: position 95000 and duration 90000 give a shown position of 90000 and a
                // full bar, so percent never exceeds 100.
                final long shownPosition =
                        position > duration ? duration : position;
                final int percent =
                        (int) (shownPosition * 100L / duration);
                // The bar sits three font lines plus 10 above the bottom, clear of the footer.
                final int barTop = height - 3 * font.getHeight() - 10;
                graphics.setColor(0x2E2D3A);
                graphics.fillRect(16, barTop, width - 32, 5);
                graphics.setColor(0xD5AE96);
                // The fill width is (width - 32) * percent / 100; for example, 208 * 50 / 100 =
                // 104.
                graphics.fillRect(16, barTop,
                        (width - 32) * percent / 100, 5);
                graphics.setColor(0xE8E1E1);
                font.drawText(graphics,
                        formatTime(shownPosition) + " / " + formatTime(duration),
                        width / 2, barTop + 8, Graphics.HCENTER | Graphics.TOP);
            }
            if (statusText.length() > 0) {
                graphics.setColor(0xD05C5C);
                font.drawText(graphics, UiUtils.ellipsize(font, statusText,
                        width - 16), width / 2, height / 2,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }
        final String status;
        if (type == 0) {
            status = "OK — выбрать · * / # — масштаб · влево/вправо — файлы";
        } else if (type == 2) {
            status = "OK — прикрепить · Назад — стоп";
        } else {
            status = "OK — выбрать · влево/вправо — файлы";
        }
        UiUtils.drawStatusBar(graphics, width, height, status);
    }

    /**
     * Clips to the region, then fills the whole screen's background, so the fill stays aligned
     * with the full screen. Regions with no width or height are skipped.
     */
    private void paintRegion(final Graphics graphics, final int screenWidth,
                             final int screenHeight, final int x, final int y,
                             final int width, final int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.setClip(x, y, width, height);
        UiUtils.fillBackground(graphics, screenWidth, screenHeight);
    }

    /**
     * The status is chosen in priority order: stopping, then no view yet, then error, then playing
     * time, then finished, then the view's own message.
     */
    private void paintVideoStatus(final Graphics graphics,
                                  final TextFont font, final int width,
                                  final int height, final VideoView view) {
        final String status;
        int color = 0xE8E1E1;
        if (busy) {
            status = "Останавливаю…";
        } else if (view == null) {
            status = "Открываю…";
        } else if (view.hasError()) {
            status = view.getMessage();
            color = 0xD05C5C;
        } else if (view.isPlaying()) {
            final long duration = view.getDuration();
            final long position = view.getPosition();
            // The position is capped at the duration only when the duration is known.
            final long shownPosition =
                    duration > 0L && position > duration ? duration : position;
            status = duration > 0L
                     ? formatTime(shownPosition) + " / " + formatTime(duration)
                     : formatTime(shownPosition);
        } else if (view.isFinished()) {
            status = "Воспроизведено до конца";
        } else {
            status = view.getMessage();
        }
        final int statusTop = height - getFooterHeight() + 2;
        graphics.setColor(color);
        // Errors wrap over several lines from just above the middle. Playing time goes unshortened
        // in the footer. Other text is shortened and centred mid-screen when a view exists,
        // otherwise it goes in the footer.
        if (view != null && view.hasError()) {
            drawWrappedText(graphics, font, status, width,
                    height / 2 - font.getHeight());
        } else if (view != null && view.isPlaying() && !busy) {
            font.drawText(graphics, status, width / 2, statusTop,
                    Graphics.HCENTER | Graphics.TOP);
        } else {
            font.drawText(graphics, UiUtils.ellipsize(font, status, width - 12),
                          width / 2, view != null && !view.isPlaying()
                                     ? height / 2 : statusTop,
                          Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Greedy word wrap: each line is extended while its text fits width - 12 and then broken at
     * the last space. Drawing stops at the footer.
     */
    private void drawWrappedText(final Graphics graphics, final TextFont font,
                                 final String text, final int width,
                                 final int firstLine) {
        int start = 0;
        int y = firstLine;
        final int lineHeight = font.getHeight() + 2;
        while (start < text.length()
                && y < getHeight() - getFooterHeight()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length()
                    && font.stringWidth(text.substring(start, end + 1))
                       <= width - 12) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // When the line would overflow and holds a space after its start, it breaks at that
            // space; a trailing fragment that fits keeps its full length.
            if (end < text.length() && lastSpace > start) {
                end = lastSpace;
            }
            // At least one character is taken per line, so the loop always advances even when a
            // single character is wider than the line.
            if (end == start) {
                end++;
            }
            // trim drops the space that begins the next piece after a break at lastSpace.
            font.drawText(graphics, text.substring(start, end).trim(),
                          width / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            start = end;
        }
    }

    /**
     * Draws the enlarged photo in horizontal bands so that only small pixel
     * buffers are needed at a time.
     */
    private void drawZoomedImage(final Graphics graphics, final Image source,
                                 final int width, final int top, final int bottom) {
        // The drawing area runs from the header down to one font line plus 6 above the bottom of
        // the screen.
        final int height = bottom - top
                - UiUtils.getNormalFont().getHeight() - 6;
        // The source window is the area divided by zoom, capped at the image size; for example,
        // width 240 at zoom 2 reads 120 source columns.
        int sourceWidth = width / zoom;
        int sourceHeight = height / zoom;
        if (sourceWidth > source.getWidth()) {
            sourceWidth = source.getWidth();
        }
        if (sourceHeight > source.getHeight()) {
            sourceHeight = source.getHeight();
        }
        // Pan is clamped to 0..max on each paint and written back, so extra key presses past an
        // edge have no effect.
        final int maxPanX = source.getWidth() - sourceWidth;
        final int maxPanY = source.getHeight() - sourceHeight;
        if (panX < 0) {
            panX = 0;
        }
        if (panY < 0) {
            panY = 0;
        }
        if (panX > maxPanX) {
            panX = maxPanX > 0 ? maxPanX : 0;
        }
        if (panY > maxPanY) {
            panY = maxPanY > 0 ? maxPanY : 0;
        }
        // Each destination band of 24 rows needs only
        // ceil(bandHeight/zoom) source rows plus one sampling row.
        final int bandHeight = 24;
        // Example: zoom 3 needs (24 + 2) / 3 + 1 = 9 source rows per band; the buffer is allocated
        // once and reused for every band.
        final int bandRows = (bandHeight + zoom - 1) / zoom + 1;
        final int[] sourceRgb = new int[sourceWidth * bandRows];
        for (int y = 0; y < height; y += bandHeight) {
            int band = bandHeight;
            if (y + band > height) {
                band = height - y;
            }
            // A band starting at screen row y reads from source row panY + y / zoom.
            final int sourceY = panY + y / zoom;
            int rows = bandRows;
            // Near the bottom of the image fewer rows remain; once none are left, drawing stops.
            if (sourceY + rows > source.getHeight()) {
                rows = source.getHeight() - sourceY;
            }
            if (rows <= 0) {
                break;
            }
            try {
                source.getRGB(sourceRgb, 0, sourceWidth, panX, sourceY,
                              sourceWidth, rows);
            } catch (Throwable oom) {
                // Stop drawing quietly, e.g. when memory runs out.
                return;
            }
            final int[] band_rgb = new int[width * band];
            for (int bandY = 0; bandY < band; bandY++) {
                // Nearest-neighbour scaling: each destination pixel copies source pixel (x / zoom,
                // bandY / zoom). Indices are clamped to the last row and column read, so a narrow
                // image repeats its last column out to the right edge.
                int sourceRow = bandY / zoom;
                if (sourceRow >= rows) {
                    sourceRow = rows - 1;
                }
                for (int x = 0; x < width; x++) {
                    int sourceX = x / zoom;
                    if (sourceX >= sourceWidth) {
                        sourceX = sourceWidth - 1;
                    }
                    band_rgb[bandY * width + x] =
                            sourceRgb[sourceRow * sourceWidth + sourceX];
                }
            }
            // Each band becomes its own RGB image with alpha and is drawn at its screen row below
            // the header.
            graphics.drawImage(Image.createRGBImage(band_rgb, width, band, true),
                               0, top + y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Example: 65432 ms gives 65 seconds, shown as "1:05". Negative values show as "0:00".
     */
    private static String formatTime(final long milliseconds) {
        final long seconds = milliseconds / 1000L;
        final long total = seconds < 0L ? 0L : seconds;
        final long minutes = total / 60L;
        final long rest = total % 60L;
        return minutes + ":" + (rest < 10L ? "0" : "") + rest;
    }

    /**
     * The static accessors below expose private fields and methods to the helper Runnables in this
     * package.
     */
    static int getIndex(MediaViewer owner) {
        return owner.index;
    }

    static int setIndex(MediaViewer owner, int value) {
        owner.index = value;
        return value;
    }

    static Vector getPaths(MediaViewer owner) {
        return owner.paths;
    }

    /**
     * Calls load, which reopens the current entry whatever its type.
     */
    static void reloadVideo(MediaViewer owner) {
        owner.load();
    }

    static void refreshCommands(MediaViewer owner) {
        owner.updateCommands();
    }

    static boolean isQueued(MediaViewer owner) {
        return owner.queued;
    }

    static void pause(long milliseconds) {
        sleep(milliseconds);
    }

    static boolean setBusy(MediaViewer owner, boolean value) {
        owner.busy = value;
        return value;
    }

    static VideoView setVideoView(MediaViewer owner, VideoView value) {
        owner.videoView = value;
        return value;
    }

    static MainApp getApp(MediaViewer owner) {
        return owner.app;
    }

    static boolean isLeaving(MediaViewer owner) {
        return owner.leaving;
    }

    static boolean setLeaving(MediaViewer owner, boolean value) {
        owner.leaving = value;
        return value;
    }

    static boolean setRunning(MediaViewer owner, boolean value) {
        owner.running = value;
        return value;
    }

    static void hideVideoOf(MediaViewer owner) {
        owner.hideVideo();
    }

    static void releaseOf(MediaViewer owner) {
        owner.release();
    }

    static String getPathOf(MediaViewer owner) {
        return owner.getPath();
    }

    static String getTitleOf(MediaViewer owner) {
        return owner.getCurrentTitle();
    }

    static int getSizeOf(MediaViewer owner) {
        return owner.getSize();
    }

    static Image getImage(MediaViewer owner) {
        return owner.image;
    }

    static FileChooseListener getNavigator(MediaViewer owner) {
        return owner.navigator;
    }

    static Displayable getFallbackScreen(MediaViewer owner) {
        return owner.fallbackScreen;
    }

    static Displayable getReturnScreen(MediaViewer owner) {
        return owner.returnScreen;
    }
}
