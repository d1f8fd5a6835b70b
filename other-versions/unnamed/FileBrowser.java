/*
 * Canvas file picker that lists storage volumes, then directory contents through FileConnection,
 * and hands the chosen file to a FileChooseListener or, for media files, to a MediaViewer. Key
 * presses and commands move the selection and navigate. reset and navigateTo rebuild the entries
 * list and clear all thumbnail state. A background thread started by startWorker takes row indexes
 * from loadQueue, fills in unknown file sizes and loads 44x44 image thumbnails. It shares entries,
 * the image tables and the queue under the canvas monitor, ends once another screen has been
 * current for three checks, and restarts in showNotify.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowser extends Canvas implements Runnable, CommandListener {
    private final MainApp navigator;
    private final Displayable parentDisplayable;
    private final FileChooseListener chooseListener;

    /**
     * Rows in display order; index 0 may be the '..' row, and listDirectory stops adding at 400
     * rows in total.
     */
    private final Vector entries = new Vector();
    /**
     * Stack of directories left by openDirectory; an empty string stands for the volume list,
     * which goBack rebuilds with reset instead of listing it.
     */
    private final Vector pathHistory = new Vector();
    /**
     * Thumbnail per file URL, written by the worker and read by drawItem.
     */
    private final Hashtable previewImages = new Hashtable();
    /**
     * URLs whose thumbnail load returned null while the worker was running, so
     * queueVisibleThumbnails skips them until the next rebuild.
     */
    private final Hashtable failedImages = new Hashtable();
    /**
     * URLs already put in loadQueue; they are not removed after loading, so each file is queued at
     * most once until a rebuild or stopWorker clears the table.
     */
    private final Hashtable queuedPaths = new Hashtable();
    /**
     * Integer indexes into entries, taken from the front by run; they only match the current
     * listing, which is why every rebuild clears the queue.
     */
    private final Vector loadQueue = new Vector();

    private final Command selectCommand = new Command("Выбрать", Command.OK, 1);
    private final Command upCommand = new Command("Вверх", Command.SCREEN, 2);
    private final Command cancelCommand = new Command("Отмена", Command.CANCEL, 3);
    private final TextFont smallFont;
    private final TextFont regularFont;
    private final int rowHeight;

    private String currentDir;
    private String title = "";
    /**
     * Pixel offset of the list top; row i appears on screen at 2 + i * rowHeight - scrollOffset.
     */
    private int scrollOffset;
    private int selectedIndex;
    /**
     * True while a worker thread should run; cleared by stopWorker, or by the thread itself when
     * the canvas has been hidden for a while.
     */
    private boolean running;

    public FileBrowser(MainApp app, Displayable parentDisplayable, FileChooseListener chooseListener) {
        this.navigator = app;
        this.parentDisplayable = parentDisplayable;
        this.chooseListener = chooseListener;
        this.smallFont = UiUtils.getNormalFont();
        this.regularFont = UiUtils.getBoldFont();
        // Fixed row height in pixels; scrolling, painting, thumbnail queueing and page size all
        // multiply or divide by it.
        this.rowHeight = 54;

        addCommand(selectCommand);
        addCommand(upCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        // Builds the volume list and starts the worker as soon as the canvas exists.
        reset();
    }

    /**
     * Shows the top level: one directory row per volume from FileStorage.scanVolumes, with
     * removable volumes given a fixed label, and empties history and all thumbnail state.
     */
    private void reset() {
        currentDir = null;
        title = "Память телефона";
        pathHistory.removeAllElements();
        entries.removeAllElements();
        previewImages.clear();
        failedImages.clear();
        queuedPaths.clear();
        loadQueue.removeAllElements();

        Vector volumes = FileStorage.scanVolumes();
        for (int i = 0; i < volumes.size(); i++) {
            StorageVolume v = (StorageVolume) volumes.elementAt(i);
            FileEntry2 e = new FileEntry2();
            e.path = v.url;
            e.name = v.removable ? "карта памяти" : v.name;
            e.isDirectory = true;
            e.kind = 3;
            entries.addElement(e);
        }
        if (entries.size() == 0) {
            FileEntry2 e = new FileEntry2();
            e.path = "file:///";
            e.name = "Файлы недоступны";
            e.isDirectory = true;
            entries.addElement(e);
        }
        selectedIndex = 0;
        scrollOffset = 0;
        setTitle(title);
        startWorker();
        repaint();
    }

    /**
     * Pushes the current directory, or an empty string at the volume level, before moving, so
     * goBack can return here.
     */
    private void openDirectory(String path, String name) {
        pathHistory.addElement(currentDir == null ? "" : currentDir);
        navigateTo(path, name);
    }

    /**
     * Replaces the listing with the contents of path without changing history; the top of
     * pathHistory becomes the target of the '..' row.
     */
    private void navigateTo(String path, String name) {
        currentDir = path;
        // An empty name, as goBack passes, makes the title the full URL.
        title = (name == null || name.length() == 0) ? path : name;
        entries.removeAllElements();
        previewImages.clear();
        failedImages.clear();
        queuedPaths.clear();
        loadQueue.removeAllElements();

        // No '..' row is added when the parent is the volume list (empty string); the Up or Cancel
        // command leads back from there instead.
        if (pathHistory.size() > 0 && currentDir != null) {
            String parent = (String) pathHistory.elementAt(pathHistory.size() - 1);
            if (parent.length() > 0) {
                FileEntry2 e = new FileEntry2();
                e.path = parent;
                e.name = "..";
                e.isDirectory = true;
                e.isParent = true;
                e.kind = 3;
                entries.addElement(e);
            }
        }

        listDirectory(path);
        selectedIndex = 0;
        scrollOffset = 0;
        setTitle(title);
        startWorker();
        repaint();
    }

    /**
     * Appends one entry per name returned by FileConnection.list. Names ending in '/' become
     * directories; other names get size -1, meaning unknown until the worker or a selection looks
     * it up, and a kind taken from the extension. Any exception is logged and keeps the rows
     * appended so far.
     */
    private void listDirectory(String path) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(path, Connector.READ);
            // A missing path or a plain file adds no rows.
            if (!fc.exists() || !fc.isDirectory()) {
                return;
            }
            Enumeration en = fc.list();
            while (en != null && en.hasMoreElements()) {
                String name = (String) en.nextElement();
                FileEntry2 e = new FileEntry2();
                if (name.endsWith("/")) {
                    e.isDirectory = true;
                    e.name = name.substring(0, name.length() - 1);
                } else {
                    e.name = name;
                    e.size = -1;
                    e.kind = fileKind(name);
                }
                // The child URL is plain concatenation, which relies on path ending in '/', as
                // volume URLs and directory names from list do.
                e.path = path + name;
                entries.addElement(e);
                // The cap counts the '..' row when one is present.
                if (entries.size() >= 400) {
                    break;
                }
            }
        } catch (Throwable t) {
            DiagLog.logMessage("files", DiagLog.describeThrowable(t));
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * Pops one history level. With empty history it leaves the browser, going to parentDisplayable
     * if one was given and otherwise calling navigator.runBackgroundTask().
     */
    private void goBack() {
        if (pathHistory.size() == 0) {
            if (parentDisplayable != null) {
                navigator.setScreen(parentDisplayable);
            } else {
                navigator.runBackgroundTask();
            }
            return;
        }
        String previous = (String) pathHistory.elementAt(pathHistory.size() - 1);
        pathHistory.removeElementAt(pathHistory.size() - 1);
        // An empty string marks the volume list, which reset rebuilds from the volume scan.
        if (previous.length() == 0) {
            reset();
            return;
        }
        navigateTo(previous, "");
    }

    /**
     * Maps extensions case-insensitively to kind codes: 0 image, 1 audio, 2 video, 3 anything
     * else. Example: 'Photo.JPEG' lowercases to 'photo.jpeg' and returns 0.
     */
    private static int fileKind(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") ||
                n.endsWith(".gif") || n.endsWith(".bmp") || n.endsWith(".webp")) {
            return 0;
        }
        if (n.endsWith(".mp3") || n.endsWith(".m4a") || n.endsWith(".aac") ||
                n.endsWith(".ogg") || n.endsWith(".wav") || n.endsWith(".amr") || n.endsWith(".flac")) {
            return 1;
        }
        if (n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".3gpp") ||
                n.endsWith(".webm") || n.endsWith(".mkv") || n.endsWith(".avi") || n.endsWith(".mov")) {
            return 2;
        }
        return 3;
    }

    /**
     * Returns the file length cast to int, or 0 when opening or querying fails.
     */
    private static int fileSize(String url) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            return (int) fc.fileSize();
        } catch (Throwable t) {
            return 0;
        } finally {
            closeQuietly(fc);
        }
    }

    private static void closeQuietly(FileConnection fc) {
        if (fc != null) {
            try {
                fc.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The flag is set before the thread starts, so a call made right afterwards sees it and does
     * not start a second thread.
     */
    private void startWorker() {
        if (running) {
            return;
        }
        running = true;
        new Thread(this).start();
    }

    /**
     * Emptying the queue under the monitor stops further loads. Clearing running makes run exit at
     * its next loop check, and a load that fails after this point is not recorded in failedImages.
     */
    private void stopWorker() {
        running = false;
        JpegDecoder.invalidate();
        synchronized (this) {
            loadQueue.removeAllElements();
            queuedPaths.clear();
        }
    }

    /**
     * Restarts the worker when the canvas is shown again, because the thread ends while another
     * screen is current.
     */
    protected void showNotify() {
        if (!running) {
            startWorker();
        }
    }

    /**
     * Each pass takes one queued index under the monitor, refilling the queue from the visible
     * rows when it is empty. The file reads happen outside the monitor, so slow I/O does not block
     * the synchronized queueing that key handling does.
     */
    public void run() {
        int idle = 0;
        while (running) {
            try {
                // Stop the worker after a few checks while another screen is shown
                if (navigator.getScreen() != this) {
                    // Counts consecutive checks; on the third in a row with another screen current
                    // the thread ends, after about 600 ms of sleeping.
                    idle++;
                    if (idle > 2) {
                        running = false;
                        return;
                    }
                    sleepQuietly(300);
                    continue;
                }
                idle = 0;

                String url = null;
                int size = 0;
                int kind = 3;
                synchronized (this) {
                    if (loadQueue.size() == 0) {
                        queueVisibleThumbnails();
                    }
                    if (loadQueue.size() > 0) {
                        int idx = ((Integer) loadQueue.elementAt(0)).intValue();
                        loadQueue.removeElementAt(0);
                        // An index past the end, left from a longer listing, is dropped.
                        if (idx >= entries.size()) {
                            continue;
                        }
                        FileEntry2 e = (FileEntry2) entries.elementAt(idx);
                        url = e.path;
                        size = e.size;
                        kind = e.kind;
                    }
                }

                if (url == null) {
                    sleepQuietly(250);
                    continue;
                }

                // While the size is still -1, it is looked up and written back by matching path,
                // because the monitor was released and the entry's index is not relied on.
                if (size < 0) {
                    size = fileSize(url);
                    synchronized (this) {
                        for (int i = 0; i < entries.size(); i++) {
                            FileEntry2 fe = (FileEntry2) entries.elementAt(i);
                            if (fe.path.equals(url)) {
                                fe.size = size;
                                break;
                            }
                        }
                    }
                }

                Image img = null;
                if (kind == 0) {
                    img = thumbnailOf(url, size);
                }
                synchronized (this) {
                    // A null result while running marks the URL as failed, so it is not queued
                    // again. After stopWorker it stays unmarked, so the file can be queued later.
                    if (img != null) {
                        previewImages.put(url, img);
                    } else if (running) {
                        failedImages.put(url, Boolean.TRUE);
                    }
                }
                // Shows the new size or thumbnail.
                repaint();
            } catch (Throwable t) {
                DiagLog.logMessage("pick-fail", DiagLog.describeThrowable(t));
                sleepQuietly(400);
            }
        }
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Queues images from the visible rows plus extra rows below. Example: scrollOffset 120, height
     * 288 and rowHeight 54 give firstRow 2 and lastRow 2 + 5 + 2 = 9. A height of 0, as before
     * layout, counts as 288.
     */
    private synchronized void queueVisibleThumbnails() {
        int h = getHeight() > 0 ? getHeight() : 288;
        int firstRow = scrollOffset / rowHeight;
        int lastRow = firstRow + h / rowHeight + 2;
        for (int idx = firstRow; idx <= lastRow && idx < entries.size(); idx++) {
            if (idx < 0) {
                continue;
            }
            FileEntry2 fe = (FileEntry2) entries.elementAt(idx);
            if (fe.isDirectory || fe.kind != 0) {
                continue;
            }
            // Images of a known size above 300 KB get no thumbnail
            if (fe.size > 300 * 1024 && fe.size > 0) {
                continue;
            }
            if (previewImages.containsKey(fe.path) || failedImages.containsKey(fe.path)) {
                continue;
            }
            if (queuedPaths.containsKey(fe.path)) {
                continue;
            }
            queuedPaths.put(fe.path, Boolean.TRUE);
            loadQueue.addElement(new Integer(idx));
        }
    }

    /**
     * Returns the full-size image, cached in ImageCache2 under 'p:' plus cacheKey so it cannot
     * collide with the thumbnail of the same file. A null result is not cached, so the next call
     * tries again.
     */
    public static Image loadPreview(String url, int size) {
        String key = "p:" + cacheKey(url, size);
        Image img = ImageCache2.getImage(key);
        if (img != null) {
            return img;
        }
        img = loadImage(url, size);
        if (img != null) {
            ImageCache2.putImage(key, img, "preview");
        }
        return img;
    }

    /**
     * JPEGs are decoded by JpegDecoder with no size limit. Any other format is read into memory
     * only when its size is between 1 byte and 300 KB, and is then decoded by Image.createImage.
     */
    private static Image loadImage(String url, int size) {
        String name = url.toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            FileConnection fc = null;
            InputStream in = null;
            try {
                fc = (FileConnection) Connector.open(url, Connector.READ);
                in = fc.openInputStream();
                Image decoded = JpegDecoder.decode(in);
                return decoded;
            } catch (Throwable t) {
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                closeQuietly(fc);
            }
        }
        if (size <= 0 || size > 300 * 1024) {
            return null;
        }
        return loadRawImage(url, size);
    }

    /**
     * Same cache pattern as loadPreview, with the 't:' prefix.
     */
    private static Image loadThumbnail(String url, int size) {
        String key = "t:" + cacheKey(url, size);
        Image img = ImageCache2.getImage(key);
        if (img != null) {
            return img;
        }
        img = makeThumbnail(url, size);
        if (img != null) {
            ImageCache2.putImage(key, img, "thumb");
        }
        return img;
    }

    private static String cacheKey(String url, int size) {
        int slash = url.lastIndexOf('/');
        String name = slash >= 0 ? url.substring(slash + 1) : url;
        return name + "-" + size + "-" + url.hashCode();
    }

    /**
     * JPEGs are decoded straight to a 44-pixel target by JpegDecoder.decodeScaled. Other formats
     * are loaded full size through loadPreview, which also caches them, and are reduced here.
     */
    private static Image makeThumbnail(String url, int size) {
        String name = url.toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            FileConnection fc = null;
            InputStream in = null;
            try {
                fc = (FileConnection) Connector.open(url, Connector.READ);
                in = fc.openInputStream();
                Image scaled = JpegDecoder.decodeScaled(in, 44);
                return scaled;
            } catch (Throwable t) {
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                closeQuietly(fc);
            }
        }
        Image full = loadPreview(url, size);
        if (full == null) {
            return null;
        }
        int sw = full.getWidth();
        int sh = full.getHeight();
        // Images already within 44x44 are used as they are, with no upscaling.
        if (sw <= 44 && sh <= 44) {
            return full;
        }
        try {
            // Holds the whole source as ARGB ints; any failure, including running out of memory,
            // yields null.
            int[] src = new int[sw * sh];
            full.getRGB(src, 0, sw, 0, 0, sw, sh);
            // Nearest-neighbour downscale to 44x44
            int[] pixels = new int[44 * 44];
            for (int row = 0; row < 44; row++) {
                // Example: a 176x132 source maps output row 10 to source row 10*132/44 = 30 and
                // column 10 to 10*176/44 = 40, so the pixel comes from index 30*176+40.
                int sy = row * sh / 44;
                for (int col = 0; col < 44; col++) {
                    int sx = col * sw / 44;
                    pixels[row * 44 + col] = src[sy * sw + sx];
                }
            }
            return Image.createRGBImage(pixels, 44, 44, false);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Image thumbnailOf(String url, int size) {
        return loadThumbnail(url, size);
    }

    /**
     * Reads up to size bytes. A stream that ends early is decoded from the bytes filled so far,
     * and reading zero bytes gives null.
     */
    private static Image loadRawImage(String url, int size) {
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            in = fc.openInputStream();
            byte[] data = new byte[size];
            int off = 0;
            while (off < size) {
                int read = in.read(data, off, size - off);
                if (read < 0) {
                    break;
                }
                off += read;
            }
            if (off == 0) {
                return null;
            }
            return Image.createImage(data, 0, off);
        } catch (OutOfMemoryError oom) {
            return null;
        } catch (Throwable t) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            closeQuietly(fc);
        }
    }

    /**
     * Draws only rows that touch the screen. Example: with scrollOffset 120, row 0 sits at y =
     * -118 and row 1 at -64, so both are skipped; row 2 at -10 is drawn partly.
     */
    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        UiUtils.fillBackground(g, w, h);

        // The message depends on whether a directory is open or the volume list is shown.
        if (entries.size() == 0) {
            g.setColor(0xe8e1e1);
            smallFont.drawText(g, currentDir == null ? "Нет памяти" : "Папка пуста", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        int y = 2 - scrollOffset;
        for (int i = 0; i < entries.size(); i++) {
            if (y + rowHeight < 0) {
                y += rowHeight;
                continue;
            }
            if (y > h) {
                break;
            }
            drawItem(g, i, y, w);
            y += rowHeight;
        }
        UiUtils.drawEmptyFooter(g, w, 0);
    }

    /**
     * Each row holds a 44x44 icon or thumbnail at x 6 and the bold name at x 58 = 6 + 44 + 8. A
     * second line shows the kind label and size, or '…' while the size is unknown.
     */
    private void drawItem(Graphics g, int index, int y, int w) {
        FileEntry2 e = (FileEntry2) entries.elementAt(index);
        boolean selected = index == selectedIndex;
        if (selected) {
            UiUtils.drawPanel(g, y, rowHeight, w);
        }

        if (e.isDirectory) {
            drawFolderIcon(g, 6, y + 3);
        } else if (e.kind == 0) {
            g.setColor(0x2e2d3a);
            g.fillRect(6, y + 3, 44, 44);
            // Images show a placeholder icon until the worker puts their thumbnail in
            // previewImages.
            Image img = (Image) previewImages.get(e.path);
            if (img != null) {
                g.drawImage(img, 6, y + 3, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageIcon(g, 6, y + 3);
            }
        } else if (e.kind == 1) {
            g.setColor(0x2e2d3a);
            g.fillRect(6, y + 3, 44, 44);
            drawMusicIcon(g, 6, y + 3);
        } else if (e.kind == 2) {
            g.setColor(0x2e2d3a);
            g.fillRect(6, y + 3, 44, 44);
            drawVideoIcon(g, 6, y + 3);
        } else {
            g.setColor(0x2e2d3a);
            g.fillRect(6, y + 3, 44, 44);
            drawFileIcon(g, 6, y + 3);
        }

        int tx = 58;
        // The '..' row's name uses the accent colour.
        g.setColor(e.isParent ? 0xd5ae96 : 0xffffff);
        regularFont.drawText(g, UiUtils.ellipsize(regularFont, e.name, w - tx - 8),
                tx, y + 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x9a94a8);
        String info = e.isDirectory
                ? "папка"
                : (kindLabel(e.kind) + " \u00b7 " + (e.size < 0 ? "…" : FileStorage.formatSize(e.size)));
        smallFont.drawText(g, UiUtils.ellipsize(smallFont, info, w - tx - 8),
                tx, y + 6 + regularFont.getHeight(), Graphics.TOP | Graphics.LEFT);

        UiUtils.drawSeparator(g, y + rowHeight - 1, w);
    }

    private static String kindLabel(int kind) {
        if (kind == 0) {
            return "картинка";
        }
        if (kind == 1) {
            return "музыка";
        }
        if (kind == 2) {
            return "видео";
        }
        return "файл";
    }

    private void drawFolderIcon(Graphics g, int x, int y) {
        g.setColor(0xd5ae96);
        g.fillRect(x + 4, y + 12, 36, 24);
        g.fillRect(x + 4, y + 8, 18, 8);
        g.setColor(0x2e2d3a);
        g.fillRect(x + 6, y + 14, 32, 20);
    }

    private void drawImageIcon(Graphics g, int x, int y) {
        g.setColor(0x9a94a8);
        g.drawRect(x + 10, y + 12, 24, 20);
        g.fillTriangle(x + 13, y + 44 - 14, x + 20, y + 16, x + 26, y + 44 - 14);
        g.fillArc(x + 28, y + 14, 7, 7, 0, 360);
    }

    private void drawMusicIcon(Graphics g, int x, int y) {
        int cx = x + 22;
        int cy = y + 22;
        g.setColor(0xd5ae96);
        g.fillArc(cx - 9, cy + 2, 12, 8, 0, 360);
        g.fillRect(cx + 1, cy - 14, 3, 19);
        g.fillRect(cx + 1, cy - 14, 9, 3);
    }

    private void drawVideoIcon(Graphics g, int x, int y) {
        g.setColor(0x9a94a8);
        g.drawRect(x + 11, y + 12, 22, 20);
        g.setColor(0xffffff);
        g.fillTriangle(x + 20, y + 16, x + 20, y + 44 - 16, x + 31, y + 22);
    }

    private void drawFileIcon(Graphics g, int x, int y) {
        g.setColor(0x9a94a8);
        g.drawRect(x + 12, y + 10, 20, 24);
        g.drawLine(x + 12, y + 18, x + 44 - 12, y + 18);
        g.drawLine(x + 12, y + 24, x + 44 - 12, y + 24);
    }

    /**
     * Repeats count as presses only when KeyRepeatPolicy allows them for this key.
     */
    protected void keyRepeated(int keyCode) {
        if (KeyRepeatPolicy.shouldRepeat(this, keyCode)) {
            keyPressed(keyCode);
        }
    }

    /**
     * Up and down move one row, left and right one page, through game actions or number keys 2, 8,
     * 4 and 6, and fire activates the selection. Rows that become visible are then queued for
     * thumbnails.
     */
    protected void keyPressed(int keyCode) {
        int action = 0;
        // getGameAction throws IllegalArgumentException for an invalid key code; action then stays
        // 0, which matches no branch.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
        }

        // Page size in whole rows, at least 1. Example: height 288 gives 288 / 54 = 5.
        int visibleCount = getHeight() / rowHeight;
        if (visibleCount < 1) {
            visibleCount = 1;
        }

        if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            scrollBy(-1);
        } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            scrollBy(1);
        } else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            scrollBy(-visibleCount);
        } else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            scrollBy(visibleCount);
        } else if (action == Canvas.FIRE) {
            activateSelected();
        }
        refreshQueue();
        repaint();
    }

    /**
     * Clamps the selection to the list, then shifts scrollOffset just enough to show the selected
     * row. Example: index 6 on a 288-pixel screen at offset 0 has its top at 2 + 6*54 = 326; its
     * bottom, 380, is past 288, so the offset becomes 92.
     */
    private void scrollBy(int delta) {
        if (entries.size() == 0) {
            return;
        }
        selectedIndex += delta;
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex >= entries.size()) {
            selectedIndex = entries.size() - 1;
        }
        int selectedTop = 2 + selectedIndex * rowHeight;
        if (selectedTop < scrollOffset) {
            scrollOffset = selectedTop;
        }
        if (selectedTop + rowHeight > scrollOffset + getHeight()) {
            scrollOffset = selectedTop + rowHeight - getHeight();
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Directories navigate, with '..' going through goBack so history is popped. A file first has
     * its size looked up if unknown and the worker stopped; kind 3 files then go straight to the
     * listener, and media files open MediaViewer.
     */
    private void activateSelected() {
        if (selectedIndex < 0 || selectedIndex >= entries.size()) {
            return;
        }
        FileEntry2 e = (FileEntry2) entries.elementAt(selectedIndex);
        if (e.isDirectory) {
            if (e.isParent) {
                goBack();
            } else {
                openDirectory(e.path, e.name);
            }
            return;
        }
        if (e.size < 0) {
            e.size = fileSize(e.path);
        }
        stopWorker();

        // Other files reach the listener with no preview, and the browser returns to
        // parentDisplayable when there is one.
        if (e.kind == 3) {
            chooseListener.onFileChosen(e.path, e.name, e.size, null);
            if (parentDisplayable != null) {
                navigator.setScreen(parentDisplayable);
            }
            return;
        }

        // Parallel vectors list every media file in this directory in row order, so MediaViewer
        // can step through siblings. startIndex is the selected file's position among them, not
        // its row index. Sizes may still be -1 for files the worker has not reached.
        Vector paths = new Vector();
        Vector names = new Vector();
        Vector kinds = new Vector();
        Vector sizes = new Vector();
        int startIndex = 0;
        for (int i = 0; i < entries.size(); i++) {
            FileEntry2 fe = (FileEntry2) entries.elementAt(i);
            if (fe.isDirectory) {
                continue;
            }
            if (fe.kind == 3) {
                continue;
            }
            if (fe == e) {
                startIndex = paths.size();
            }
            paths.addElement(fe.path);
            names.addElement(fe.name);
            kinds.addElement(new Integer(fe.kind));
            sizes.addElement(new Integer(fe.size));
        }
        if (paths.size() == 0) {
            chooseListener.onFileChosen(e.path, e.name, e.size, null);
            if (parentDisplayable != null) {
                navigator.setScreen(parentDisplayable);
            }
            return;
        }
        navigator.setScreen(new MediaViewer(navigator, this, parentDisplayable, chooseListener,
                paths, names, kinds, sizes, startIndex));
    }

    private synchronized void refreshQueue() {
        queueVisibleThumbnails();
    }

    /**
     * Cancel goes up a directory while there is history and otherwise leaves the browser.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == selectCommand) {
            activateSelected();
        } else if (c == upCommand) {
            goBack();
        } else if (c == cancelCommand) {
            if (pathHistory.size() > 0) {
                goBack();
            } else if (parentDisplayable != null) {
                navigator.setScreen(parentDisplayable);
            } else {
                navigator.runBackgroundTask();
            }
        }
    }
}
