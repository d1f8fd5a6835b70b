/*
 * Shows one thread's posts on a scrolling canvas: pages of posts are fetched in the background,
 * each post is laid out once into a RecordInfo row holding precomputed y positions, and paint
 * draws only the rows inside the viewport. Loads either stream into pendingItems, which
 * drainPending moves into posts on the UI thread, or arrive as whole batches handled by applyPage,
 * appendPage and finishAbove. offsetAbove and loadedTo bound the slice of the thread held in
 * posts, and dropTop/dropBottom shrink that slice when memory runs short. A separate worker (run)
 * fetches thumbnails for rows near the viewport and keeps at most 12 decoded images in a
 * least-recently-used map. Rows, posts and scroll state are shared by the paint, loader and
 * thumbnail threads, so most methods that touch them synchronize on the canvas.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ThreadCanvas extends Canvas implements Runnable, CommandListener {

    private final MainApp app;
    private final AccessState source;
    private final int threadId;
    private final Displayable returnTo;
    /**
     * When true, reload goes through a waiting dialog with a fetch task instead of the streamed
     * page load.
     */
    private final boolean offline;
    /**
     * Post number that applyPage selects after loading with preserveSelection; values of 0 or less
     * select nothing special.
     */
    private final int focusPostId;

    /**
     * Folder entries for the loaded slice; element i is thread position offsetAbove + i.
     */
    private final Vector posts = new Vector();
    /**
     * One RecordInfo per laid-out post, in the same order as posts; several methods only trust it
     * when rows.size() equals posts.size().
     */
    private final Vector rows = new Vector();
    /**
     * Decoded thumbnails by attachment key, capped at 12 entries by trimImageCache.
     */
    private final Hashtable images = new Hashtable();
    /**
     * Keys of images ordered from least to most recently used; element 0 is evicted first.
     */
    private final Vector imageOrder = new Vector();
    /**
     * Keys already queued or in flight, so queueVisibleThumbs does not queue the same attachment
     * twice.
     */
    private final Hashtable pendingThumbs = new Hashtable();
    /**
     * Time of the last failed thumbnail per key; queueVisibleThumbs skips such keys for 30
     * seconds.
     */
    private final Hashtable thumbFailedAt = new Hashtable();
    /**
     * FIFO of FileInfo items that run takes in batches of up to 12.
     */
    private final Vector thumbQueue = new Vector();
    /**
     * Keys are indexes into posts, not post numbers, so shiftExpanded must move them whenever
     * posts are inserted or removed at the front.
     */
    private final Hashtable expandedSpoilers = new Hashtable();
    private TextFont font;
    private TextFont smallFont;
    /**
     * Font height plus the theme index, used for every text line and cursor step.
     */
    private int lineHeight;

    private int totalPosts;
    /**
     * Thread position just past the last loaded post; most paths keep it at offsetAbove +
     * posts.size().
     */
    private int loadedTo;
    /**
     * Top of the viewport in content coordinates; clampScroll keeps it within 0..contentHeight -
     * viewport.
     */
    private int scrollY;
    private int contentHeight;
    /**
     * Index into rows; the value rows.size() selects the reply bar below the last post.
     */
    private int selected;
    /**
     * The volatile flags are written by loader and worker threads and read on the UI thread.
     */
    private volatile boolean loading;
    private volatile boolean moreLoading;
    private volatile boolean reloadPending;
    private volatile boolean loadingAbove;
    private volatile boolean thumbWorkerRunning;
    private volatile boolean online;
    private int layoutWidth;
    /**
     * Number of thread posts that come before posts[0]; when positive an extra bar is drawn above
     * the first post.
     */
    private int offsetAbove;
    /**
     * Time of the last explicit garbage collection in memoryLow, used to throttle it.
     */
    private long lastGcTime;

    /**
     * Top y of the reply bar in content coordinates, set by setContentHeight.
     */
    private int footerY;
    private int footerHeight;

    /**
     * Vertical position of the line cursor inside the viewport, used by moveWithinPost; -1 until
     * first placed.
     */
    private int cursorY = -1;

    private final Vector pendingItems = new Vector();
    /**
     * Set while a RunTask is queued so scheduleDrain posts at most one at a time.
     */
    private boolean drainScheduled;
    /**
     * When set, the first non-empty drain clears the current posts before adding the incoming
     * ones.
     */
    private boolean replaceMode;
    private int requestStart;
    private int requestCount;
    /**
     * Thread position a streamed load was heading for; resumeLoad uses it to decide how much is
     * still missing.
     */
    private volatile int pendingFrom;
    /**
     * Set when streamed posts are waiting to be applied; showNotify resumes them when the screen
     * is shown again.
     */
    private volatile boolean pendingReady;
    /**
     * Message deferred until the next showNotify, used by drainPending after running out of
     * memory.
     */
    private volatile String notice;

    /**
     * Command priorities decide their order in the soft-key menu; Back is the only BACK type.
     */
    private final Command cmdMore = new Command("Ещё посты", Command.SCREEN, 1);
    private final Command cmdEnd = new Command("В конец", Command.SCREEN, 2);
    private final Command cmdAbove = new Command("Посты выше", Command.SCREEN, 2);
    private final Command cmdImage = new Command("Картинка", Command.SCREEN, 3);
    private final Command cmdSave = new Command("Сохранить", Command.SCREEN, 4);
    private final Command cmdReply = new Command("Ответить", Command.SCREEN, 5);
    private final Command cmdRefresh = new Command("Обновить", Command.SCREEN, 7);
    private final Command cmdSettings = new Command("Настройки", Command.SCREEN, 20);
    private final Command cmdBack = new Command("Назад", Command.BACK, 8);

    public ThreadCanvas(MainApp app, AccessState source, int threadId, Displayable returnTo) {
        // Online mode with no post to focus.
        this(app, source, threadId, returnTo, false, 0);
    }

    public ThreadCanvas(MainApp app, AccessState source, int threadId, Displayable returnTo,
                 boolean offline, int focusPostId) {
        this.app = app;
        this.source = source;
        this.threadId = threadId;
        this.returnTo = returnTo;
        this.offline = offline;
        this.focusPostId = focusPostId;
        // layoutWidth stays 0 here, so the first paint with a real width always triggers a full
        // relayout.
        setFullScreenMode(false);
        font = UiUtils.getNormalFont();
        smallFont = UiUtils.getBoldFont();
        lineHeight = font.getHeight() + UiUtils.themeIndex();
        online = app.getSettings().online;
        addCommand(cmdMore);
        addCommand(cmdEnd);
        addCommand(cmdAbove);
        addCommand(cmdImage);
        addCommand(cmdSave);
        addCommand(cmdReply);
        addCommand(cmdRefresh);
        addCommand(cmdSettings);
        addCommand(cmdBack);
        setCommandListener(this);
        updateTitle();
    }

    /**
     * Ignored while any load runs; otherwise refetches from the start of the thread, replacing
     * current posts.
     */
    public void reload() {
        if (loading) {
            return;
        }
        if (offline) {
            loadWithDialog();
        } else {
            loadPosts(0, false);
        }
    }

    /**
     * The three objects receive the work, its result and any error of the dialog task; loading
     * stays set until they clear it.
     */
    private void loadWithDialog() {
        loading = true;
        app.runWaitingTaskCallback(
                "Загрузка треда",
                new FetchTask(this),
                new PageLoadCallback(this),
                new LoadErrorHandler(this));
    }

    /**
     * Page size comes from the settings, with 100 when unset.
     */
    private void loadPosts(int start, boolean append) {
        startLoad(start, append, postsPerPage());
    }

    /**
     * Resets the streaming state before the worker starts: replaceMode makes the first drained
     * batch replace the list, and pending items from an older load are discarded. The canvas is
     * made current so its loading state is visible, then LoadPostsTask runs on a new thread.
     */
    private void startLoad(int start, boolean append, int interval) {
        loading = true;
        pendingReady = false;
        replaceMode = !append;
        requestStart = start;
        requestCount = append ? posts.size() : 0;
        synchronized (pendingItems) {
            pendingItems.removeAllElements();
        }
        if (app.getScreen() != this) {
            app.setScreen(this);
        }
        repaint();
        Thread worker = new Thread(new LoadPostsTask(this, start, append, interval));
        worker.start();
    }

    /**
     * Issues the posts request through the request queue; the request mode is 4 when the online
     * setting is on, else 0. The one-element array is passed to SyncListener so its callbacks can
     * mark the request as handled.
     */
    private void fetchPrefix(int start, boolean append, int interval) {
        int mode = app.getSettings().online ? 4 : 0;
        final boolean[] counted = new boolean[1];
        try {
            app.getRequestQueue().requestPosts(source.label, threadId, start, interval, mode, append,
                    new SyncListener(this, counted));
        } catch (Throwable e) {
            counted[0] = true;
            // Non-Exception throwables such as OutOfMemoryError are reported as a memory error so
            // ErrorTask always receives an Exception.
            final Exception err = e instanceof Exception ? (Exception) e
                    : new ProxyException("Не хватило памяти.", 1, false);
            app.getDisplay().callSerially(
                    new ErrorTask(this, err));
        } finally {
            // Runs only when neither the listener nor the catch marked the request, so the UI
            // still gets a CleanupTask.
            if (!counted[0]) {
                app.getDisplay().callSerially(
                        new CleanupTask(this));
            }
        }
    }

    /**
     * Runs each time the canvas becomes visible: resumes a stream that finished while hidden,
     * shows a deferred notice once, and requeues thumbnails.
     */
    protected void showNotify() {
        if (pendingReady && !loading) {
            resumeLoad();
        }
        if (notice != null) {
            // The notice is copied and cleared first so a second showNotify does not show it
            // again.
            final String text = notice;
            notice = null;
            app.getDisplay().callSerially(
                    new ShowErrorTask(this, text));
        }
        if (posts.size() > 0) {
            refreshThumbs();
        }
    }

    /**
     * Applies what arrived while hidden, then decides whether to continue. With nothing loaded it
     * restarts from 0; if loadedTo already reached pendingFrom it only refreshes; otherwise it
     * appends the missing span.
     */
    private void resumeLoad() {
        if (!pendingReady || loading) {
            return;
        }
        pendingReady = false;
        drainPending();
        if (posts.size() == 0) {
            loadPosts(0, false);
            return;
        }
        if (pendingFrom > 0 && loadedTo >= pendingFrom) {
            updateTitle();
            startThumbThread();
            return;
        }
        // Example: pendingFrom 250 and loadedTo 200 give interval 50; with pendingFrom 0 the full
        // page size is used.
        int interval = pendingFrom > loadedTo ? pendingFrom - loadedTo : postsPerPage();
        DiagLog.recordEvent("stream",
                new StringBuffer().append("thread resume from=").append(loadedTo).append(
                        " rest=").append(interval).toString());
        startLoad(loadedTo, true, interval);
    }

    /**
     * Coalesces requests: the flag is checked and set under the lock, and drainPending clears it,
     * so repeated calls before the drain post only one RunTask.
     */
    private void scheduleDrain() {
        synchronized (this) {
            if (drainScheduled) {
                return;
            }
            drainScheduled = true;
        }
        app.getDisplay().callSerially(
                new RunTask(this));
    }

    /**
     * Copies and clears pendingItems under its own lock, then does the slower layout outside it so
     * producers can keep adding meanwhile.
     */
    private synchronized void drainPending() {
        Vector incoming = new Vector();
        synchronized (pendingItems) {
            for (int i = 0; i < pendingItems.size(); i++) {
                incoming.addElement(pendingItems.elementAt(i));
            }
            pendingItems.removeAllElements();
        }
        drainScheduled = false;
        if (incoming.size() == 0) {
            return;
        }
        // replaceMode is cleared on the first non-empty batch only, so later batches of the same
        // load append.
        if (replaceMode) {
            replaceMode = false;
            posts.removeAllElements();
            rows.removeAllElements();
            expandedSpoilers.clear();
            // The list now starts at the requested position, so titles and numbering count from
            // requestStart.
            offsetAbove = requestStart;
            scrollY = 0;
            selected = 0;
        }
        int existing = posts.size();
        try {
            for (int i = 0; i < incoming.size(); i++) {
                posts.addElement(incoming.elementAt(i));
            }
            loadedTo = offsetAbove + posts.size();
            updateTitle();
            // Only the newly added posts are laid out when rows were in step with posts.
            layoutFrom(existing);
            trimIfLow();
        } catch (OutOfMemoryError e) {
            DiagLog.recordEvent("end-fail", "OutOfMemoryError drain");
            loadedTo = offsetAbove + posts.size();
            if (!dropTop(true)) {
                relayout();
            }
            notice = "Не хватило памяти. Начало треда выгружено, листайте вверх, чтобы вернуть.";
        }
        repaint();
    }

    /**
     * Called when a load ends. A loadToEnd request that arrived during the load takes over here;
     * otherwise an empty thread is reported only if this canvas is showing.
     */
    private void finishLoad() {
        loading = false;
        moreLoading = false;
        if (reloadPending) {
            reloadPending = false;
            if (posts.size() > 0) {
                updateTitle();
                loadToEnd();
                return;
            }
        }
        if (posts.size() == 0) {
            if (app.getScreen() == this) {
                app.showError("Тред", "В треде нет постов.", this);
            }
            return;
        }
        updateTitle();
        // Rows can lag behind posts after a failed incremental layout, so a full relayout brings
        // them back in step.
        if (rows.size() != posts.size()) {
            relayout();
        }
        repaint();
        startThumbThread();
    }

    /**
     * Wraps raw bytes in a FileInfo and stores them as a thumbnail, queueing the bytes for a
     * deferred write.
     */
    private void addPost(String text, String src, int id, byte[] data) {
        FileInfo media = new FileInfo();
        media.key = text;
        media.extension = src;
        media.kind = id;
        storeThumb(media, data, true);
    }

    /**
     * Replaces the whole list with a fetched batch. With preserveSelection the reply bar is
     * selected and scrolled into view, then the row whose post number equals focusPostId, if any,
     * is selected instead.
     */
    private void applyPage(Batch fetched, boolean preserveSelection) {
        loading = false;
        posts.removeAllElements();
        rows.removeAllElements();
        expandedSpoilers.clear();
        for (int i = 0; i < fetched.entries.size(); i++) {
            posts.addElement(fetched.entries.elementAt(i));
        }
        totalPosts = fetched.last;
        offsetAbove = fetched.offset;
        // Here loadedTo comes from the batch's own count rather than from offsetAbove +
        // posts.size().
        loadedTo = fetched.totalCount();
        relayout();
        if (preserveSelection) {
            selected = rows.size();
            scrollY = contentHeight;
            scrollToSelected();
            if (focusPostId > 0) {
                for (int i = 0; i < rows.size(); i++) {
                    RecordInfo r = (RecordInfo) rows.elementAt(i);
                    if (((Folder) posts.elementAt(r.startPos)).number == focusPostId) {
                        selected = i;
                        scrollToSelected();
                        break;
                    }
                }
            }
        } else {
            scrollY = 0;
            selected = 0;
        }
        updateTitle();
        app.setScreen(this);
        startThumbThread();
        if (posts.size() == 0) {
            app.showError("Тред", "В треде нет постов.", this);
        }
    }

    /**
     * Appends the next page unless a load runs or loadedTo already reached totalPosts.
     */
    private void loadNext() {
        if (loading) {
            return;
        }
        if (loadedTo >= totalPosts) {
            app.showError("Тред", "Больше постов нет.", this);
            return;
        }
        loadPosts(loadedTo, true);
    }

    /**
     * Shows the loaded range only when posts above were unloaded. Example: offsetAbove 100, 50
     * posts, totalPosts 300 give "/<label>/ #<id> · 101–150 из 300"; with offsetAbove 0 only the
     * total count is appended.
     */
    private void updateTitle() {
        StringBuffer title = new StringBuffer();
        title.append('/').append(source.label).append("/ #").append(threadId);
        if (offsetAbove > 0 && posts.size() > 0) {
            title.append(" · ").append(offsetAbove + 1).append('–')
                 .append(offsetAbove + posts.size()).append(" из ").append(totalPosts);
        } else if (totalPosts > 0) {
            title.append(" · ").append(totalPosts).append(" постов");
        }
        setTitle(title.toString());
    }

    /**
     * Rebuilds every row from scratch; the first row starts at 4 plus the above-bar height so that
     * bar has room.
     */
    private synchronized void relayout() {
        refreshMetrics();
        rows.removeAllElements();
        int y = 4 + aboveBarHeight();
        for (int i = 0; i < posts.size(); i++) {
            y = layoutPost(i, y);
        }
        setContentHeight(y);
    }

    /**
     * Appends rows for posts from existing onward, continuing at the previous last row's top plus
     * its height; falls back to a full relayout when rows and posts are out of step.
     */
    private synchronized void layoutFrom(int existing) {
        if (existing <= 0 || rows.size() != existing) {
            relayout();
            return;
        }
        refreshMetrics();
        RecordInfo prev = (RecordInfo) rows.elementAt(rows.size() - 1);
        int y = prev.endPos + prev.chunkSize;
        for (int i = existing; i < posts.size(); i++) {
            y = layoutPost(i, y);
        }
        setContentHeight(y);
    }

    /**
     * Rereads settings and fonts so a layout always uses the current width and theme.
     */
    private void refreshMetrics() {
        online = app.getSettings().online;
        layoutWidth = UiUtils.screenWidthOr(getWidth());
        font = UiUtils.getNormalFont();
        smallFont = UiUtils.getBoldFont();
        lineHeight = font.getHeight() + UiUtils.themeIndex();
    }

    /**
     * Places the reply bar 4 px below the posts and adds a 6 px bottom margin. Example: y 1000 and
     * a 14 px bold font give footerY 1004, footerHeight 28 and contentHeight 1038.
     */
    private void setContentHeight(int y) {
        footerY = y + 4;
        footerHeight = smallFont.getHeight() + 14;
        contentHeight = footerY + footerHeight + 6;
        clampScroll();
        // New rows may have thumbnails, so the worker is started when online.
        if (online) {
            startThumbThread();
        }
    }

    /**
     * Builds one row and returns the y where the next row starts. In the row, startPos is the post
     * index, endPos and blockSize its top, rowCount the subject y or -1, pageCount the body y,
     * retries the text x, flags the text width and chunkSize the total height.
     */
    private int layoutPost(int index, int y) {
        int width = layoutWidth;
        Folder folder = (Folder) posts.elementAt(index);
        RecordInfo row = new RecordInfo(null);
        row.startPos = index;
        row.endPos = y;
        row.blockSize = y;
        y += lineHeight;

        if (folder.subject != null && folder.subject.length() > 0) {
            row.rowCount = y;
            y += smallFont.getHeight() + UiUtils.themeIndex();
        } else {
            row.rowCount = -1;
        }

        // The first attachment of kind 0 or 2 becomes the thumbnail; otherwise the post's media is
        // used when it is of kind 1.
        FileInfo thumb = null;
        for (int i = 0; i < folder.attachments.size(); i++) {
            FileInfo candidate = (FileInfo) folder.attachments.elementAt(i);
            if (candidate.kind == 0
                    || candidate.kind == 2) {
                thumb = candidate;
                break;
            }
        }
        if (thumb == null && folder.media != null
                && folder.media.kind == 1) {
            thumb = folder.media;
        }
        row.owner = thumb;
        // Thumbnails only take space when online, so offline layouts are text-only.
        row.complete = online && thumb != null;

        String tail = postLabel(folder);
        row.subtitle = tail;
        // The header width leaves room for the right-aligned label plus margins.
        row.title = buildPostLine(font, folder, offsetAbove + index,
                width - 12 - font.stringWidth(tail) - 6);
        row.label = UiUtils.ellipsize(smallFont, folder.subject, width - 12);
        row.retries = 6;

        int textWidth = width - 12;
        // Example: width 240 with a thumbnail puts text at x 68 with width 166; without one text
        // starts at x 6 with width 228.
        if (row.complete) {
            int thumbWidth = 56 + 12;
            row.retries = thumbWidth;
            textWidth = width - thumbWidth - 6;
        }
        row.flags = textWidth;
        // Spoilers are expanded when TextWrapper.enabled is set or this index was toggled in
        // expandedSpoilers.
        boolean expandAll = TextWrapper.enabled
                || expandedSpoilers.containsKey(new Integer(index));
        row.items = TextWrapper.wrapText(folder.body, textWidth, expandAll);

        int textHeight = row.items.size() * lineHeight;
        int thumbHeight = row.complete ? 56 : 0;
        // The body is as tall as the taller of the text and the 56 px thumbnail, followed by 8 px
        // of spacing.
        int bodyHeight = thumbHeight > textHeight ? thumbHeight : textHeight;

        row.pageCount = y;
        y += bodyHeight;
        y += 8;
        row.chunkSize = y - row.endPos;
        rows.addElement(row);
        return y;
    }

    /**
     * Builds "#n author date" for the header, with no number for the OP. If it does not fit, the
     * author is cut to head...tail, trying head/tail of 3/3, 3/2, 2/2, 2/1 and 1/1 and only when
     * the name is longer than head + tail + 3; as a last step the author is dropped and the rest
     * ellipsized.
     */
    private static String buildPostLine(TextFont font, Folder folder, int postNumber,
                                        int maxWidth) {
        String num = folder.isOp() ? "" : "#" + postNumber + " ";
        String when = DateFormatter.formatTimestamp(folder.date);
        String who = normalizeName(folder.author);
        String full = num + (who.length() > 0 ? who + " " : "") + when;
        if (font.stringWidth(full) <= maxWidth) {
            return full;
        }
        // Shorten the author to its head and tail before dropping it entirely.
        int head = 3;
        int tail = 3;
        while (head >= 1 && tail >= 1) {
            if (who.length() > head + tail + 3) {
                String shortWho = who.substring(0, head) + "..."
                        + who.substring(who.length() - tail);
                String line = num + shortWho + " " + when;
                if (font.stringWidth(line) <= maxWidth) {
                    return line;
                }
            }
            if (head > tail) {
                head--;
            } else {
                tail--;
            }
        }
        return UiUtils.ellipsize(font, num + when, maxWidth);
    }

    /**
     * Null or blank names become empty, and "Аноним" is shortened to "Анон" to save width.
     */
    private static String normalizeName(String s) {
        String t = s == null ? "" : s.trim();
        if (t.length() == 0) {
            return "";
        }
        if ("Аноним".equals(t)) {
            return "Анон";
        }
        return t;
    }

    /**
     * Right-hand header label: "OP" or the numero sign with the post number, plus a pinned marker.
     */
    private static String postLabel(Folder folder) {
        StringBuffer text = new StringBuffer();
        if (folder.isOp()) {
            text.append("OP");
        } else {
            text.append('\u2116').append(folder.number);
        }
        if (folder.isPinned()) {
            text.append(" \u00b7 закреп");
        }
        return text.toString();
    }

    /**
     * Falls back to 288 when the canvas height is not known yet.
     */
    private int viewportHeight() {
        return getHeight() > 0 ? getHeight() : 288;
    }

    /**
     * Keeps scrollY between 0 and contentHeight - viewport; when content is shorter than the
     * screen the only valid value is 0.
     */
    private synchronized void clampScroll() {
        int view = viewportHeight();
        int max = contentHeight - view;
        if (max < 0) {
            max = 0;
        }
        if (scrollY > max) {
            scrollY = max;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /**
     * Scrolls just enough to bring the selection into view and places the line cursor on it. For
     * the reply bar the whole bar plus margin is shown.
     */
    private synchronized void scrollToSelected() {
        if (rows.size() == 0) {
            return;
        }
        if (selected < 0) {
            selected = 0;
        }
        if (selected > rows.size()) {
            selected = rows.size();
        }
        int view = viewportHeight();

        if (selected >= rows.size()) {
            int bottom = footerY + footerHeight + 6;
            if (bottom > scrollY + view) {
                scrollY = bottom - view;
            }
            if (footerY < scrollY) {
                scrollY = footerY;
            }
            clampScroll();
            cursorY = lineHeight / 2;
            return;
        }

        RecordInfo row = (RecordInfo) rows.elementAt(selected);
        // For posts taller than the screen only a screen's worth is forced into view, so the
        // post's top stays visible.
        int span = row.chunkSize < view ? row.chunkSize : view;
        if (row.endPos < scrollY) {
            scrollY = row.endPos;
        }
        if (row.endPos + span > scrollY + view) {
            scrollY = row.endPos + span - view;
        }
        clampScroll();
        // The cursor sits half a line below the row top and is clamped so a full line fits inside
        // the viewport.
        cursorY = row.endPos - scrollY + lineHeight / 2;
        if (cursorY < 0) {
            cursorY = 0;
        }
        if (cursorY > view - lineHeight) {
            cursorY = view - lineHeight;
        }
    }

    /**
     * Moves the selection by delta rows within 0..rows.size(). Moving up from the first row asks
     * for posts above; moving down onto the reply bar asks for the next page.
     */
    private synchronized void moveSelection(int delta) {
        if (rows.size() == 0) {
            return;
        }
        boolean wasFirst = (selected == 0);
        selected += delta;
        if (selected < 0) {
            selected = 0;
        }
        if (selected > rows.size()) {
            selected = rows.size();
        }
        scrollToSelected();
        if (delta < 0 && wasFirst) {
            loadAbove();
        }
        if (delta > 0 && selected >= rows.size()) {
            loadMoreAbove();
        }
    }

    /**
     * Loads the next page after loadedTo unless a load runs or the thread is fully loaded;
     * moreLoading is cleared in finishLoad.
     */
    private void loadMoreAbove() {
        if (moreLoading || loading || loadingAbove || loadedTo >= totalPosts) {
            return;
        }
        moreLoading = true;
        loadPosts(loadedTo, true);
    }

    /**
     * Scrolls by one screen minus one line so a line overlaps between pages, then selects the row
     * under a point one third down the screen. When no row is there, it selects the first row if
     * that point is above the content, else the last row.
     */
    private synchronized void pageScroll(int direction) {
        int view = viewportHeight();
        if (direction < 0 && scrollY == 0) {
            loadAbove();
        }
        scrollY += direction > 0 ? (view - lineHeight) : -(view - lineHeight);
        clampScroll();
        int middle = scrollY + view / 3;
        for (int i = 0; i < rows.size(); i++) {
            RecordInfo r = (RecordInfo) rows.elementAt(i);
            if (middle >= r.endPos && middle < r.endPos + r.chunkSize) {
                selected = i;
                return;
            }
        }
        if (rows.size() > 0) {
            selected = middle < 0 ? 0 : rows.size() - 1;
        }
    }

    /**
     * Layout is not redone here; paint notices the width change and relays out itself.
     */
    protected void sizeChanged(int w, int h) {
        repaint();
    }

    /**
     * Relays out when the width changed, which also covers the first paint since layoutWidth
     * starts at 0. Rows are sorted by y, so rows ending above the view are skipped and the loop
     * stops at the first row starting below it.
     */
    protected synchronized void paint(Graphics g) {
        if (getWidth() > 0 && getWidth() != layoutWidth) {
            DiagLog.recordEvent("layout",
                    new StringBuffer().append("width ").append(layoutWidth).append(" -> ").append(getWidth()).toString());
            relayout();
        }
        int width = getWidth();
        int height = getHeight();
        UiUtils.setScreenWidth(width);
        g.setColor(0x3a3852);
        g.fillRect(0, 0, width, height);
        if (rows.size() == 0) {
            g.setColor(0xe8e1e1);
            font.drawText(g, "Загрузка...", width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            RecordInfo r = (RecordInfo) rows.elementAt(i);
            if (r.endPos + r.chunkSize < scrollY) {
                continue;
            }
            if (r.endPos > scrollY + height) {
                break;
            }
            drawPost(g, r);
        }
        drawAboveBar(g, width);
        drawReplyBar(g, width);
        UiUtils.drawEmptyFooter(g, width, 0);
    }

    /**
     * Draws the "more above" bar in the space relayout reserved at content y 4; its text changes
     * while posts above load.
     */
    private void drawAboveBar(Graphics g, int width) {
        if (offsetAbove <= 0) {
            return;
        }
        int y = 4 - scrollY;
        if (y + aboveBarHeight() < 0 || y > getHeight()) {
            return;
        }
        g.setColor(loadingAbove ? 0xd5ae96 : 0x9a94a8);
        String text = loadingAbove ? "Загружаю посты выше…"
                : "Выше ещё " + offsetAbove + " — листайте вверх";
        text = UiUtils.ellipsize(font, text, width - 12);
        font.drawText(g, text, width / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The bar is highlighted with a double border when the selection is past the last post.
     */
    private void drawReplyBar(Graphics g, int width) {
        int y = footerY - scrollY;
        if (y + footerHeight < 0 || y > getHeight()) {
            return;
        }
        boolean picked = selected >= posts.size();
        g.setColor(picked ? 0x454362 : 0x2e2d3a);
        g.fillRect(10, y, width - 20, footerHeight);
        g.setColor(0xd5ae96);
        g.drawRect(10, y, width - 20, footerHeight);
        if (picked) {
            g.drawRect(11, y + 1, width - 22, footerHeight - 2);
        }
        g.setColor(picked ? 0xffffff : 0xe8e1e1);
        smallFont.drawText(g, "Ответить в тред", width / 2, y + (footerHeight - smallFont.getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws header, optional subject, thumbnail and wrapped body, then a separator on the row's
     * last pixel line. Since there is one row per post, startPos equals the row index and can be
     * compared with selected.
     */
    private void drawPost(Graphics g, RecordInfo r) {
        Folder folder = (Folder) posts.elementAt(r.startPos);
        int y = r.endPos - scrollY;
        if (r.startPos == selected) {
            UiUtils.drawPanel(g, y, r.chunkSize, getWidth());
        }
        g.setColor(0x9a94a8);
        font.drawText(g, r.title, 6, y, Graphics.LEFT | Graphics.TOP);
        if (r.subtitle != null) {
            font.drawText(g, r.subtitle, getWidth() - 6, y, Graphics.RIGHT | Graphics.TOP);
        }
        if (r.rowCount >= 0) {
            g.setColor(0xffffff);
            smallFont.drawText(g, r.label, 6, r.rowCount - scrollY, Graphics.LEFT | Graphics.TOP);
        }
        if (r.complete) {
            drawAttachment(g, r.owner, 6, r.pageCount - scrollY, folder.attachments.size());
        }
        int textY = r.pageCount - scrollY;
        TextWrapper.drawLines(g, r.items, r.retries, textY, lineHeight);
        g.setColor(0x54527a);
        g.drawLine(0, y + r.chunkSize - 1, getWidth(), y + r.chunkSize - 1);
    }

    /**
     * Fills a 56x56 box. Kind 1 files get a drawn icon instead of an image, a missing image shows
     * an ellipsis placeholder, kind 2 gets a small triangle overlay, and more than one attachment
     * adds a "+n" badge in the bottom-right corner.
     */
    private void drawAttachment(Graphics g, FileInfo file, int x, int y, int total) {
        Image label = imageFor(file);
        g.setColor(0x2e2d3a);
        g.fillRect(x, y, 56, 56);
        if (file != null && file.kind == 1) {
            drawPlayIcon(g, x, y);
        } else if (label != null) {
            g.drawImage(label, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x9a94a8);
            font.drawText(g, "…", x + 28, y + 28, Graphics.HCENTER | Graphics.BASELINE);
        }
        if (file != null && file.kind == 2) {
            drawVideoIcon(g, x, y);
        }
        if (total > 1) {
            String tag = "+" + (total - 1);
            int w = font.stringWidth(tag) + 6;
            g.setColor(0x000000);
            g.fillRect(x + 56 - w, y + 56 - font.getHeight() - 4, w, font.getHeight() + 4);
            g.setColor(0xd5ae96);
            font.drawText(g, tag, x + 56 - w + 3, y + 56 - font.getHeight() - 2,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws an oval with a stem and a flag, centred in the 56 px box.
     */
    private void drawPlayIcon(Graphics g, int x, int y) {
        int cx = x + 28;
        int cy = y + 28;
        g.setColor(0xd5ae96);
        g.fillArc(cx - 10, cy + 3, 14, 9, 0, 360);
        g.fillRect(cx + 1, cy - 17, 3, 22);
        g.fillRect(cx + 1, cy - 17, 10, 3);
    }

    private void drawVideoIcon(Graphics g, int x, int y) {
        g.setColor(0x000000);
        g.fillRect(x + 2, y + 56 - 17, 18, 15);
        g.setColor(0xffffff);
        g.fillTriangle(x + 7, y + 56 - 14, x + 7, y + 56 - 5, x + 15, y + 56 - 10);
    }

    /**
     * Starts the worker only when none is marked as running and the online setting is on.
     */
    private void startThumbThread() {
        if (thumbWorkerRunning || !online) {
            return;
        }
        thumbWorkerRunning = true;
        Thread worker = new Thread(this);
        worker.start();
    }

    /**
     * Thumbnail worker loop. While offline or not on screen it counts idle rounds and exits on the
     * third, after sleeping 300 ms twice. Otherwise it refills the queue from the viewport when
     * empty and takes up to 12 items under the lock, doing the fetch work outside it.
     */
    public void run() {
        int idleRounds = 0;
        while (true) {
            try {
                online = app.getSettings().online;
                if (!online || app.getScreen() != this) {
                    idleRounds++;
                    if (idleRounds > 2) {
                        thumbWorkerRunning = false;
                        return;
                    }
                    sleepQuietly(300);
                    continue;
                }
                idleRounds = 0;

                Vector batch = null;
                synchronized (this) {
                    if (thumbQueue.size() == 0) {
                        queueVisibleThumbs();
                    }
                    if (thumbQueue.size() > 0) {
                        int size = thumbQueue.size();
                        if (size > 12) {
                            size = 12;
                        }
                        batch = new Vector();
                        for (int i = 0; i < size; i++) {
                            batch.addElement(thumbQueue.elementAt(0));
                            thumbQueue.removeElementAt(0);
                        }
                    }
                }
                if (batch == null) {
                    sleepQuietly(300);
                    continue;
                }
                loadThumbBatch(batch);
            } catch (Throwable e) {
                DiagLog.recordEvent("thumb-fail", DiagLog.describeThrowable(e));
                synchronized (this) {
                    images.clear();
                    imageOrder.removeAllElements();
                }
                sleepQuietly(500);
            }
        }
    }

    /**
     * Resolves one batch in stages: a packed cache entry for the whole batch, then images already
     * cached one by one, then stored bytes via fetchAll, then a batched network request when the
     * queue allows it, and finally single fetches. Items are sorted first so the pack key does not
     * depend on queue order.
     */
    private void loadThumbBatch(Vector batch) {
        Vector ordered = sortByName(batch);
        String rows = joinNames(ordered);
        String url = packKey();
        byte[] stored = CacheManager.readCached(rows, url);
        if (stored != null) {
            // A usable pack fills every item and ends the batch; each item is marked as failed or
            // done by whether its bytes decode.
            byte[][] cached = CacheManager.unpackEntries(stored, ordered.size());
            if (cached != null) {
                for (int i = 0; i < ordered.size(); i++) {
                    FileInfo media = (FileInfo) ordered.elementAt(i);
                    boolean shown = storeThumb(media, cached[i], false);
                    forgetThumb(media.key, shown);
                }
                DiagLog.recordEvent("thumb-pack",
                        new StringBuffer().append("hit ").append(ordered.size()).toString());
                repaint();
                return;
            }
        }
        byte[][] bytes = new byte[ordered.size()][];
        boolean[] pending = new boolean[ordered.size()];
        int pendingCount = 0;

        for (int i = 0; i < ordered.size(); i++) {
            FileInfo media = (FileInfo) ordered.elementAt(i);
            // Images found this way leave bytes[i] null, so savePack later skips writing a pack
            // for this batch.
            Image existing = CacheManager.peekImage(thumbKeyT56(media), thumbKey(media));
            if (existing != null) {
                cacheImage(media.key, existing);
                forgetThumb(media.key, true);
            } else {
                pending[i] = true;
                pendingCount++;
            }
        }

        if (pendingCount > 0) {
            String[] names = new String[pendingCount];
            String[] ext = new String[pendingCount];
            int[] slots = new int[pendingCount];
            int filled = 0;
            for (int i = 0; i < ordered.size(); i++) {
                if (!pending[i]) {
                    continue;
                }
                FileInfo media = (FileInfo) ordered.elementAt(i);
                names[filled] = thumbKeyT56(media);
                ext[filled] = thumbKey(media);
                slots[filled] = i;
                filled++;
            }
            byte[][] fetched = CacheManager.fetchAll(names, ext,
                    4,
                    new ConnectionActiveCheck(this));
            // If the user left the screen during the fetch, pending marks are cleared so those
            // items can be queued again later.
            if (app.getScreen() != this) {
                synchronized (this) {
                    for (int i = 0; i < pendingCount; i++) {
                        pendingThumbs.remove(((FileInfo) ordered.elementAt(slots[i])).key);
                    }
                }
                repaint();
                return;
            }

            // keys holds indexes into ordered for items still needing the network, and local
            // counts them.
            int[] keys = new int[pendingCount];
            Vector network = new Vector();
            int local = 0;
            for (int i = 0; i < pendingCount; i++) {
                int idx = slots[i];
                FileInfo media = (FileInfo) ordered.elementAt(idx);
                byte[] data = fetched[i];
                if (data == null || data.length <= 0) {
                    keys[local++] = idx;
                    network.addElement(media);
                    continue;
                }
                bytes[idx] = data;
                forgetThumb(media.key, storeThumb(media, data, false));
            }

            if (local > 0 && app.getRequestQueue().canBatch()) {
                try {
                    byte[][] got = app.getRequestQueue().fetchImages(source.label, network,
                            0);
                    for (int i = 0; i < local; i++) {
                        FileInfo media = (FileInfo) network.elementAt(i);
                        // Missing or empty entries in the batched reply fall back to a single
                        // fetch of that item.
                        byte[] data = i < got.length ? got[i] : null;
                        if (data == null || data.length <= 0) {
                            data = fetchThumb(media);
                        }
                        bytes[keys[i]] = data;
                        forgetThumb(media.key, storeThumb(media, data, true));
                    }
                    DiagLog.recordEvent("thumb-batch",
                            new StringBuffer().append(local).append(" pics").toString());
                    savePack(rows, url, bytes);
                    repaint();
                    return;
                } catch (Throwable e) {
                    if (e instanceof ProxyException) {
                        app.getRequestQueue().reportError((ProxyException) e);
                    }
                    DiagLog.recordEvent("thumb-batch-fail", DiagLog.describeThrowable(e));
                }
            }

            for (int i = 0; i < local; i++) {
                FileInfo media = (FileInfo) network.elementAt(i);
                byte[] data = fetchThumb(media);
                bytes[keys[i]] = data;
                forgetThumb(media.key, storeThumb(media, data, true));
            }
        }

        savePack(rows, url, bytes);
        repaint();
    }

    /**
     * Insertion sort on a copy by the t56 cache key; the input vector is left unchanged.
     */
    private Vector sortByName(Vector batch) {
        Vector copy = new Vector();
        for (int i = 0; i < batch.size(); i++) {
            copy.addElement(batch.elementAt(i));
        }
        for (int i = 1; i < copy.size(); i++) {
            FileInfo key = (FileInfo) copy.elementAt(i);
            String name = thumbKeyT56(key);
            int j = i - 1;
            while (j >= 0 && thumbKeyT56((FileInfo) copy.elementAt(j)).compareTo(name) > 0) {
                copy.setElementAt(copy.elementAt(j), j + 1);
                j--;
            }
            copy.setElementAt(key, j + 1);
        }
        return copy;
    }

    private String joinNames(Vector batch) {
        String[] names = new String[batch.size()];
        for (int i = 0; i < batch.size(); i++) {
            names[i] = thumbKeyT56((FileInfo) batch.elementAt(i));
        }
        return CacheManager.buildPackKey(source.label, names);
    }

    private String packKey() {
        return CacheManager.buildUrl(source.label, "pack", "");
    }

    /**
     * Writes the pack only when every entry has bytes; any failure while packing or storing is
     * logged and ignored.
     */
    private void savePack(String rows, String url, byte[][] entries) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == null || entries[i].length <= 0) {
                return;
            }
        }
        try {
            byte[] pack = CacheManager.packEntries(entries);
            CacheManager.store(rows, url, pack);
            DiagLog.recordEvent("thumb-pack",
                    new StringBuffer().append("save ").append(entries.length).append(
                            " ").append(pack.length).append("b").toString());
        } catch (Throwable e) {
            DiagLog.recordEvent("thumb-pack-fail", DiagLog.describeThrowable(e));
        }
    }

    /**
     * Returns null on any failure, which storeThumb then treats as a failed thumbnail.
     */
    private byte[] fetchThumb(FileInfo media) {
        try {
            String ext = thumbExt(media);
            return app.getRequestQueue().fetchImage(source.label, media.key, ext,
                    4, 0);
        } catch (Throwable e) {
            DiagLog.recordEvent("thumb-single-fail", DiagLog.describeThrowable(e));
            return null;
        }
    }

    /**
     * Decodes the bytes and, on success, puts the image into the shared cache and the local map.
     * queueSave is used for freshly fetched bytes, which are written later through
     * DeferredWriteQueue. If cached bytes fail to decode, the cache entry is invalidated. Returns
     * whether a usable image resulted.
     */
    private boolean storeThumb(FileInfo media, byte[] data, boolean queueSave) {
        if (data == null || data.length == 0) {
            return false;
        }
        try {
            String name = thumbKeyT56(media);
            Image image = Image.createImage(data, 0, data.length);
            CacheManager.putImage(name, image);
            cacheImage(media.key, image);
            if (queueSave) {
                DeferredWriteQueue.enqueue(name, thumbKey(media), data);
            }
            DiagLog.recordEvent(queueSave ? "thumb" : "thumb-cache",
                    media.key + (queueSave ? " " + data.length + "b" : ""));
            return true;
        } catch (Throwable e) {
            DiagLog.recordEvent("thumb-bad", DiagLog.describeThrowable(e));
            if (!queueSave) {
                CacheManager.invalidate(thumbKeyT56(media));
            }
            return false;
        }
    }

    /**
     * Clears the pending mark; a failure records the time so queueVisibleThumbs waits 30 seconds
     * before retrying, while a success clears any earlier failure.
     */
    private synchronized void forgetThumb(String id, boolean visible) {
        pendingThumbs.remove(id);
        if (visible) {
            thumbFailedAt.remove(id);
        } else {
            thumbFailedAt.put(id, new Long(System.currentTimeMillis()));
        }
    }

    /**
     * Cache key tagged "t56" for the board, file key and extension; it also orders batches and
     * names packs.
     */
    private String thumbKeyT56(FileInfo media) {
        return CacheManager.buildCacheKey(source.label, media.key,
                thumbExt(media), "t56");
    }

    private String thumbKey(FileInfo media) {
        return CacheManager.buildUrl(source.label, media.key, thumbExt(media));
    }

    /**
     * Kind 2 thumbnails always use ".jpg"; other kinds use the file's extension, or an empty one
     * when none is set.
     */
    private static String thumbExt(FileInfo media) {
        return media.kind == 2 ? ".jpg"
                : (media.extension == null ? "" : media.extension);
    }

    /**
     * Re-inserting moves the key to the most recently used end before trimming to 12.
     */
    private void cacheImage(String key, Image image) {
        synchronized (this) {
            images.remove(key);
            imageOrder.removeElement(key);
            images.put(key, image);
            imageOrder.addElement(key);
            trimImageCache();
        }
    }

    /**
     * Called while painting; checks the local map first, then the shared ImageCache, promoting a
     * hit into the local map.
     */
    private Image imageFor(FileInfo media) {
        if (media == null || media.key == null) {
            return null;
        }
        Image incache = (Image) images.get(media.key);
        if (incache != null) {
            touchImage(media.key);
            return incache;
        }
        Image store = ImageCache.getImage(thumbKeyT56(media));
        if (store != null) {
            cacheImage(media.key, store);
        }
        return store;
    }

    private void touchImage(String id) {
        synchronized (this) {
            if (!images.containsKey(id)) {
                return;
            }
            imageOrder.removeElement(id);
            imageOrder.addElement(id);
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Queues thumbnails of rows near the viewport, stopping after three below it.
    private synchronized void queueVisibleThumbs() {
        // Nothing is queued while offline or while a page load runs.
        online = app.getSettings().online;
        if (!online || loading) {
            return;
        }
        int height = viewportHeight();
        // The scan window runs from half a screen above the top to 1.5 screens below it. Example:
        // scrollY 1000 and height 300 skip rows ending before 850, and rows starting after 1450
        // count as below.
        int low = scrollY + height + height / 2;
        int below = 0;

        for (int i = 0; i < rows.size(); i++) {
            RecordInfo row = (RecordInfo) rows.elementAt(i);
            if (row.endPos + row.chunkSize < scrollY - height / 2) {
                continue;
            }
            boolean media = row.complete && row.owner != null && row.owner.key != null
                    && (row.owner.kind == 0
                    || row.owner.kind == 2);
            // The check comes before the increment, so at most three media rows beyond the window
            // are queued.
            if (row.endPos > low && below >= 3) {
                break;
            }
            if (row.endPos > low && media) {
                below++;
            }
            // Rows without an eligible thumbnail, or whose image is already loaded or queued, are
            // skipped.
            if (!media || images.containsKey(row.owner.key)
                    || pendingThumbs.containsKey(row.owner.key)) {
                continue;
            }
            Long missedAt = (Long) thumbFailedAt.get(row.owner.key);
            if (missedAt != null) {
                if (System.currentTimeMillis() - missedAt.longValue()
                        < 30000L) {
                    continue;
                }
                thumbFailedAt.remove(row.owner.key);
            }
            pendingThumbs.put(row.owner.key, Boolean.TRUE);
            thumbQueue.addElement(row.owner);
        }
    }

    /**
     * Evicts from the least recently used end until 12 remain; callers hold the canvas lock.
     */
    private void trimImageCache() {
        while (imageOrder.size() > 12) {
            String oldKey = (String) imageOrder.elementAt(0);
            imageOrder.removeElementAt(0);
            images.remove(oldKey);
        }
    }

    /**
     * Repeats are forwarded only when KeyRepeatPolicy allows them for this key.
     */
    protected void keyRepeated(int key) {
        if (KeyRepeatPolicy.shouldRepeat(this, key)) {
            keyPressed(key);
        }
    }

    /**
     * getGameAction throws for codes it does not know, which are treated as no game action. Up and
     * down page-scroll when the scroll step is 0, move the line cursor inside a post taller than
     * the screen, and otherwise move by whole rows. Every key ends by requeueing thumbnails.
     */
    protected void keyPressed(int key) {
        IdleWatchdog.touch();
        int action = 0;
        try {
            action = getGameAction(key);
        } catch (IllegalArgumentException e) {
        }

        if (action == Canvas.UP || key == '2') {
            if (scrollStep() == 0) {
                pageScroll(-1);
            } else if (isSelectedTall()) {
                moveWithinPost(-scrollStep());
            } else {
                moveSelection(-1);
            }
            repaint();
        } else if (action == Canvas.DOWN || key == '8') {
            if (scrollStep() == 0) {
                pageScroll(1);
            } else if (isSelectedTall()) {
                moveWithinPost(scrollStep());
            } else {
                moveSelection(1);
            }
            repaint();
        } else if (action == Canvas.LEFT || key == '4') {
            pageScroll(-1);
            repaint();
        } else if (action == Canvas.RIGHT || key == '6') {
            pageScroll(1);
            repaint();
        } else if (action == Canvas.FIRE) {
            openSelected();
        } else if (key == '1') {
            // Key 1 jumps to the first row; keys 3 and # jump to the reply bar.
            selected = 0;
            scrollY = 0;
            scrollToSelected();
            repaint();
        } else if (key == '3' || key == '#' || key == '#') {
            selected = rows.size();
            scrollToSelected();
            repaint();
        }

        refreshThumbs();
    }

    /**
     * Settings of 0 or less fall back to 100 posts per page.
     */
    private int postsPerPage() {
        int settingPerPage = app.getSettings().postsPerPage;
        return settingPerPage > 0 ? settingPerPage : 100;
    }

    /**
     * Negative steps become 1; a step of 0 switches up and down to page scrolling.
     */
    private int scrollStep() {
        int step = app.getSettings().scrollStep;
        return step < 0 ? 1 : step;
    }

    /**
     * A post is tall when its row is higher than the viewport; the reply bar never counts.
     */
    private boolean isSelectedTall() {
        if (selected < 0 || selected >= rows.size()) {
            return false;
        }
        RecordInfo row = (RecordInfo) rows.elementAt(selected);
        return row.chunkSize > viewportHeight();
    }

    /**
     * Moves the cursor by delta lines; when that leaves the viewport the content scrolls instead,
     * e.g. cursorY 10, lineHeight 20 and delta -1 give target -10, so scrollY drops by 10 and the
     * cursor sits at 0. The cursor also stops one line above the content end. The selection
     * follows the row under the cursor but changes by at most one row per call.
     */
    private synchronized void moveWithinPost(int delta) {
        if (rows.size() == 0) {
            return;
        }
        int view = viewportHeight();
        if (cursorY < 0) {
            cursorY = lineHeight / 2;
        }
        int target = cursorY + delta * lineHeight;
        if (target < 0) {
            scrollY += target;
            target = 0;
        }
        if (target > view - lineHeight) {
            scrollY += target - (view - lineHeight);
            target = view - lineHeight;
        }
        clampScroll();
        int floor = contentHeight - scrollY - lineHeight;
        if (floor < 0) {
            floor = 0;
        }
        if (target > floor) {
            target = floor;
        }
        cursorY = target;
        int under = rowAt(scrollY + cursorY + lineHeight / 2);
        if (delta > 0 && under > selected + 1) {
            under = selected + 1;
        }
        if (delta < 0 && under < selected - 1) {
            under = selected - 1;
        }
        selected = under;
        if (delta > 0 && selected >= rows.size()) {
            loadMoreAbove();
        }
    }

    /**
     * Returns the first row whose bottom lies below y, the reply-bar index when y is at or past
     * footerY, and otherwise the last row, or 0 when empty.
     */
    private int rowAt(int y) {
        for (int i = 0; i < rows.size(); i++) {
            RecordInfo row = (RecordInfo) rows.elementAt(i);
            if (y < row.endPos + row.chunkSize) {
                return i;
            }
        }
        if (y >= footerY) {
            return rows.size();
        }
        return rows.size() > 0 ? rows.size() - 1 : 0;
    }

    /**
     * Opens the attachment menu for the selected post, starting at its first attachment, after
     * checking it is a post and has attachments.
     */
    private void saveSelected() {
        if (selected < 0 || selected >= posts.size()) {
            app.showError("Сохранить", "Сначала выбери пост.", this);
            return;
        }
        Folder post = (Folder) posts.elementAt(selected);
        if (post.attachments.size() == 0) {
            app.showError("Сохранить", "В этом посте нет вложений.", this);
            return;
        }
        AttachmentMenu.show(app, this, source, post.attachments, 0);
    }

    public Displayable getDisplayable() {
        return returnTo;
    }

    private synchronized void refreshThumbs() {
        queueVisibleThumbs();
        startThumbThread();
    }

    /**
     * On the reply bar it stops thumbnail loading and starts a reply to the thread. For a post it
     * lists its attachments and, when the body contains the char with code 6, a spoiler entry; a
     * single entry opens directly, several open a selection list.
     */
    private synchronized void openSelected() {
        if (selected >= posts.size()) {
            cancelThumbs();
            app.sendWithFlags(source, threadId, this, 0);
            return;
        }
        if (selected < 0) {
            return;
        }
        Folder post = (Folder) posts.elementAt(selected);
        Vector options = new Vector();
        Vector media = new Vector();
        int images = 0;
        for (int i = 0; i < post.attachments.size(); i++) {
            FileInfo extra = (FileInfo) post.attachments.elementAt(i);
            if (extra.kind == 0) {
                images++;
                options.addElement(images == 1 ? "Картинка"
                        : "Картинка " + images);
            } else if (extra.kind == 1) {
                options.addElement("Аудио: " + mediaLabel(extra));
            } else {
                options.addElement("Видео: " + mediaLabel(extra));
            }
            media.addElement(extra);
        }
        // The spoiler entry is always last, so its index equals media.size(), which openAttachment
        // uses to recognise it.
        boolean spoiler = post.body != null && post.body.indexOf(6) >= 0;
        if (spoiler) {
            options.addElement("Спойлер");
        }
        if (options.size() == 0) {
            app.showError("Пост", "В этом посте нет вложений и спойлера.", this);
            return;
        }
        if (options.size() == 1) {
            openAttachment(post, media, spoiler, 0);
            return;
        }
        String[] items = new String[options.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) options.elementAt(i);
        }
        app.setScreen(new SelectionList(app, this, "Пост #" + post.number, items,
                new ProgressListener2(this, post, media, spoiler)));
    }

    /**
     * Prefers the display name, then the file key, then a generic word.
     */
    private static String mediaLabel(FileInfo extra) {
        if (extra.displayName != null && extra.displayName.length() > 0) {
            return extra.displayName;
        }
        return extra.key == null ? "файл" : extra.key;
    }

    /**
     * An index past the media list toggles the spoiler. Kinds 1 and 2 go to the media player, with
     * kind 2 flagged. Pictures open in a gallery of the post's kind 0 files only, so the index is
     * remapped: for media [video, picture, picture] and choice 2 the gallery opens at 1.
     */
    private void openAttachment(Folder post, Vector media, boolean spoiler, int choice) {
        if (choice >= media.size()) {
            toggleSpoiler();
            return;
        }
        FileInfo source = (FileInfo) media.elementAt(choice);
        if (source.kind == 1 || source.kind == 2) {
            app.prepareMedia(this, this.source, source, source.kind == 2);
            return;
        }
        Vector pictures = new Vector();
        int openAt = 0;
        for (int i = 0; i < media.size(); i++) {
            FileInfo current = (FileInfo) media.elementAt(i);
            if (current.kind != 0) {
                continue;
            }
            if (i == choice) {
                openAt = pictures.size();
            }
            pictures.addElement(current);
        }
        app.openList(this, this.source, pictures, openAt);
    }

    /**
     * Opens the post's kind 0 attachments from the first, or reports that there are none.
     */
    private void openImages(Folder post) {
        Vector pictures = new Vector();
        if (post != null) {
            for (int i = 0; i < post.attachments.size(); i++) {
                FileInfo extra = (FileInfo) post.attachments.elementAt(i);
                if (extra.kind == 0) {
                    pictures.addElement(extra);
                }
            }
        }
        if (pictures.size() == 0) {
            app.showError("Тред", "В этом посте нет картинки.", this);
            return;
        }
        app.openList(this, source, pictures, 0);
    }

    /**
     * Toggles the selected post's spoiler state; a full relayout is needed because the post's
     * height changes and every row below it moves.
     */
    private synchronized void toggleSpoiler() {
        if (selected < 0 || selected >= posts.size()) {
            return;
        }
        Folder post = (Folder) posts.elementAt(selected);
        if (post.body == null || post.body.indexOf(6) < 0) {
            app.showError("Тред", "В этом посте нет спойлера.", this);
            return;
        }
        Integer key = new Integer(selected);
        if (expandedSpoilers.containsKey(key)) {
            expandedSpoilers.remove(key);
        } else {
            expandedSpoilers.put(key, Boolean.TRUE);
        }
        relayout();
        repaint();
    }

    /**
     * Replies to the selected post, passing its number and body; from the reply bar the post
     * number stays 0 and the body null.
     */
    private synchronized void reply() {
        int thread = 0;
        String body = null;
        if (selected >= 0 && selected < posts.size()) {
            Folder post = (Folder) posts.elementAt(selected);
            thread = post.number;
            body = post.body;
        }
        cancelThumbs();
        app.queueSend(source, threadId, this, thread, body);
    }

    /**
     * While a load runs it only records the request, which finishLoad picks up. When all posts are
     * loaded it selects the last row. Otherwise a remaining span of at most one page is appended;
     * a longer one is replaced by the last page, e.g. totalPosts 500, loadedTo 100 and page 100
     * give start 400, count 100 and replacement.
     */
    private void loadToEnd() {
        if (loading) {
            reloadPending = true;
            setTitle("/" + source.label + "/ #" + threadId + " · догружаю…");
            return;
        }
        reloadPending = false;
        if (loadedTo >= totalPosts) {
            selected = rows.size() > 0 ? rows.size() - 1 : 0;
            scrollToSelected();
            repaint();
            return;
        }
        final int interval = postsPerPage();
        int remaining = totalPosts - loadedTo;
        final boolean direct = remaining <= interval;
        final int start = direct ? loadedTo : totalPosts - interval;
        final int count = direct ? remaining : interval;
        cancelThumbs();
        app.runWaitingTaskCallback(
                "Загрузка конца",
                new BackgroundLoader(this, start, count),
                new ResultCallback(this, direct),
                new ErrorHandler(this));
    }

    /**
     * Applies a batch from loadToEnd. It is appended only when it starts exactly at loadedTo;
     * otherwise the list is replaced. Either way the reply bar ends up selected.
     */
    private void appendPage(Batch fetched, boolean append) {
        if (fetched.entries.size() == 0) {
            app.setScreen(this);
            refreshThumbs();
            return;
        }
        try {
            if (append && fetched.offset == loadedTo) {
                synchronized (this) {
                    int existing = posts.size();
                    for (int i = 0; i < fetched.entries.size(); i++) {
                        posts.addElement(fetched.entries.elementAt(i));
                    }
                    totalPosts = fetched.last;
                    loadedTo = offsetAbove + posts.size();
                    layoutFrom(existing);
                    trimIfLow();
                }
            } else {
                synchronized (this) {
                    replacePage(fetched);
                }
            }
            synchronized (this) {
                updateTitle();
                selected = rows.size();
                scrollToSelected();
            }
        } catch (OutOfMemoryError e) {
            DiagLog.recordEvent("end-fail", "OutOfMemoryError");
            synchronized (this) {
                dropTop(true);
            }
            app.setScreen(this);
            app.showError("Тред", "Не хватило памяти. Выше часть постов выгружена.", this);
            return;
        }
        app.setScreen(this);
        repaint();
        refreshThumbs();
    }

    /**
     * Clears everything and collects garbage before adding the new posts, so old and new pages
     * need not fit in memory together.
     */
    private void replacePage(Batch fetched) {
        posts.removeAllElements();
        rows.removeAllElements();
        expandedSpoilers.clear();
        System.gc();
        offsetAbove = fetched.offset;
        for (int i = 0; i < fetched.entries.size(); i++) {
            posts.addElement(fetched.entries.elementAt(i));
        }
        totalPosts = fetched.last;
        loadedTo = offsetAbove + posts.size();
        scrollY = 0;
        relayout();
    }

    /**
     * Height reserved at the top for the "more above" bar, zero once the thread start is loaded.
     */
    private int aboveBarHeight() {
        return offsetAbove > 0 ? smallFont.getHeight() + 12 : 0;
    }

    /**
     * Fetches at most one page ending just before offsetAbove on a new thread. Example:
     * offsetAbove 30 and page size 100 give start 0 and count 30.
     */
    private void loadAbove() {
        if (offsetAbove <= 0 || loading || loadingAbove) {
            return;
        }
        loadingAbove = true;
        int interval = postsPerPage() < offsetAbove ? postsPerPage() : offsetAbove;
        int start = offsetAbove - interval;
        setTitle("/" + source.label + "/ #" + threadId + " · загружаю выше…");
        Thread worker = new Thread(new LoadAboveTask(this, start, interval));
        worker.start();
    }

    /**
     * Accepts the batch only when it ends exactly at offsetAbove, so no gap or overlap appears;
     * otherwise it reports an error. Running out of memory while prepending unloads posts below
     * instead.
     */
    private void finishAbove(Batch fetched, int start, String err) {
        loadingAbove = false;
        String text = err;
        if (text == null && fetched != null) {
            int got = fetched.entries.size();
            if (got == 0 || fetched.offset + got != offsetAbove) {
                text = "Не удалось загрузить посты выше.";
            } else {
                try {
                    synchronized (this) {
                        prependPage(fetched);
                        prependIfLow();
                    }
                } catch (OutOfMemoryError e) {
                    DiagLog.recordEvent("end-fail", "OutOfMemoryError prepend");
                    synchronized (this) {
                        dropBottom(true);
                    }
                    text = "Не хватило памяти. Ниже часть постов выгружена.";
                }
            }
        }
        updateTitle();
        repaint();
        refreshThumbs();
        if (text != null && app.getScreen() == this) {
            app.showError("Тред", text, this);
        }
    }

    /**
     * Inserts the batch at the front and relays out; oldHeight is the old first row's top, and
     * after relayout that post is row added.
     */
    private void prependPage(Batch fetched) {
        int added = fetched.entries.size();
        int oldHeight = rows.size() > 0 ? ((RecordInfo) rows.elementAt(0)).endPos : 0;
        for (int i = 0; i < added; i++) {
            posts.insertElementAt(fetched.entries.elementAt(i), i);
        }
        offsetAbove = fetched.offset;
        shiftExpanded(added);
        selected += added;
        relayout();
        // Keep the previously first post at the same place on screen.
        if (added < rows.size()) {
            scrollY += ((RecordInfo) rows.elementAt(added)).endPos - oldHeight;
        }
        // The selection ends on the last prepended post, just above the previous first one.
        selected = added - 1;
        clampScroll();
        scrollToSelected();
    }

    /**
     * Moves spoiler keys by delta when posts shift; keys that would fall below 0 belonged to
     * removed posts and are dropped.
     */
    private void shiftExpanded(int delta) {
        if (expandedSpoilers.size() == 0) {
            return;
        }
        Hashtable moved = new Hashtable();
        Enumeration keys = expandedSpoilers.keys();
        while (keys.hasMoreElements()) {
            int slot = ((Integer) keys.nextElement()).intValue() + delta;
            if (slot >= 0) {
                moved.put(new Integer(slot), Boolean.TRUE);
            }
        }
        expandedSpoilers.clear();
        keys = moved.keys();
        while (keys.hasMoreElements()) {
            expandedSpoilers.put(keys.nextElement(), Boolean.TRUE);
        }
    }

    // Memory counts as low below a sixth of the heap, at least 112 KB; checked at most every 1.5 s.
    private boolean memoryLow() {
        // Lists under 200 posts are never treated as low on memory, and the forced collection runs
        // only when free memory is already below the reserve.
        if (posts.size() < 200) {
            return false;
        }
        Runtime runtime = Runtime.getRuntime();
        long reserve = runtime.totalMemory() / 6;
        if (reserve < 112L * 1024L) {
            reserve = 112L * 1024L;
        }
        if (runtime.freeMemory() >= reserve) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - lastGcTime < 1500L) {
            return false;
        }
        lastGcTime = now;
        System.gc();
        return runtime.freeMemory() < reserve;
    }

    /**
     * Unloads posts above when memory is low after appending.
     */
    private synchronized void trimIfLow() {
        if (memoryLow()) {
            dropTop(false);
        }
    }

    /**
     * Unloads posts below when memory is low after prepending.
     */
    private synchronized void prependIfLow() {
        if (memoryLow()) {
            dropBottom(false);
        }
    }

    /**
     * First cancels a pending load-to-end. Otherwise it steps back one page of selection, e.g.
     * selected 250 with 100 per page goes to 100; on the first page it stops thumbnails and leaves
     * the screen.
     */
    private synchronized void onBack() {
        if (reloadPending) {
            reloadPending = false;
            updateTitle();
            return;
        }
        int per = postsPerPage();
        int page = per > 0 ? selected / per : 0;
        if (page > 0) {
            selected = (page - 1) * per;
            scrollToSelected();
            repaint();
        } else {
            cancelThumbs();
            if (returnTo != null) {
                app.setScreen(returnTo);
            } else {
                app.runBackgroundTask();
            }
        }
    }

    /**
     * Clearing the flag lets startThumbThread start a new worker later; pending marks of queued
     * items are removed so they can be queued again.
     */
    private void cancelThumbs() {
        thumbWorkerRunning = false;
        synchronized (this) {
            for (int i = 0; i < thumbQueue.size(); i++) {
                pendingThumbs.remove(((FileInfo) thumbQueue.elementAt(i)).key);
            }
            thumbQueue.removeAllElements();
        }
    }

    /**
     * Dispatches soft-key commands; Image acts only when a post, not the reply bar, is selected.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == cmdSettings) {
            app.openMainMenu(this);
        } else if (command == cmdBack) {
            onBack();
        } else if (command == cmdMore) {
            loadNext();
        } else if (command == cmdEnd) {
            loadToEnd();
        } else if (command == cmdAbove) {
            if (offsetAbove <= 0) {
                app.showError("Тред", "Выше постов нет: начало треда уже загружено.", this);
            } else {
                loadAbove();
            }
        } else if (command == cmdRefresh) {
            reload();
        } else if (command == cmdReply) {
            reply();
        } else if (command == cmdSave) {
            saveSelected();
        } else if (command == cmdImage) {
            if (selected >= 0 && selected < posts.size()) {
                openImages((Folder) posts.elementAt(selected));
            }
        }
    }

    /**
     * Unloads posts from the top, needing 200 posts (40 when forced) and rows in step. It removes
     * half, but never closer than 8 rows to the selection, and gives up below 20. Example: 300
     * posts with selected 250 removes 150; scrollY drops by row 150's old top minus the new first
     * row's top, so the same content stays on screen.
     */
    private synchronized boolean dropTop(boolean force) {
        int total = posts.size();
        if (total < (force ? 40 : 200) || rows.size() != total) {
            return false;
        }
        int want = total / 2;
        int safe = selected - 8;
        if (want > safe) {
            want = safe;
        }
        if (want < 20) {
            return false;
        }
        int shift = ((RecordInfo) rows.elementAt(want)).endPos;
        for (int i = 0; i < want; i++) {
            posts.removeElementAt(0);
        }
        offsetAbove += want;
        shiftExpanded(-want);
        selected -= want;
        relayout();
        scrollY -= shift - ((RecordInfo) rows.elementAt(0)).endPos;
        clampScroll();
        scrollToSelected();
        updateTitle();
        DiagLog.recordEvent("layout", new StringBuffer().append("dropped ")
                .append(want).append(" posts above, held ").append(posts.size()).toString());
        return true;
    }

    /**
     * Unloads posts from the bottom with the same thresholds, keeping at least 8 posts after the
     * selection. Example: 300 posts with selected 10 gives safe 282, so 150 are removed and
     * loadedTo falls to offsetAbove + 150.
     */
    private synchronized boolean dropBottom(boolean force) {
        int total = posts.size();
        if (total < (force ? 40 : 200) || rows.size() != total) {
            return false;
        }
        int want = total / 2;
        int safe = total - (selected + 8);
        if (want > safe) {
            want = safe;
        }
        if (want < 20) {
            return false;
        }
        for (int i = 0; i < want; i++) {
            posts.removeElementAt(posts.size() - 1);
        }
        loadedTo = offsetAbove + posts.size();
        relayout();
        clampScroll();
        scrollToSelected();
        updateTitle();
        DiagLog.recordEvent("layout", new StringBuffer().append("dropped ")
                .append(want).append(" posts below, held ").append(posts.size()).toString());
        return true;
    }
}
