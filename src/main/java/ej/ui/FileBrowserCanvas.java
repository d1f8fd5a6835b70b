/*
 * Browses phone storage as a scrolling list of roots and folders, and a background thread fills in
 * file sizes and thumbnails for the image rows on screen. showRoots resets everything. openFolder
 * pushes the current folder onto history before loadFolder lists the new one, and goUp pops that
 * history. The loader thread in run takes row indices that collect queues for visible rows,
 * decodes thumbnails through the shared MediaCache, stores them in previews or failed, and
 * repaints. The lock on this guards queue, entries and the result tables between that thread and
 * the UI thread. Picking a file stops the loader and hands the choice to the Listener, either
 * directly or through a FilePreviewCanvas.
 */
package ej.ui;

import ej.App;
import ej.diag.PhoneLog;
import ej.io.JpegThumb;
import ej.io.MediaCache;
import ej.io.Storage;
import ej.io.Storage.Root;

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

/** File browser over phone storage with image thumbnails loaded in the background. */
public final class FileBrowserCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Side in pixels of the square thumbnail box drawn in each row; JPEGs are decoded to this size
     * and other images are subsampled to it.
     */
    private static final int THUMB = 44;
    /**
     * Byte ceiling for images. collect skips image rows whose known size exceeds it, and non-JPEG
     * files above it are never read whole. An unknown size of -1 still passes collect's check.
     */
    private static final int PREVIEW_LIMIT = 307200;
    private final App app;
    private final Displayable back;
    private final Listener listener;
    /**
     * Rows currently shown, in display order. queue holds indexes into this vector, so every place
     * that clears it clears queue too.
     */
    private final Vector entries = new Vector();
    /**
     * Stack of folder URLs, where an empty string stands for the roots screen; the top element is
     * the parent of current.
     */
    private final Vector history = new Vector();
    /**
     * Thumbnails by file URL, filled by the loader and read by paintRow.
     */
    private final Hashtable previews = new Hashtable();
    /**
     * URLs the loader finished without an image, so collect does not queue them again.
     */
    private final Hashtable failed = new Hashtable();
    /**
     * URLs already queued, so repeated collect calls while scrolling do not add the same row
     * twice.
     */
    private final Hashtable asked = new Hashtable();
    /**
     * Integer row indexes waiting for the loader, appended by collect and taken from the front by
     * run.
     */
    private final Vector queue = new Vector();
    private final Command open = new Command("Выбрать", Command.OK, 1);
    private final Command up = new Command("Вверх", Command.SCREEN, 2);
    private final Command cancel = new Command("Отмена", Command.BACK, 3);
    private final BitmapFont body;
    private final BitmapFont bold;
    private final int rowHeight;

    /**
     * Null while the roots screen is shown, which paint uses to choose its empty-list message.
     */
    private String current;
    private String currentName = "";
    private int scrollY;
    private int cursor;
    /**
     * Loop flag of the loader thread; stopLoader clears it, and run clears it itself after the
     * canvas stays off screen.
     */
    private boolean started;

    /**
     * Lists the roots at once, so the loader thread starts during construction.
     */
    public FileBrowserCanvas(App app, Displayable back, Listener listener) {
        this.app = app; this.back = back; this.listener = listener;
        body = SiteTheme.body(); bold = SiteTheme.bold();
        rowHeight = 54;
        addCommand(open); addCommand(up); addCommand(cancel);
        setCommandListener(this);
        showRoots();
    }

    private void showRoots() {
        current = null;
        currentName = "Память телефона";
        history.removeAllElements(); entries.removeAllElements();
        // Clears every table so no thumbnail or queued index from a previous folder survives.
        previews.clear(); failed.clear(); asked.clear(); queue.removeAllElements();
        Vector roots = Storage.browseRoots();
        for (int i = 0; i < roots.size(); i++) {
            Root root = (Root) roots.elementAt(i);
            Entry entry = new Entry();
            entry.url = root.url;
            // Memory-card roots get a generic label; other roots keep their own name.
            entry.name = root.card ? "карта памяти" : root.name;
            entry.dir = true; entry.kind = 3;
            entries.addElement(entry);
        }
        if (entries.size() == 0) {
            Entry fallback = new Entry();
            fallback.url = "file:///";
            fallback.name = "Файлы недоступны";
            fallback.dir = true;
            entries.addElement(fallback);
        }
        cursor = 0; scrollY = 0; setTitle(currentName); startLoader(); repaint();
    }

    private void openFolder(String url, String name) {
        // On the roots screen an empty string is pushed, which goUp later turns back into
        // showRoots.
        history.addElement(current == null ? "" : current);
        loadFolder(url, name);
    }

    /**
     * Does not change history, so goUp can pop and then call this directly; the ".." row then
     * points at the new top of the stack.
     */
    private void loadFolder(String url, String name) {
        current = url;
        currentName = name == null || name.length() == 0 ? url : name;
        entries.removeAllElements();
        previews.clear(); failed.clear(); asked.clear(); queue.removeAllElements();
        // A ".." row is added only when the parent is a real folder. For history ["", rootUrl],
        // the row points at rootUrl; when the parent is the roots screen, no row is added and the
        // Up command returns there.
        if (history.size() > 0 && current != null) {
            String parent = (String) history.elementAt(history.size() - 1);
            if (parent.length() > 0) {
                Entry entry = new Entry();
                entry.url = parent;
                entry.name = "..";
                entry.dir = true;
                entry.up = true;
                entry.kind = 3;
                entries.addElement(entry);
            }
        }
        // list appends after the optional ".." row, so that row stays at index 0.
        list(url);
        cursor = 0; scrollY = 0; setTitle(currentName); startLoader(); repaint();
    }

    /**
     * Appends the folder's children. The 400-row cap counts every row, including "..". A name
     * ending in "/" is a directory and loses the slash in its label. The child URL is url plus the
     * raw name, so folder URLs keep their trailing slash. On an error, the rows read so far stay
     * and the error is only logged.
     */
    private void list(String url) {
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open(url, Connector.READ);
            if (!file.exists() || !file.isDirectory()) return;
            Enumeration e = file.list();
            while (e != null && e.hasMoreElements() && entries.size() < 400) {
                String name = (String) e.nextElement();
                Entry entry = new Entry();
                if (name.endsWith("/")) {
                    entry.dir = true; entry.name = name.substring(0, name.length() - 1);
                } else {
                    // -1 marks a size not fetched yet; the loader or openSelected fills it in
                    // later.
                    entry.name = name; entry.size = -1;
                    entry.kind = kindOf(name);
                }
                entry.url = url + name;
                entries.addElement(entry);
            }
        } catch (Throwable e) { PhoneLog.note("files", PhoneLog.describe(e)); }
        finally { close(file); }
    }

    /**
     * With empty history the browser is left entirely. Otherwise the top entry is popped: ""
     * rebuilds the roots, and any other value is reloaded with an empty name, so its title becomes
     * the URL.
     */
    private void goUp() {
        if (history.size() == 0) {
            if (back != null) app.show(back); else app.openBoards();
            return;
        }
        String previous = (String) history.elementAt(history.size() - 1);
        history.removeElementAt(history.size() - 1);
        if (previous.length() == 0) showRoots();
        else loadFolder(previous, "");
    }

    /**
     * Maps an extension, case-insensitively, to 0 image, 1 audio, 2 video, 3 other; paintRow,
     * collect and openSelected branch on these codes.
     */
    private static int kindOf(String name) {
        String low = name.toLowerCase();
        if (low.endsWith(".jpg") || low.endsWith(".jpeg") || low.endsWith(".png")
                || low.endsWith(".gif") || low.endsWith(".bmp") || low.endsWith(".webp")) return 0;
        if (low.endsWith(".mp3") || low.endsWith(".m4a") || low.endsWith(".aac")
                || low.endsWith(".ogg") || low.endsWith(".wav")
                || low.endsWith(".amr") || low.endsWith(".flac")) return 1;
        if (low.endsWith(".mp4") || low.endsWith(".3gp") || low.endsWith(".3gpp")
                || low.endsWith(".webm") || low.endsWith(".mkv")
                || low.endsWith(".avi") || low.endsWith(".mov")) return 2;
        return 3;
    }

    /**
     * Returns 0 on any failure; the long file size is cast to int.
     */
    private static int sizeOf(String url) {
        FileConnection file = null;
        try { file = (FileConnection) Connector.open(url, Connector.READ); return (int) file.fileSize(); }
        catch (Throwable e) { return 0; } finally { close(file); }
    }

    private static void close(FileConnection file) {
        if (file != null) try { file.close(); } catch (Exception ignored) {}
    }

    /**
     * The started flag keeps a second thread from starting while one is still looping.
     */
    private void startLoader() {
        if (started) return;
        started = true;
        new Thread(this).start();
    }

    /**
     * run exits at its next loop check; cancel interrupts a JPEG decode in progress, and clearing
     * asked lets the same rows be queued again later.
     */
    private void stopLoader() {
        started = false;
        JpegThumb.cancel();
        synchronized (this) { queue.removeAllElements(); asked.clear(); }
    }

    /**
     * Restarts the loader when the canvas is shown again, for instance after returning from the
     * preview screen.
     */
    protected void showNotify() {
        if (!started) startLoader();
    }

    public void run() {
        // Counts consecutive checks with another screen in front. The third such check ends the
        // thread after two 300 ms sleeps and clears started, so showNotify can start a new thread.
        int offside = 0;
        while (started) {
            try {
                if (app.current() != this) {
                    if (++offside > 2) { started = false; return; }
                    sleep(300); continue;
                }
                offside = 0;
                String url = null; int size = 0, kind = 3;
                synchronized (this) {
                    // Refills from the rows now on screen only once the previous batch is used up.
                    if (queue.size() == 0) collect();
                    if (queue.size() > 0) {
                        int idx = ((Integer) queue.elementAt(0)).intValue();
                        queue.removeElementAt(0);
                        // An index queued before the folder changed may be out of range; it is
                        // dropped and the lock is released.
                        if (idx >= entries.size()) continue;
                        Entry entry = (Entry) entries.elementAt(idx);
                        url = entry.url; size = entry.size; kind = entry.kind;
                    }
                }
                if (url == null) { sleep(250); continue; }
                // The size is fetched outside the lock because it does file I/O. It is written
                // back by matching the URL, not the index, since entries may have been replaced
                // meanwhile.
                if (size < 0) {
                    size = sizeOf(url);
                    synchronized (this) {
                        for (int i = 0; i < entries.size(); i++) {
                            Entry e = (Entry) entries.elementAt(i);
                            if (e.url.equals(url)) { e.size = size; break; }
                        }
                    }
                }
                // A stale index may point at a non-image row, which gets a null result instead of
                // a decode.
                Image preview = kind == 0 ? loadPreview(url, size) : null;
                synchronized (this) {
                    // A failure is recorded only while started is true, so a decode that
                    // stopLoader cancelled is not kept as a permanent failure and can be retried.
                    if (preview != null) previews.put(url, preview);
                    else if (started) failed.put(url, Boolean.TRUE);
                }
                repaint();
            } catch (Throwable e) {
                // Log and keep the loader running.
                PhoneLog.note("pick-fail", PhoneLog.describe(e));
                // The pause keeps a repeating error from spinning the thread.
                sleep(400);
            }
        }
    }

    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

    /**
     * Queues the visible rows plus two more. With scrollY 108, rowHeight 54 and height 288: first
     * = 2 and last = 2 + 5 + 2 = 9. The 288 fallback covers a canvas not yet laid out. Only image
     * files within the limit that are not in previews, failed or asked are queued.
     */
    private synchronized void collect() {
        int h = getHeight() > 0 ? getHeight() : 288;
        int first = scrollY / rowHeight, last = first + h / rowHeight + 2;
        for (int i = first; i <= last && i < entries.size(); i++) {
            if (i < 0) continue;
            Entry entry = (Entry) entries.elementAt(i);
            if (!entry.dir && entry.kind == 0 && entry.size <= PREVIEW_LIMIT
                    && !previews.containsKey(entry.url) && !failed.containsKey(entry.url)
                    && !asked.containsKey(entry.url)) {
                asked.put(entry.url, Boolean.TRUE);
                queue.addElement(new Integer(i));
            }
        }
    }

    /** Decodes a preview of an image file, cached in MediaCache. */
    public static Image preview(String url, int size) {
        // The "p:" prefix keeps full previews apart from "t:" thumbnails in the shared cache.
        String key = "p:" + cacheKey(url, size);
        Image cached = MediaCache.get(key);
        if (cached != null) return cached;
        Image fresh = decodePreview(url, size);
        if (fresh != null) MediaCache.put(key, fresh, "preview");
        return fresh;
    }

    private static Image decodePreview(String url, int size) {
        String low = url.toLowerCase();
        // JPEGs go through JpegThumb with no size check. Other formats are decoded whole, but only
        // when the size is known, positive and within the limit.
        if (low.endsWith(".jpg") || low.endsWith(".jpeg")) {
            FileConnection file = null; InputStream in = null;
            try {
                file = (FileConnection) Connector.open(url, Connector.READ);
                in = file.openInputStream();
                return JpegThumb.decode(in);
            } catch (Throwable e) { return null; }
            finally { if (in != null) try { in.close(); } catch (Exception ignored) {} close(file); }
        }
        if (size <= 0 || size > PREVIEW_LIMIT) return null;
        return decodeFull(url, size);
    }

    private static Image thumb(String url, int size) {
        String key = "t:" + cacheKey(url, size);
        Image cached = MediaCache.get(key);
        if (cached != null) return cached;
        Image fresh = decodeThumb(url, size);
        if (fresh != null) MediaCache.put(key, fresh, "thumb");
        return fresh;
    }

    private static String cacheKey(String url, int size) {
        int slash = url.lastIndexOf('/');
        String name = slash >= 0 ? url.substring(slash + 1) : url;
        return name + "-" + size + "-" + url.hashCode();
    }

    /** JPEG is decoded straight to thumbnail size; other images are subsampled from the preview. */
    private static Image decodeThumb(String url, int size) {
        String low = url.toLowerCase();
        if (low.endsWith(".jpg") || low.endsWith(".jpeg")) {
            FileConnection file = null; InputStream in = null;
            try {
                file = (FileConnection) Connector.open(url, Connector.READ);
                in = file.openInputStream();
                return JpegThumb.decode(in, THUMB);
            } catch (Throwable e) { return null; }
            finally { if (in != null) try { in.close(); } catch (Exception ignored) {} close(file); }
        }
        // For non-JPEG files the full preview is decoded, or reused from the cache, and then
        // shrunk.
        Image full = preview(url, size);
        if (full == null) return null;
        // Images already within THUMB on both sides are returned unchanged, not padded.
        if (full.getWidth() <= THUMB && full.getHeight() <= THUMB) return full;
        try {
            int w = full.getWidth(), h = full.getHeight();
            int[] src = new int[w * h];
            full.getRGB(src, 0, w, 0, 0, w, h);
            int[] out = new int[THUMB * THUMB];
            // Nearest-neighbour sampling: output (x, y) takes source column x*w/THUMB and row
            // y*h/THUMB. For w = 88 and x = 10, that is column 20. Any aspect ratio is stretched
            // to a square.
            for (int y = 0; y < THUMB; y++)
                for (int x = 0; x < THUMB; x++)
                    out[y * THUMB + x] = src[(y * h / THUMB) * w + (x * w / THUMB)];
            return Image.createRGBImage(out, THUMB, THUMB, false);
        } catch (Throwable e) { return null; }
    }

    /**
     * The loader's entry point; rows always get the thumbnail-sized image.
     */
    private static Image loadPreview(String url, int size) { return thumb(url, size); }

    /**
     * Reads at most size bytes and stops early at end of stream, decoding only the bytes actually
     * read; an empty read or any error returns null.
     */
    private static Image decodeFull(String url, int size) {
        FileConnection file = null; InputStream in = null;
        try {
            file = (FileConnection) Connector.open(url, Connector.READ);
            in = file.openInputStream();
            byte[] data = new byte[size];
            int total = 0, read;
            while (total < size && (read = in.read(data, total, size - total)) >= 0) total += read;
            if (total == 0) return null;
            return Image.createImage(data, 0, total);
        } catch (OutOfMemoryError e) { return null; }
        catch (Throwable e) { return null; }
        finally { if (in != null) try { in.close(); } catch (Exception ignored) {} close(file); }
    }

    /** Returns offset of an embedded JPEG SOI inside an EXIF (APP1) segment, or -1. */
    private static int findJpegInsideExif(byte[] data, int total) {
        int i = 2;
        while (i + 4 <= total) {
            if ((data[i] & 0xff) != 0xff) { i++; continue; }
            int marker = data[i + 1] & 0xff;
            if (marker == 0xd8 || marker == 0xd9) { i += 2; continue; }
            if (marker == 0xda) return -1; // scan data begins
            int length = ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
            if (length < 2) return -1;
            int next = i + 2 + length;
            if (marker == 0xe1) {
                int j = findMarker(data, i + 4, Math.min(next, total), 0xff, 0xd8);
                if (j >= 0) return j;
            }
            if (next <= i) return -1;
            i = next;
        }
        return -1;
    }

    private static int findMarker(byte[] data, int from, int to, int a, int b) {
        for (int i = from; i + 1 < to; i++)
            if ((data[i] & 0xff) == a && (data[i + 1] & 0xff) == b) return i;
        return -1;
    }

    /**
     * Rows start at y = 2 - scrollY. Rows wholly above the top are skipped without drawing, and
     * the loop stops at the first row below the bottom.
     */
    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        SiteTheme.background(g, w, h);
        if (entries.size() == 0) {
            g.setColor(0xE8E0E1);
            body.draw(g, current == null ? "Нет памяти" : "Папка пуста", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        int y = 2 - scrollY;
        for (int i = 0; i < entries.size(); i++) {
            if (y + rowHeight < 0) { y += rowHeight; continue; }
            if (y > h) break;
            paintRow(g, i, y, w);
            y += rowHeight;
        }
        SiteTheme.batteryCorner(g, w, 0);
    }

    private void paintRow(Graphics g, int index, int y, int w) {
        Entry entry = (Entry) entries.elementAt(index);
        if (index == cursor) SiteTheme.selection(g, y, rowHeight, w);
        if (entry.dir) folderIcon(g, 6, y + 3);
        else if (entry.kind == 0) {
            g.setColor(SiteTheme.THUMB); g.fillRect(6, y + 3, THUMB, THUMB);
            // Until the loader stores a thumbnail, the image placeholder glyph is drawn in the
            // box.
            Image thumb = (Image) previews.get(entry.url);
            if (thumb != null) g.drawImage(thumb, 6, y + 3, Graphics.TOP | Graphics.LEFT);
            else imageIcon(g, 6, y + 3);
        } else if (entry.kind == 1) {
            g.setColor(SiteTheme.THUMB); g.fillRect(6, y + 3, THUMB, THUMB); noteIcon(g, 6, y + 3);
        } else if (entry.kind == 2) {
            g.setColor(SiteTheme.THUMB); g.fillRect(6, y + 3, THUMB, THUMB); playIcon(g, 6, y + 3);
        } else {
            g.setColor(SiteTheme.THUMB); g.fillRect(6, y + 3, THUMB, THUMB); fileIcon(g, 6, y + 3);
        }
        int x = 58; // text column right of the icon
        g.setColor(entry.up ? 0xD5AE96 : 0xFFFFFF);
        bold.draw(g, SiteTheme.ellipsize(bold, entry.name, w - x - 8), x, y + 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x9A95A8);
        // The size reads as an ellipsis while it is still -1.
        String sub = entry.dir ? "папка"
                : kindLabel(entry.kind) + " · " + (entry.size < 0 ? "…" : Storage.size(entry.size));
        body.draw(g, SiteTheme.ellipsize(body, sub, w - x - 8), x, y + 6 + bold.getHeight(),
                Graphics.TOP | Graphics.LEFT);
        SiteTheme.separator(g, y + rowHeight - 1, w);
    }

    private static String kindLabel(int kind) {
        if (kind == 0) return "картинка";
        if (kind == 1) return "музыка";
        if (kind == 2) return "видео";
        return "файл";
    }

    /** Flat folder glyph. */
    private void folderIcon(Graphics g, int x, int y) {
        g.setColor(0xD5AE96);
        g.fillRect(x + 4, y + 12, 36, 24);
        g.fillRect(x + 4, y + 8, 18, 8);
        g.setColor(0x2E2D3A);
        g.fillRect(x + 6, y + 14, 32, 20);
    }

    private void imageIcon(Graphics g, int x, int y) {
        g.setColor(0x9A95A8);
        g.drawRect(x + 10, y + 12, 24, 20);
        g.fillTriangle(x + 13, y + 30, x + 20, y + 16, x + 26, y + 30);
        g.fillArc(x + 28, y + 14, 7, 7, 0, 360);
    }

    private void noteIcon(Graphics g, int x, int y) {
        int cx = x + 22, cy = y + 22;
        g.setColor(0xD5AE96);
        g.fillArc(cx - 9, cy + 2, 12, 8, 0, 360); // head
        g.fillRect(cx + 1, cy - 14, 3, 19);       // stem
        g.fillRect(cx + 1, cy - 14, 9, 3);        // flag bar
    }

    private void playIcon(Graphics g, int x, int y) {
        g.setColor(0x9A95A8);
        g.drawRect(x + 11, y + 12, 22, 20);
        g.setColor(0xFFFFFF);
        g.fillTriangle(x + 20, y + 16, x + 20, y + 28, x + 31, y + 22);
    }

    private void fileIcon(Graphics g, int x, int y) {
        g.setColor(0x9A95A8);
        g.drawRect(x + 12, y + 10, 20, 24);
        g.drawLine(x + 12, y + 18, x + 32, y + 18);
        g.drawLine(x + 12, y + 24, x + 32, y + 24);
    }

    /**
     * Only arrow keys repeat, so holding another key does not, for instance, open entries again
     * and again.
     */
    protected void keyRepeated(int code) { if (Keys.isArrow(this, code)) keyPressed(code); }

    protected void keyPressed(int code) {
        // getGameAction throws for codes the device does not map; those count as no action. LEFT
        // and RIGHT move by one screenful of rows.
        int action; try { action = getGameAction(code); } catch (IllegalArgumentException e) { action = 0; }
        int page = getHeight() / rowHeight; if (page < 1) page = 1;
        if (action == UP || code == KEY_NUM2) move(-1);
        else if (action == DOWN || code == KEY_NUM8) move(1);
        else if (action == LEFT || code == KEY_NUM4) move(-page);
        else if (action == RIGHT || code == KEY_NUM6) move(page);
        else if (action == FIRE) openSelected();
        // wake queues rows that a scroll has brought into view.
        wake(); repaint();
    }

    /**
     * Clamps the cursor, then scrolls just enough to show its row. With rowHeight 54, height 288
     * and cursor 6: rowTop = 326, and 380 > 288, so scrollY becomes 92.
     */
    private void move(int delta) {
        if (entries.size() == 0) return;
        cursor += delta;
        if (cursor < 0) cursor = 0;
        if (cursor >= entries.size()) cursor = entries.size() - 1;
        int rowTop = 2 + cursor * rowHeight;
        if (rowTop < scrollY) scrollY = rowTop;
        if (rowTop + rowHeight > scrollY + getHeight()) scrollY = rowTop + rowHeight - getHeight();
        if (scrollY < 0) scrollY = 0;
    }

    /**
     * Folders navigate. A file first gets its size if still unknown, and the loader is stopped
     * before leaving. A file of kind 3 goes straight to the listener. For media files, every
     * image, audio and video row is collected in order, and start is the selected file's position
     * in that list.
     */
    private void openSelected() {
        if (cursor < 0 || cursor >= entries.size()) return;
        Entry entry = (Entry) entries.elementAt(cursor);
        if (entry.dir) { if (entry.up) goUp(); else openFolder(entry.url, entry.name); return; }
        if (entry.size < 0) entry.size = sizeOf(entry.url);
        stopLoader();
        if (entry.kind == 3) {
            listener.picked(entry.url, entry.name, entry.size, null);
            if (back != null) app.show(back);
            return;
        }
        Vector urls = new Vector(), names = new Vector(), kinds = new Vector(), sizes = new Vector();
        int start = 0;
        for (int i = 0; i < entries.size(); i++) {
            Entry file = (Entry) entries.elementAt(i);
            if (file.dir || file.kind == 3) continue;
            if (file == entry) start = urls.size();
            urls.addElement(file.url); names.addElement(file.name);
            kinds.addElement(new Integer(file.kind)); sizes.addElement(new Integer(file.size));
        }
        if (urls.size() == 0) {
            listener.picked(entry.url, entry.name, entry.size, null);
            if (back != null) app.show(back);
            return;
        }
        app.show(new FilePreviewCanvas(app, this, back, listener, urls, names, kinds, sizes, start));
    }

    /**
     * Synchronized like run's critical section, so key handling and the loader never change queue
     * at the same time.
     */
    private synchronized void wake() { collect(); }

    /**
     * Cancel goes up one folder while history remains, otherwise it leaves the browser like goUp
     * does.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == open) openSelected();
        else if (command == up) goUp();
        else if (command == cancel) {
            if (history.size() > 0) goUp();
            else if (back != null) app.show(back); else app.openBoards();
        }
    }

    /**
     * One row. size is -1 until fetched and kind uses kindOf's codes. dir rows ignore kind, and up
     * marks the ".." row.
     */
    private static final class Entry {
        String url, name; int size, kind; boolean dir, up;
    }

    /**
     * Receives the chosen file. This class always passes null for the image.
     */
    public interface Listener {
        void picked(String url, String name, int size, Image image);
    }
}
