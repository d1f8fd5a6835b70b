/*
 * Shows a scrollable catalog of threads for one board on a MIDP canvas, with listing pages fetched
 * on one background thread and thumbnails on another. Fetched entries wait in pendingBuffer until
 * flushBuffer moves them into items on the UI thread and builds one FileEntry layout row per
 * visible item. With a page size set, hidden items already loaded are revealed before any new page
 * is requested. The thumbnail thread takes queued FileInfo objects in batches of up to 16, tries
 * the image cache, then a bulk fetch, then single fetches, and keeps up to 16 decoded images in a
 * recently-used map. The static methods at the end give helper runnables in the package access to
 * the private state.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OpenEntryTask extends Canvas implements Runnable, CommandListener {
    private final MainApp app;
    private final AccessState access;
    private final Displayable parent;
    /**
     * Every BodyData entry received so far, in display order; only the first visibleRows() of them
     * get layout rows.
     */
    private final Vector items = new Vector();
    /**
     * One FileEntry per shown item, at the same index as in items, so a row index can be used
     * directly to look up its entry.
     */
    private final Vector rows = new Vector();
    /**
     * Memory thumbnail cache keyed by FileInfo.key; thumbOrder holds the same keys from least to
     * most recently used and is trimmed to 16.
     */
    private final Hashtable thumbs = new Hashtable();
    private final Vector thumbOrder = new Vector();
    /**
     * Keys already queued or being fetched, so the same image is not queued twice.
     */
    private final Hashtable pendingThumbs = new Hashtable();
    /**
     * Time of the last failed load per key; queueVisibleThumbs skips such keys for 30 seconds.
     */
    private final Hashtable retryTimes = new Hashtable();
    private final Vector thumbQueue = new Vector();
    private final Command openCmd = new Command("Открыть", Command.ITEM, 1);
    private final Command moreThreadsCmd = new Command("Ещё треды", Command.SCREEN, 2);
    private final Command catalogCmd = new Command("Каталог досок", Command.SCREEN, 6);
    private final Command newThreadCmd = new Command("Новый тред", Command.SCREEN, 3);
    private final Command refreshCmd = new Command("Обновить", Command.SCREEN, 4);
    private final Command settingsCmd = new Command("Настройки", Command.SCREEN, 20);
    private final Command backCmd = new Command("Назад", Command.BACK, 5);
    /**
     * startPage is where a reset load begins; nextPage is where "more" continues, and
     * pageTotal/pageCount hold the server's page count from the last finished load.
     */
    private int startPage;
    private int nextPage;
    private int visibleCount;
    private int pageTotal = 1;
    private int scrollY;
    private int contentHeight;
    private int selected;
    private volatile boolean loading;
    private volatile boolean thumbRunning;
    private volatile boolean thumbsEnabled;
    private int lastWidth;
    private volatile boolean streamPaused;
    private volatile String pendingToast;
    /**
     * Where a paused listing stream picks up again: page index, entries of that page already
     * received, and the reset flag. -1 means nothing to resume.
     */
    private int resumeIndex = -1;
    private int resumeShown;
    private boolean resumeFlag;
    /**
     * Filled from outside the UI thread and drained by flushBuffer; every access locks the vector
     * itself.
     */
    private final Vector pendingBuffer = new Vector();
    /**
     * Set while a Restarter is queued so that repeated requests post only one flush.
     */
    private boolean flushScheduled;
    /**
     * True after a reset load until the first non-empty flush, so the old list stays on screen
     * until new entries arrive.
     */
    private boolean replaceMode;
    /**
     * Number of items the current load aims to show; Integer.MAX_VALUE when no page size is set.
     */
    private int limit;
    private int pageCount = 1;
    private UiFont normalFont;
    private UiFont boldFont;
    /**
     * Text line step: font height plus UiUtils.themeIndex().
     */
    private int lineHeight;

    public OpenEntryTask(MainApp app, AccessState access, int startPage, Displayable parent) {
        this.app = app;
        this.access = access;
        this.startPage = startPage;
        this.parent = parent;
        this.normalFont = UiUtils.getNormalFont();
        this.boldFont = UiUtils.getBoldFont();
        this.lineHeight = normalFont.getHeight() + UiUtils.themeIndex();
        this.thumbsEnabled = app.getSettings().thumbs;
        addCommand(openCmd);
        addCommand(moreThreadsCmd);
        addCommand(catalogCmd);
        // The new-thread command is offered only when access.isHidden() is true.
        if (access.isHidden()) addCommand(newThreadCmd);
        addCommand(refreshCmd);
        addCommand(settingsCmd);
        addCommand(backCmd);
        setCommandListener(this);
        setTitle("/" + access.label + "/");
    }

    public void reload() {
        load(true);
    }

    /**
     * Starts a listing load on a new thread, or for "more" just widens the visible range. Example
     * with pageSize 20, 50 items loaded and 20 visible: 30 hidden >= 20, so visibleCount becomes
     * 40 and nothing is fetched.
     */
    private void load(final boolean reset) {
        // Only one load runs at a time; later calls while loading are dropped.
        if (loading) return;
        int pageSize = app.getSettings().pageSize;
        if (!reset && pageSize > 0 && items.size() - visibleCount >= pageSize) {
            visibleCount += pageSize;
            relayout();
            repaint();
            return;
        }
        loading = true;
        streamPaused = false;
        resumeIndex = -1;
        replaceMode = reset;
        // Target count: a reset shows pageSize items, "more" adds pageSize to what is visible (20
        // visible, pageSize 20 gives 40).
        limit = pageSize > 0 ? (reset ? 0 : visibleCount) + pageSize : Integer.MAX_VALUE;
        // Entries left over from an earlier load are discarded so they cannot be flushed into the
        // new list.
        synchronized (pendingBuffer) { pendingBuffer.removeAllElements(); }
        app.setScreen(this);
        final int page = reset ? startPage : nextPage;
        new Thread(new ListingStarter(this, page, reset)).start();
    }

    /**
     * Runs on the loader thread. Requests pages one after another, starting with skip entries
     * already shown on the first page, and posts the outcome to the UI thread through
     * callSerially.
     */
    private void fetchPage(int page, boolean reset, int skip) {
        int current = page;
        int toSkip = skip;
        int totalPages = pageCount;
        try {
            // keep fetching pages until the last page or the item limit is reached
            while (true) {
                // One-element arrays act as out parameters for the callback: nt receives the total
                // page count, sk the skip count as it advances.
                int[] nt = new int[1];
                int[] sk = new int[]{toSkip};
                app.getRequestQueue().fetchPage(access.label, current, app.getSettings().thumbs ? DeviceProfile.getMaxCacheCount() : 0, toSkip, new ListingCallback(this, nt, sk));
                // If the stream was paused during the request, the position is saved for
                // resumeStream and the loop ends without posting ListingDoneTask.
                if (streamPaused) {
                    resumeIndex = current;
                    resumeShown = sk[0];
                    resumeFlag = reset;
                    app.getDisplay().callSerially(new ScanFinisher(this));
                    return;
                }
                // Only the first page resumes mid-way; later pages start from their first entry.
                toSkip = 0;
                totalPages = nt[0];
                // current becomes the next page to request; reaching the server's page count ends
                // the load.
                if (++current >= totalPages) break;
                synchronized (pendingBuffer) {
                    // Keeps fetching while unlimited or while shown plus buffered entries are
                    // still below limit.
                    if (limit == Integer.MAX_VALUE || items.size() + pendingBuffer.size() < limit) continue;
                }
                break;
            }
            // Passes the next unrequested page and the page total so applyPage can set up the next
            // "more".
            app.getDisplay().callSerially(new ListingDoneTask(this, current, totalPages, reset));
        } catch (Exception e) {
            final Exception ex = e;
            app.getDisplay().callSerially(new ErrorReporter(this, ex));
        }
    }

    /**
     * On becoming visible: resumes a paused stream, shows a stored message, and requeues
     * thumbnails that may have been dropped while hidden.
     */
    protected void showNotify() {
        if (streamPaused && !loading) resumeStream();
        if (pendingToast != null) { final String s = pendingToast; pendingToast = null; app.getDisplay().callSerially(new FolderShower(this, s)); }
        if (items.size() > 0) refreshThumbs();
    }

    /**
     * Flushes what was buffered before the pause, then restarts fetching on a new thread from the
     * saved page and skip count; does nothing unless a pause is recorded and no load is running.
     */
    private void resumeStream() {
        if (!streamPaused || loading || resumeIndex < 0) return;
        streamPaused = false;
        flushBuffer();
        loading = true;
        final int page = resumeIndex;
        final int sk = resumeShown;
        final boolean reset = resumeFlag;
        resumeIndex = -1;
        DiagLog.log("stream", "catalog resume page=" + page + " shown=" + sk);
        new Thread(new StreamResumer(this, page, reset, sk)).start();
    }

    /**
     * Coalesces flush requests: the flag is cleared only inside flushBuffer, so at most one
     * Restarter waits in the event queue.
     */
    private void scheduleRestart() {
        synchronized (this) {
            if (flushScheduled) return;
            flushScheduled = true;
        }
        app.getDisplay().callSerially(new Restarter(this));
    }

    /**
     * Takes a copy of the buffer under its lock and clears it, so producers are blocked only
     * briefly while the copy is appended to items and laid out.
     */
    private synchronized void flushBuffer() {
        Vector snap = new Vector();
        synchronized (pendingBuffer) {
            for (int i = 0; i < pendingBuffer.size(); i++) snap.addElement(pendingBuffer.elementAt(i));
            pendingBuffer.removeAllElements();
        }
        // Cleared before the empty check so that a flush finding nothing still allows the next
        // request to be posted.
        flushScheduled = false;
        if (snap.size() == 0) return;
        // The first real batch after a reset replaces the old list and sends view and selection
        // back to the top.
        if (replaceMode) {
            replaceMode = false;
            items.removeAllElements();
            rows.removeAllElements();
            visibleCount = 0;
            scrollY = 0;
            selected = 0;
        }
        // After a replace this is 0, which makes relayoutFrom rebuild everything; otherwise only
        // the new rows are added.
        int oldVisible = rows.size();
        for (int i = 0; i < snap.size(); i++) items.addElement(snap.elementAt(i));
        // Shows everything received, capped at limit; e.g. limit 40 with 45 items gives 40.
        visibleCount = (limit == Integer.MAX_VALUE || items.size() < limit) ? items.size() : limit;
        updateTitle();
        relayoutFrom(oldVisible);
        repaint();
    }

    /**
     * Runs on the UI thread when fetchPage ends: clears loading, records paging state and fixes
     * the visible count.
     */
    private void applyPage(int nextPage1, int totalPages, boolean reset) {
        loading = false;
        this.nextPage = nextPage1;
        this.pageCount = totalPages;
        this.pageTotal = totalPages;
        visibleCount = (limit == Integer.MAX_VALUE || items.size() < limit) ? items.size() : limit;
        // A count of 0 (limit 0 or no items) falls back to items.size() so visibleRows stays
        // consistent.
        if (visibleCount <= 0) visibleCount = items.size();
        // Rows are rebuilt only if the row count differs from what should be shown.
        if (rows.size() != visibleRows()) relayout();
        updateTitle();
        repaint();
        ensureThumbThread();
    }

    /**
     * Decodes image bytes handed in from outside, puts the image in memory and cache, and queues a
     * disk write; a bad image is only logged.
     */
    private void addFile(String key, String extension, int kind, byte[] imageBytes) {
        FileInfo file = new FileInfo();
        file.key = key;
        file.extension = extension;
        file.kind = kind;
        decodeThumb(file, imageBytes, true);
    }

    /**
     * visibleCount counts only when it lies in 1..items.size(); otherwise all items are shown.
     */
    private int visibleRows() {
        return visibleCount > 0 && visibleCount <= items.size() ? visibleCount : items.size();
    }

    private boolean hasMore() {
        // More is available if loaded items are hidden or the server has pages beyond nextPage.
        return visibleRows() < items.size() || nextPage < pageTotal;
    }

    private void updateTitle() {
        StringBuffer sb = new StringBuffer();
        sb.append('/').append(access.label).append("/ — ");
        sb.append(visibleRows()).append(" тредов");
        if (nextPage < pageTotal) sb.append(" (+ ещё)");
        setTitle(sb.toString());
    }

    /**
     * Full rebuild from the top with a 4-pixel top margin; also picks up the current thumbnail
     * setting and width.
     */
    private void relayout() {
        thumbsEnabled = app.getSettings().thumbs;
        lastWidth = UiUtils.screenWidthOr(getWidth());
        rows.removeAllElements();
        int y = 4;
        for (int i = 0; i < visibleRows(); i++) y = addRow(i, y);
        finishLayout(y);
    }

    /**
     * Appends rows from startRow on, valid only if exactly startRow rows exist; any other case
     * falls back to a full rebuild.
     */
    private void relayoutFrom(int startRow) {
        if (startRow <= 0 || rows.size() != startRow) {
            relayout();
            return;
        }
        thumbsEnabled = app.getSettings().thumbs;
        // contentHeight includes the 4-pixel bottom margin added in finishLayout, so it is removed
        // to get the bottom of the last row.
        int y = contentHeight - 4;
        for (int i = startRow; i < visibleRows(); i++) y = addRow(i, y);
        finishLayout(y);
    }

    private void finishLayout(int y) {
        contentHeight = y + 4;
        clampScroll();
        ensureSelectedVisible();
        if (thumbsEnabled) ensureThumbThread();
    }

    /**
     * Builds the layout of one entry starting at y and returns the y after it. FileEntry fields
     * are used as: size = top y, count = height, kind = y of the body, status = width of the "#id"
     * label. Example with bold height 16, lineHeight 14, three text lines and a thumbnail: body
     * height max(42, 56) = 56, so count = 16+2+56+14+6 = 94.
     */
    private int addRow(int index, int y) {
        int w = lastWidth;
        BodyData entry = (BodyData) items.elementAt(index);
        FileEntry row = new FileEntry();
        row.entry = entry;
        row.size = y;
        row.label = "#" + entry.id;
        row.status = boldFont.stringWidth(row.label);
        boolean thumb = thumbsEnabled && entry.avatar != null;
        int bodyX = 8;
        // With a thumbnail the text starts at x 70 (8 margin, 56 image, 6 gap), so it is 70 + 8
        // narrower than the screen.
        int textW = thumb ? w - 70 - 8 : w - bodyX - 8;
        // Without a title the stripped body text is used as the heading.
        String title = entry.title != null && entry.title.length() > 0 ? entry.title : UiUtils.stripMarkup(entry.text);
        // Heading fills the space after the "#id" label, a 6-pixel gap and the right margin.
        row.name = UiUtils.ellipsize(boldFont, title, w - bodyX - row.status - 6 - 8);
        row.children = TextWrapper.wrapTextLimited(entry.text, textW, TextWrapper.enabled, 3);
        StringBuffer stats = new StringBuffer();
        stats.append(entry.replyCount).append(" ответов");
        if (entry.cardCount > 0) stats.append(" · ").append(entry.cardCount).append(" карт.");
        if (entry.isPinned()) stats.append(" · закреп");
        if (entry.isClosed()) stats.append(" · закрыт");
        row.path = UiUtils.ellipsize(normalFont, stats.toString(), w - bodyX - 8);
        int detailCount = row.children.size();
        // Wrapped text is capped at three lines, which is also the limit passed to the wrapper.
        if (detailCount > 3) detailCount = 3;
        row.files = new Vector();
        for (int i = 0; i < detailCount; i++) row.files.addElement(row.children.elementAt(i));
        int bodyH = detailCount * lineHeight;
        // A thumbnail forces the body to at least its 56-pixel height.
        if (thumb && 56 > bodyH) bodyH = 56;
        row.kind = row.size + boldFont.getHeight() + 2;
        row.count = boldFont.getHeight() + 2 + bodyH + lineHeight + 6;
        y += row.count;
        rows.addElement(row);
        return y;
    }

    private int viewHeight() {
        // 288 is used while the canvas reports no height yet.
        return getHeight() > 0 ? getHeight() : 288;
    }

    private void clampScroll() {
        int view = viewHeight();
        int max = contentHeight - view;
        if (max < 0) max = 0;
        if (scrollY > max) scrollY = max;
        if (scrollY < 0) scrollY = 0;
    }

    /**
     * Clamps selected into range and scrolls just enough to bring the whole selected row into
     * view, top edge first.
     */
    private void ensureSelectedVisible() {
        if (rows.size() == 0) return;
        if (selected < 0) selected = 0;
        if (selected >= rows.size()) selected = rows.size() - 1;
        int view = viewHeight();
        FileEntry row = (FileEntry) rows.elementAt(selected);
        if (row.size < scrollY) scrollY = row.size;
        // A row taller than the view ends up aligned to its bottom.
        if (row.size + row.count > scrollY + view) scrollY = row.size + row.count - view;
        clampScroll();
    }

    private void moveSelection(int delta) {
        if (rows.size() == 0) return;
        selected += delta;
        if (selected < 0) selected = 0;
        if (selected >= rows.size()) selected = rows.size() - 1;
        ensureSelectedVisible();
    }

    protected void sizeChanged(int w, int h) {
        repaint();
    }

    protected void paint(Graphics g) {
        // A width change reloads the fonts and rebuilds the whole layout before drawing.
        if (getWidth() > 0 && getWidth() != lastWidth) {
            DiagLog.log("layout", "catalog width " + lastWidth + " -> " + getWidth());
            normalFont = UiUtils.getNormalFont();
            boldFont = UiUtils.getBoldFont();
            lineHeight = normalFont.getHeight() + UiUtils.themeIndex();
            relayout();
        }
        int width = getWidth();
        int height = getHeight();
        UiUtils.setScreenWidth(width);
        UiUtils.fillBackground(g, width, height);
        if (rows.size() == 0) {
            g.setColor(0xe8e1e1);
            // No rows yet, so a loading message is drawn in the middle.
            normalFont.drawText(g, "Загрузка...", width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        int y = 4 - scrollY;
        for (int i = 0; i < rows.size(); i++) {
            FileEntry row = (FileEntry) rows.elementAt(i);
            // Rows fully above the view are skipped, and drawing stops at the first row below it.
            if (y + row.count < 0) {
                y += row.count;
                continue;
            }
            if (y > height) break;
            drawRow(g, row, y, width, i == selected);
            y += row.count;
        }
        UiUtils.drawEmptyFooter(g, width, 0);
    }

    /**
     * Draws one row at screen y: "#id" and heading on the first line, optional thumbnail and up to
     * three text lines below, and the stats line under whichever is taller.
     */
    private void drawRow(Graphics g, FileEntry row, int y, int width, boolean selectedRow) {
        if (selectedRow) UiUtils.drawPanel(g, y, row.count, width);
        g.setColor(0xd5ae96);
        boldFont.drawText(g, row.label, 8, y, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        boldFont.drawText(g, row.name, 8 + row.status + 6, y, Graphics.LEFT | Graphics.TOP);
        int bodyX = 8;
        boolean thumb = thumbsEnabled && row.entry.avatar != null;
        int row1Y = y + boldFont.getHeight() + 2;
        if (thumb) {
            drawThumb(g, row.entry.avatar, bodyX, row1Y);
            bodyX = 70;
        }
        int lines = TextWrapper.drawLines(g, row.files, bodyX, row1Y, lineHeight);
        int footerY = row1Y + lines;
        // Same rule as addRow: with a thumbnail the footer sits at least 56 pixels below the body
        // top.
        if (thumb && row1Y + 56 > footerY) footerY = row1Y + 56;
        g.setColor(0x9a94a8);
        normalFont.drawText(g, row.path, 8, footerY + 2, Graphics.LEFT | Graphics.TOP);
        UiUtils.drawSeparator(g, y + row.count - 1, width);
    }

    /**
     * Fills a 56x56 box. Kind 1 always gets the icon shape; otherwise a loaded image is drawn,
     * else a triangle for kind 2, else "…". Kind 2 also gets a badge in the bottom-left corner.
     */
    private void drawThumb(Graphics g, FileInfo file, int x, int y) {
        Image preview = thumbFor(file);
        g.setColor(0x2e2d3a);
        g.fillRect(x, y, 56, 56);
        if (file != null && file.kind == 1) drawPlayIcon(g, x, y);
        else if (preview != null) g.drawImage(preview, x, y, Graphics.LEFT | Graphics.TOP);
        else if (file != null && file.kind == 2) drawVideoIcon(g, x, y);
        else {
            g.setColor(0x9a94a8);
            normalFont.drawText(g, "…", x + 28, y + 28, Graphics.HCENTER | Graphics.BASELINE);
        }
        if (file != null && file.kind == 2) drawVideoBadge(g, x, y);
    }

    /**
     * An oval with a vertical bar above its right side and a short bar at the top, centred in the
     * 56-pixel box.
     */
    private void drawPlayIcon(Graphics g, int x, int y) {
        int cx = x + 28;
        int cy = y + 28;
        g.setColor(0xd5ae96);
        g.fillArc(cx - 10, cy + 3, 14, 9, 0, 360);
        g.fillRect(cx + 1, cy - 17, 3, 22);
        g.fillRect(cx + 1, cy - 17, 10, 3);
    }

    private void drawVideoBadge(Graphics g, int x, int y) {
        g.setColor(0x000000);
        g.fillRect(x + 2, y + 56 - 17, 18, 15);
        g.setColor(0xffffff);
        g.fillTriangle(x + 7, y + 56 - 14, x + 7, y + 56 - 5, x + 15, y + 56 - 10);
    }

    private void drawVideoIcon(Graphics g, int x, int y) {
        int cx = x + 28;
        int cy = y + 28;
        g.setColor(0xffffff);
        g.fillTriangle(cx - 7, cy - 10, cx - 7, cy + 10, cx + 10, cy);
    }

    /**
     * Starts the thumbnail thread if none is marked running and thumbnails are on.
     */
    private void ensureThumbThread() {
        if (thumbRunning || !thumbsEnabled) return;
        thumbRunning = true;
        new Thread(this).start();
    }

    /**
     * Thumbnail worker loop. While thumbnails are off or another screen is shown it sleeps 300 ms
     * and exits on the third such check in a row; otherwise it fills the queue from the visible
     * rows and loads up to 16 files per pass.
     */
    public void run() {
        int idleLoops = 0;
        while (true) {
            try {
                thumbsEnabled = app.getSettings().thumbs;
                if (!thumbsEnabled || app.getScreen() != this) {
                    idleLoops++;
                    if (idleLoops > 2) break;
                    sleepMs(300);
                    continue;
                }
                idleLoops = 0;
                Vector batch = null;
                synchronized (this) {
                    // Queue and pending map are shared with the UI thread, so the batch is taken
                    // while holding this object's lock.
                    if (thumbQueue.size() == 0) queueVisibleThumbs();
                    if (thumbQueue.size() > 0) {
                        int batchSize = thumbQueue.size();
                        if (batchSize > 16) batchSize = 16;
                        batch = new Vector();
                        for (int i = 0; i < batchSize; i++) {
                            batch.addElement(thumbQueue.elementAt(0));
                            thumbQueue.removeElementAt(0);
                        }
                    }
                }
                if (batch == null) { sleepMs(250); continue; }
                loadThumbs(batch);
            } catch (Throwable e) {
                DiagLog.log("thumb-fail", DiagLog.describeThrowable(e));
                // After any failure the memory images are dropped and the loop continues after 500
                // ms.
                synchronized (this) { thumbs.clear(); thumbOrder.removeAllElements(); }
                sleepMs(500);
            }
        }
        thumbRunning = false;
    }

    /**
     * Loads one batch in stages: cached images first, then a fetchAll for the rest, then the bulk
     * thumbnail request if supported, and finally one request per file. markThumbDone is called
     * for each file once it succeeds or fails.
     */
    private void loadThumbs(Vector batch) {
        int n = batch.size();
        String[] tKeys = new String[n];
        String[] tUrls = new String[n];
        boolean[] needFetch = new boolean[n];
        int need = 0;
        for (int i = 0; i < n; i++) {
            FileInfo file = (FileInfo) batch.elementAt(i);
            tKeys[i] = thumbKey(file);
            tUrls[i] = thumbUrl(file);
            Image cached = CacheManager.peekImage(tKeys[i], tUrls[i]);
            if (cached != null) {
                cacheThumb(file.key, cached);
                markThumbDone(file.key, true);
            } else { needFetch[i] = true; need++; }
        }
        if (need > 0) {
            String[] fKeys = new String[need];
            String[] fUrls = new String[need];
            int[] fIdx = new int[need];
            int p = 0;
            for (int i = 0; i < n; i++) if (needFetch[i]) { fKeys[p] = tKeys[i]; fUrls[p] = tUrls[i]; fIdx[p] = i; p++; }
            byte[][] got = CacheManager.fetchAll(fKeys, fUrls, 4, new CancelChecker(this));
            // If the user left the screen during fetchAll, keys are taken out of pendingThumbs
            // without recording a failure, so they can be queued again later.
            if (app.getScreen() != this) {
                synchronized (this) {
                    for (p = 0; p < need; p++) pendingThumbs.remove(((FileInfo) batch.elementAt(fIdx[p])).key);
                }
                repaint();
                return;
            }
            Vector batchFiles = new Vector();
            int[] bfIdx = new int[need];
            int bf = 0;
            for (p = 0; p < need; p++) {
                int idx = fIdx[p];
                FileInfo file = (FileInfo) batch.elementAt(idx);
                byte[] imgBytes = got[p];
                // Bytes from fetchAll are decoded with writeDisk false; empty results go on to the
                // bulk stage.
                if (imgBytes != null && imgBytes.length > 0) markThumbDone(file.key, decodeThumb(file, imgBytes, false));
                else { bfIdx[bf++] = idx; batchFiles.addElement(file); }
            }
            if (bf > 0 && app.getRequestQueue().isBatchSupported()) {
                try {
                    byte[][] one = app.getRequestQueue().fetchThumbs(access.label, batchFiles, 0);
                    for (int i = 0; i < bf; i++) {
                        FileInfo file = (FileInfo) batchFiles.elementAt(i);
                        byte[] thumb = i < one.length ? one[i] : null;
                        // An empty or missing slot in the bulk result falls back to a single
                        // request for that file.
                        if (thumb == null || thumb.length == 0) thumb = fetchThumbBytes(file);
                        markThumbDone(file.key, decodeThumb(file, thumb, true));
                    }
                    DiagLog.log("thumb-batch", bf + " pics");
                    repaint();
                    // After a successful bulk request the per-file loop below is skipped.
                    return;
                } catch (Throwable e) {
                    if (e instanceof ProxyException) app.getRequestQueue().reportError((ProxyException) e);
                    DiagLog.log("thumb-batch-fail", DiagLog.describeThrowable(e));
                }
            }
            // Reached when bulk requests are unsupported or the bulk request threw.
            for (int i = 0; i < bf; i++) {
                FileInfo file = (FileInfo) batchFiles.elementAt(i);
                markThumbDone(file.key, decodeThumb(file, fetchThumbBytes(file), true));
            }
        }
        repaint();
    }

    /**
     * Single thumbnail request; any error is logged and gives null, which decodeThumb reports as a
     * failure.
     */
    private byte[] fetchThumbBytes(FileInfo file) {
        try {
            String ext = extensionOf(file);
            return app.getRequestQueue().fetchThumb(access.label, file.key, ext, 4, 0);
        } catch (Throwable e) {
            DiagLog.log("thumb-single-fail", DiagLog.describeThrowable(e));
            return null;
        }
    }

    /**
     * Returns true only if the bytes decode to an image; the image goes into the cache manager and
     * the memory map, and with writeDisk the bytes are queued for storage.
     */
    private boolean decodeThumb(FileInfo file, byte[] imageBytes, boolean writeDisk) {
        if (imageBytes == null || imageBytes.length == 0) return false;
        try {
            String ck = thumbKey(file);
            Image decoded = Image.createImage(imageBytes, 0, imageBytes.length);
            CacheManager.putImage(ck, decoded);
            cacheThumb(file.key, decoded);
            if (writeDisk) DeferredWriteQueue.enqueue(ck, thumbUrl(file), imageBytes);
            DiagLog.log(writeDisk ? "thumb" : "thumb-cache", file.key + (writeDisk ? " " + imageBytes.length + "b" : ""));
            return true;
        } catch (Throwable e) {
            DiagLog.log("thumb-bad", DiagLog.describeThrowable(e));
            // Without writeDisk the cache entry for this key is invalidated, so undecodable bytes
            // are not served from it again.
            if (!writeDisk) CacheManager.invalidate(thumbKey(file));
            return false;
        }
    }

    /**
     * Ends the pending state; a failure starts the 30-second retry wait and a success clears it.
     */
    private synchronized void markThumbDone(String key, boolean ok) {
        pendingThumbs.remove(key);
        if (ok) retryTimes.remove(key);
        else retryTimes.put(key, new Long(System.currentTimeMillis()));
    }

    private String thumbKey(FileInfo file) {
        return CacheManager.buildCacheKey(access.label, file.key, extensionOf(file), "t56");
    }

    private String thumbUrl(FileInfo file) {
        return CacheManager.buildUrl(access.label, file.key, extensionOf(file));
    }

    private static String extensionOf(FileInfo file) {
        // Kind 2 always uses ".jpg"; a missing extension becomes an empty string.
        return file.kind == 2 ? ".jpg" : (file.extension == null ? "" : file.extension);
    }

    /**
     * Inserts or refreshes a key as most recent, then drops the oldest keys until at most 16
     * remain.
     */
    private void cacheThumb(String key, Image image) {
        synchronized (this) {
            thumbs.remove(key);
            thumbOrder.removeElement(key);
            thumbs.put(key, image);
            thumbOrder.addElement(key);
            while (thumbOrder.size() > 16) {
                String old = (String) thumbOrder.elementAt(0);
                thumbOrder.removeElementAt(0);
                thumbs.remove(old);
            }
        }
    }

    /**
     * Looks in memory first, then in ImageCache, copying a hit from there into memory.
     */
    private Image thumbFor(FileInfo file) {
        if (file == null || file.key == null) return null;
        Image img = (Image) thumbs.get(file.key);
        if (img != null) { touchThumb(file.key); return img; }
        img = ImageCache.getImage(thumbKey(file));
        if (img != null) cacheThumb(file.key, img);
        return img;
    }

    private void touchThumb(String key) {
        synchronized (this) {
            if (!thumbs.containsKey(key)) return;
            thumbOrder.removeElement(key);
            thumbOrder.addElement(key);
        }
    }

    private static void sleepMs(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }

    /**
     * Queues thumbnails for rows from half a view above to half a view below the visible area;
     * past that bottom edge only three more rows are checked, and the loop stops at the fourth.
     * Only files of kind 0 or 2 are queued, and never those loaded, pending, or failed in the last
     * 30 seconds. Nothing is queued while a listing load runs.
     */
    private synchronized void queueVisibleThumbs() {
        thumbsEnabled = app.getSettings().thumbs;
        if (!thumbsEnabled || loading) return;
        int view = viewHeight();
        int lo = scrollY - view / 2;
        int hi = scrollY + view + view / 2;
        int ahead = 0;
        for (int i = 0; i < rows.size(); i++) {
            FileEntry row = (FileEntry) rows.elementAt(i);
            if (row.size + row.count < lo) continue;
            if (row.size > hi) { if (ahead < 3) ahead++; else break; }
            FileInfo file = row.entry.avatar;
            if (file == null || (file.kind != 0 && file.kind != 2)) continue;
            if (file.key == null || thumbs.containsKey(file.key) || pendingThumbs.containsKey(file.key)) continue;
            Long last = (Long) retryTimes.get(file.key);
            if (last != null) {
                if (System.currentTimeMillis() - last.longValue() < 30000) continue;
                retryTimes.remove(file.key);
            }
            pendingThumbs.put(file.key, Boolean.TRUE);
            thumbQueue.addElement(file);
        }
    }

    private synchronized void refreshThumbs() {
        queueVisibleThumbs();
        ensureThumbThread();
    }

    /**
     * Empties the queue and removes its keys from pendingThumbs so they can be queued again later;
     * files already taken into a batch are not affected.
     */
    private void clearThumbQueue() {
        thumbRunning = false;
        synchronized (this) {
            for (int i = 0; i < thumbQueue.size(); i++) {
                FileInfo file = (FileInfo) thumbQueue.elementAt(i);
                pendingThumbs.remove(file.key);
            }
            thumbQueue.removeAllElements();
        }
    }

    protected void keyRepeated(int keyCode) {
        if (!KeyRepeatPolicy.shouldRepeat(this, keyCode)) return;
        keyPressed(keyCode);
    }

    protected void keyPressed(int keyCode) {
        IdleWatchdog.touch();
        int action = 0;
        // getGameAction throws IllegalArgumentException for a key code it does not accept; such
        // keys count as no action.
        try { action = getGameAction(keyCode); } catch (IllegalArgumentException ignored) { action = 0; }
        int view = viewHeight();
        // Up/down or 2/8 move one row, left/right or 4/6 page, fire opens, 1 and 3 jump to the
        // first and last row.
        if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) { moveSelection(-1); repaint(); }
        else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) { moveSelection(1); repaint(); }
        else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) { scrollBy(-1, view); repaint(); }
        else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) { scrollBy(1, view); repaint(); }
        else if (action == Canvas.FIRE) openSelected();
        else if (keyCode == Canvas.KEY_NUM1) { selected = 0; ensureSelectedVisible(); repaint(); }
        else if (keyCode == Canvas.KEY_NUM3) { selected = rows.size() > 0 ? rows.size() - 1 : 0; ensureSelectedVisible(); repaint(); }
        // Runs after every key so rows that scrolled into range get their thumbnails.
        refreshThumbs();
    }

    /**
     * Pages by selecting a row. Down: the first row whose top is at least scrollY + view - 4, e.g.
     * view 288 and scrollY 100 give 384, else the last row. Up: the row just before the first one
     * starting at or below scrollY, else row 0.
     */
    private void scrollBy(int direction, int amount) {
        if (rows.size() == 0) return;
        int target = scrollY + (direction > 0 ? amount - 4 : 0);
        int choice = direction > 0 ? rows.size() - 1 : 0;
        for (int i = 0; i < rows.size(); i++) {
            FileEntry row = (FileEntry) rows.elementAt(i);
            if (direction > 0) {
                if (row.size >= target) { choice = i; break; }
            } else if (row.size >= target) {
                choice = i > 0 ? i - 1 : 0;
                break;
            }
        }
        selected = choice;
        ensureSelectedVisible();
    }

    private void openSelected() {
        if (selected < 0 || selected >= rows.size()) return;
        // Row and item indexes match, so the selected row's entry is items[selected].
        BodyData entry = (BodyData) items.elementAt(selected);
        app.openPreview(access, entry.id, this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == settingsCmd) app.openMainMenu(this);
        else if (command == backCmd) {
            if (parent != null) app.setScreen(parent);
            else app.runBackgroundTask();
            // Queued thumbnails are dropped after leaving the screen.
            clearThumbQueue();
        } else if (command == refreshCmd) reload();
        else if (command == moreThreadsCmd) {
            // Shows an error instead of loading when nothing hidden or unfetched remains.
            if (!hasMore()) { app.showError("Каталог", "Больше тредов нет.", this); return; }
            load(false);
        } else if (command == catalogCmd) app.runBackgroundTask();
        else if (command == newThreadCmd) app.sendSilently(access, 0, this);
        else if (command == openCmd) openSelected();
    }

    static void runFetch(OpenEntryTask screen, int page, boolean reset, int skip) {
        screen.fetchPage(page, reset, skip);
    }

    static MainApp appOf(OpenEntryTask screen) {
        return screen.app;
    }

    /**
     * Returns its argument so the caller can use the assignment as an expression; setLoading and
     * setPendingToast do the same.
     */
    static boolean setStreamPaused(OpenEntryTask screen, boolean paused) {
        screen.streamPaused = paused;
        return paused;
    }

    static Vector pendingBufferOf(OpenEntryTask screen) {
        return screen.pendingBuffer;
    }

    /**
     * Goes through scheduleRestart, so only one flush is queued at a time.
     */
    static void requestRestart(OpenEntryTask screen) {
        screen.scheduleRestart();
    }

    static void addFileTo(OpenEntryTask screen, String key, String extension, int kind, byte[] imageBytes) {
        screen.addFile(key, extension, kind, imageBytes);
    }

    static AccessState accessOf(OpenEntryTask screen) {
        return screen.access;
    }

    static boolean setLoading(OpenEntryTask screen, boolean loading) {
        screen.loading = loading;
        return loading;
    }

    static void resumeStreamOf(OpenEntryTask screen) {
        screen.resumeStream();
    }

    static void finishPage(OpenEntryTask screen, int nextPage, int totalPages, boolean reset) {
        screen.applyPage(nextPage, totalPages, reset);
    }

    static String setPendingToast(OpenEntryTask screen, String toast) {
        screen.pendingToast = toast;
        return toast;
    }

    static void flushBufferOf(OpenEntryTask screen) {
        screen.flushBuffer();
    }
}
