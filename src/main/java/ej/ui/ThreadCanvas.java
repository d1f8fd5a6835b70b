package ej.ui;

import ej.App;
import ej.diag.PhoneLog;
import ej.io.AttachmentCache;
import ej.io.DeferredPut;
import ej.io.ImageLru;
import ej.model.Board;
import ej.model.ImageMeta;
import ej.model.Post;
import ej.model.ThreadPage;
import ej.net.NetWarmer;
import ej.net.ProxyException;
import ej.protocol.Protocol;
import ej.util.TextUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Thread screen. All held posts are laid out on one continuous scrolling
// canvas; thumbnails are fetched on a background thread for the posts near
// the viewport.
public final class ThreadCanvas extends Canvas implements Runnable, CommandListener {
    private static final int THUMB = 56;
    private static final int MAX_IMAGES = 12;
    private static final int PREFETCH = 3;
    private static final long RETRY_MS = 30000;

    private static final int COLOR_BG = 0x3A3852;
    private static final int COLOR_HEADER = 0x9A94A8;
    private static final int COLOR_NAME = 0xD5AE96;
    private static final int COLOR_SUBJECT = 0xFFFFFF;
    private static final int COLOR_TEXT = 0xE8E1E1;
    private static final int COLOR_QUOTE = 0xFF9130;
    private static final int COLOR_SPOILER = 0x9A94A8;
    private static final int COLOR_LINE = 0x54527A;
    private static final int COLOR_THUMB = 0x2E2D3A;
    private static final int COLOR_ACCENT = 0xD5AE96;

    final App app;
    final Board board;
    final int threadNo;
    private final Displayable back;
    final boolean openAtEnd;
    private final int focusPost;

    // Posts of the thread slice that is currently held in memory. This is a
    // window, not necessarily the whole thread; total/nextFrom track the
    // server's position regardless of what is loaded locally.
    private final Vector posts = new Vector();
    private final Vector blocks = new Vector();
    private final Hashtable images = new Hashtable();
    private final Vector imageOrder = new Vector();
    private final Hashtable asked = new Hashtable();
    private final Hashtable failed = new Hashtable();
    private final Vector queue = new Vector();
    private final Hashtable revealed = new Hashtable();

    private BitmapFont font;
    private BitmapFont bold;
    private int lineHeight;
    int total;
    // Absolute 0-based index after the last loaded post.
    private int nextFrom;
    private int scrollY;
    private int contentHeight;
    private int cursor;
    volatile boolean loading;
    private volatile boolean started;
    private volatile boolean thumbs;
    private int layoutWidth;

    volatile boolean silentLoading;
    volatile boolean jumpAfterLoad;
    // Absolute 0-based index of posts[0].
    private int baseFrom;
    private volatile boolean earlierLoading;
    // Time guard against repeated full-heap checks.
    private long lastMemoryCheck;
    // Below this many held posts the window is never trimmed proactively.
    private static final int TRIM_MIN_POSTS = 200;

    private int buttonTop;
    private int buttonHeight;
    // Screen row of the line-scrolling focus; -1 means "derive from the cursor".
    private int focusY = -1;

    // Streamed posts, filled on the network thread and drained on the UI
    // thread via callSerially.
    final Vector incoming = new Vector();
    // Only one drain callback is queued at a time.
    private boolean drainPending;
    // The next drained batch replaces the held window instead of extending it.
    private boolean streamReplace;
    private int streamFrom;
    private int streamBase;
    volatile int expectedEnd;
    volatile boolean interrupted;
    volatile String pendingError;

    private final Command more = new Command("Ещё посты", Command.SCREEN, 1);
    private final Command toEnd = new Command("В конец", Command.SCREEN, 2);
    private final Command earlier = new Command("Посты выше", Command.SCREEN, 2);
    private final Command image = new Command("Картинка", Command.SCREEN, 3);
    private final Command save = new Command("Сохранить", Command.SCREEN, 4);
    private final Command reply = new Command("Ответить", Command.SCREEN, 5);
    private final Command refresh = new Command("Обновить", Command.SCREEN, 7);
    private final Command settingsCommand = new Command("Настройки", Command.SCREEN, 20);
    private final Command backCommand = new Command("Назад", Command.BACK, 8);

    public ThreadCanvas(App app, Board board, int threadNo, Displayable back) {
        this(app, board, threadNo, back, false, 0);
    }

    // openAtEnd: the thread is fetched as a tail and shown at its end.
    public ThreadCanvas(App app, Board board, int threadNo, Displayable back, boolean openAtEnd, int focusPost) {
        super();
        this.app = app;
        this.board = board;
        this.threadNo = threadNo;
        this.back = back;
        this.openAtEnd = openAtEnd;
        this.focusPost = focusPost;
        setFullScreenMode(false);
        font = SiteTheme.body();
        bold = SiteTheme.bold();
        lineHeight = font.getHeight() + SiteTheme.gap();
        thumbs = app.settings().thumbsThread;
        addCommand(more);
        addCommand(toEnd);
        addCommand(earlier);
        addCommand(image);
        addCommand(save);
        addCommand(reply);
        addCommand(refresh);
        addCommand(settingsCommand);
        addCommand(backCommand);
        setCommandListener(this);
        setTitle();
    }

    public void load() {
        if (loading) return;
        if (openAtEnd) {
            loadAtEnd();
            return;
        }
        startStream(0, false);
    }

    private void loadAtEnd() {
        loading = true;
        app.runTask("Загрузка треда", new ThreadLoadTask(this), new PageDone(this), new ReloadFail(this));
    }

    private void startStream(int from, boolean append) {
        startStream(from, append, pageSize());
    }

    private void startStream(final int streamFrom, final boolean append, final int count) {
        loading = true;
        interrupted = false;
        streamReplace = !append;
        this.streamFrom = streamFrom;
        streamBase = append ? posts.size() : 0;
        synchronized (incoming) { incoming.removeAllElements(); }
        // Show the canvas now: the first posts appear as they arrive.
        if (app.current() != this) app.show(this);
        repaint();
        new Thread(new ReloadRunnable(this, streamFrom, append, count)).start();
    }

    void runStream(int from, boolean append, int count) {
        int thumbLimit = app.settings().thumbsThread ? 4 : 0;
        final boolean[] done = new boolean[1];
        try {
            app.proxy().streamThread(board.code, threadNo, from, count,
                    thumbLimit, append, new StreamHandler(this, done));
        } catch (Throwable failure) {
            done[0] = true;
            final Exception ex = failure instanceof Exception ? (Exception) failure
                    : new ProxyException("Не хватило памяти.",
                            1, false);
            app.display().callSerially(new ErrorUpdate(this, ex));
        } finally {
            if (!done[0]) app.display().callSerially(new ResumeCheck(this));
        }
    }

    // Runs whenever the canvas reappears: resumes an interrupted stream,
    // shows an error that arrived while hidden and wakes the thumbnail pump.
    protected void showNotify() {
        if (interrupted && !loading) resumeInterrupted();
        if (pendingError != null) {
            final String message = pendingError;
            pendingError = null;
            app.display().callSerially(new ErrorMessage(this, message));
        }
        if (posts.size() > 0) wakeThumbs();
    }

    void resumeInterrupted() {
        if (!interrupted || loading) return;
        interrupted = false;
        drain();
        if (posts.size() == 0) {
            startStream(0, false);
        } else if (expectedEnd > 0 && nextFrom >= expectedEnd) {
            setTitle();
            startLoader();
        } else {
            int rest = expectedEnd > nextFrom ? expectedEnd - nextFrom : pageSize();
            PhoneLog.note("stream", "thread resume from=" + nextFrom + " rest=" + rest);
            startStream(nextFrom, true, rest);
        }
    }

    void drainSoon() {
        synchronized (this) {
            // One outstanding callSerially is enough: later batches wait in
            // `incoming` until it runs.
            if (drainPending) return;
            drainPending = true;
        }
        app.display().callSerially(new RefreshRunnable(this));
    }

    synchronized void drain() {
        Vector batch = new Vector();
        synchronized (incoming) {
            for (int i = 0; i < incoming.size(); i++)
                batch.addElement(incoming.elementAt(i));
            incoming.removeAllElements();
        }
        drainPending = false;
        if (batch.size() == 0) return;
        if (streamReplace) {
            streamReplace = false;
            posts.removeAllElements();
            blocks.removeAllElements();
            revealed.clear();
            baseFrom = streamFrom;
            scrollY = 0;
            cursor = 0;
        }
        int before = posts.size();
        try {
            for (int i = 0; i < batch.size(); i++)
                posts.addElement(batch.elementAt(i));
            nextFrom = baseFrom + posts.size();
            setTitle();
            // Lay out only the new posts.
            appendLayout(before);
            trimTopIfLow();
        } catch (OutOfMemoryError trimmed) {
            PhoneLog.note("end-fail", "OutOfMemoryError drain");
            nextFrom = baseFrom + posts.size();
            if (!trimTop(true)) layout();
            pendingError = "Не хватило памяти. Начало треда выгружено, листайте вверх, чтобы вернуть.";
        }
        repaint();
    }

    void finishStream() {
        loading = false;
        silentLoading = false;
        if (jumpAfterLoad) {
            jumpAfterLoad = false;
            if (posts.size() > 0) {
                setTitle();
                jumpToEnd();
                return;
            }
        }
        if (posts.size() == 0) {
            if (app.current() == this) app.showError("Тред",
                    "В треде нет постов.", this);
            return;
        }
        setTitle();
        if (blocks.size() != posts.size()) layout();
        repaint();
        startLoader();
    }

    // A thumbnail that arrived inside the thread stream.
    void storeStreamedThumb(String tim, String ext, int kind, byte[] bytes) {
        ImageMeta meta = new ImageMeta();
        meta.tim = tim;
        meta.ext = ext;
        meta.kind = kind;
        storeResolved(meta, bytes, true);
    }

    void showPage(ThreadPage page, boolean atEnd) {
        loading = false;
        posts.removeAllElements();
        blocks.removeAllElements();
        revealed.clear();
        for (int i = 0; i < page.posts.size(); i++) {
            posts.addElement(page.posts.elementAt(i));
        }
        total = page.total;
        baseFrom = page.from;
        nextFrom = page.nextFrom();
        layout();
        if (atEnd) {
            // Land at the end of the thread, then on the focused post if any.
            cursor = blocks.size();
            scrollY = contentHeight;
            ensureCursorVisible();
            if (focusPost > 0) {
                for (int i = 0; i < blocks.size(); i++) {
                    Block block = (Block) blocks.elementAt(i);
                    if (((Post) posts.elementAt(block.index)).no == focusPost) {
                        cursor = i;
                        ensureCursorVisible();
                        break;
                    }
                }
            }
        } else {
            scrollY = 0;
            cursor = 0;
        }
        setTitle();
        app.show(this);
        startLoader();
        if (posts.size() == 0) {
            app.showError("Тред", "В треде нет постов.", this);
        }
    }

    private void loadMore() {
        if (loading) return;
        if (nextFrom >= total) {
            app.showError("Тред", "Больше постов нет.", this);
            return;
        }
        startStream(nextFrom, true);
    }

    void setTitle() {
        StringBuffer text = new StringBuffer();
        text.append('/').append(board.code).append("/ #").append(threadNo);
        if (baseFrom > 0 && posts.size() > 0) {
            text.append(" \u00b7 ").append(baseFrom + 1).append('\u2013')
                    .append(baseFrom + posts.size())
                    .append(" из ").append(total);
        } else if (total > 0) {
            text.append(" \u00b7 ").append(total).append(" постов");
        }
        setTitle(text.toString());
    }

    // Measure every held post and place all blocks on one continuous page.
    private synchronized void layout() {
        prepareLayout();
        blocks.removeAllElements();
        int y = 4 + topStripHeight();
        for (int i = 0; i < posts.size(); i++) {
            y = buildBlock(i, y);
        }
        finishLayout(y);
    }

    // Place only the posts not measured yet; falls back to a full layout
    // when the blocks do not match the already held posts.
    private synchronized void appendLayout(int firstNew) {
        if (firstNew <= 0 || blocks.size() != firstNew) {
            layout();
            return;
        }
        prepareLayout();
        Block last = (Block) blocks.elementAt(blocks.size() - 1);
        int y = last.top + last.height;
        for (int i = firstNew; i < posts.size(); i++) {
            y = buildBlock(i, y);
        }
        finishLayout(y);
    }

    private void prepareLayout() {
        thumbs = app.settings().thumbsThread;
        layoutWidth = SiteTheme.layoutWidth(getWidth());
        font = SiteTheme.body();
        bold = SiteTheme.bold();
        lineHeight = font.getHeight() + SiteTheme.gap();
    }

    private void finishLayout(int y) {
        buttonTop = y + 4;
        buttonHeight = bold.getHeight() + 14;
        contentHeight = buttonTop + buttonHeight + 6;
        clampScroll();
        if (thumbs) startLoader();
    }

    // Measure one post and place its block starting at y; returns the new y.
    private int buildBlock(int i, int y) {
        int width = layoutWidth;
        Post post = (Post) posts.elementAt(i);
        Block block = new Block();
        block.index = i;
        block.top = y;
        block.headerTop = y;
        y += lineHeight;
        if (post.subject != null && post.subject.length() > 0) {
            block.subjectTop = y;
            y += bold.getHeight() + SiteTheme.gap();
        } else {
            block.subjectTop = -1;
        }

        // First picture or video attachment; an audio main image otherwise.
        ImageMeta thumb = null;
        for (int k = 0; k < post.images.size(); k++) {
            ImageMeta candidate = (ImageMeta) post.images.elementAt(k);
            if (candidate.kind == 0 || candidate.kind == 2) {
                thumb = candidate;
                break;
            }
        }
        if (thumb == null && post.image != null && post.image.kind == 1) {
            thumb = post.image;
        }
        block.thumb = thumb;
        block.hasImage = thumbs && thumb != null;
        String headerRight = headerRight(post);
        block.headerRight = headerRight;
        int headerRightWid = font.stringWidth(headerRight);
        block.header = headerLeft(font, post, baseFrom + i, width - 12 - headerRightWid - 6);
        block.subject = SiteTheme.ellipsize(bold, post.subject, width - 12);

        block.textLeft = 6;
        int textWidth = width - 12;
        if (block.hasImage) {
            block.textLeft = THUMB + 12;
            textWidth = width - block.textLeft - 6;
        }
        block.textWidth = textWidth;
        block.lines = RichText.layout(post.text, textWidth,
                RichText.revealSpoilers || revealed.containsKey(new Integer(i)));
        int bodyHeight = block.lines.size() * lineHeight;
        if (block.hasImage && THUMB > bodyHeight) {
            bodyHeight = THUMB;
        }
        block.bodyTop = y;
        y += bodyHeight;
        y += 8;
        block.height = y - block.top;
        blocks.addElement(block);
        return y;
    }

    // Left header part: `#place` (not for the OP), name and time. A long name
    // is shortened in the middle before the whole line is ellipsized.
    private static String headerLeft(BitmapFont font, Post post, int place, int maxWidth) {
        String numberPrefix = post.isOp() ? "" : "#"
            + place + " ";
        String when = TextUtil.date(post.time);
        String author = shortName(post.name);
        String line = numberPrefix + (author.length() > 0 ? author + " " : "") + when;
        if (font.stringWidth(line) <= maxWidth) return line;

        int head = 3;
        int tail = 3;
        while (head >= 1 && tail >= 1) {
            if (author.length() > head + tail + 3) {
                String shortened = author.substring(0, head) + "..."
                        + author.substring(author.length() - tail);
                String fitted = numberPrefix + shortened + " " + when;
                if (font.stringWidth(fitted) <= maxWidth) return fitted;
            }
            if (head > tail) head--;
            else tail--;
        }
        return SiteTheme.ellipsize(font, numberPrefix + when, maxWidth);
    }

    private static String shortName(String name) {
        String value = name == null ? "" : name.trim();
        if (value.length() == 0) return "";
        if ("Аноним".equals(value)) return "Анон";
        return value;
    }

    private static String headerRight(Post post) {
        StringBuffer b = new StringBuffer();
        if (post.isOp()) b.append("OP");
        else b.append('\u2116').append(post.no);
        if (post.isSticky()) b.append(" \u00b7 закреп");
        return b.toString();
    }

    private int getViewHeight() {
        return getHeight() > 0 ? getHeight() : 288;
    }

    private synchronized void clampScroll() {
        int view = getViewHeight();
        int maximum = contentHeight - view;
        if (maximum < 0) maximum = 0;
        if (scrollY > maximum) scrollY = maximum;
        if (scrollY < 0) scrollY = 0;
    }

    // Make the current post visible; a post taller than the screen shows its
    // head. cursor == blocks.size() stands for the reply button.
    private synchronized void ensureCursorVisible() {
        if (blocks.size() == 0) return;
        if (cursor < 0) cursor = 0;
        if (cursor > blocks.size()) cursor = blocks.size();
        int view = getViewHeight();
        if (cursor >= blocks.size()) {
            int footer = buttonTop + buttonHeight + 6;
            if (footer > scrollY + view) scrollY = footer - view;
            if (buttonTop < scrollY) scrollY = buttonTop;
            clampScroll();
            focusY = lineHeight / 2;
            return;
        }
        Block block = (Block) blocks.elementAt(cursor);
        int span = block.height < view ? block.height : view;
        if (block.top < scrollY) scrollY = block.top;
        if (block.top + span > scrollY + view) scrollY = block.top + span - view;
        clampScroll();
        focusY = block.top - scrollY + lineHeight / 2;
        if (focusY < 0) focusY = 0;
        if (focusY > view - lineHeight) focusY = view - lineHeight;
    }

    // Move the selection by whole posts; leaving the first post upwards loads
    // earlier posts, reaching the reply button loads more below.
    private synchronized void moveCursor(int delta) {
        if (blocks.size() == 0) return;
        boolean wasFirst = cursor == 0;
        cursor += delta;
        if (cursor < 0) cursor = 0;
        if (cursor > blocks.size()) cursor = blocks.size();
        ensureCursorVisible();
        if (delta < 0 && wasFirst) loadEarlier();
        if (delta > 0 && cursor >= blocks.size()) loadMoreSilently();
    }

    // Refill the bottom without a busy screen.
    private void loadMoreSilently() {
        if (silentLoading || loading || earlierLoading || nextFrom >= total) return;
        silentLoading = true;
        startStream(nextFrom, true);
    }

    // Scroll by one screen and put the cursor on the post a third down.
    private synchronized void page(int direction) {
        int view = getViewHeight();
        if (direction < 0 && scrollY == 0) loadEarlier();
        scrollY += direction > 0 ? view - lineHeight : -(view - lineHeight);
        clampScroll();
        int probe = scrollY + view / 3;
        for (int i = 0; i < blocks.size(); i++) {
            Block block = (Block) blocks.elementAt(i);
            if (probe >= block.top && probe < block.top + block.height) {
                cursor = i;
                return;
            }
        }
        if (blocks.size() > 0) {
            cursor = probe < 0 ? 0 : blocks.size() - 1;
        }
    }

    private int stepLines() {
        int step = app.settings().scrollStep;
        return step < 0 ? 1 : step;
    }

    // The current post is taller than the screen; the reply button is not.
    private boolean currentPostBig() {
        if (cursor < 0 || cursor >= blocks.size()) return false;
        return ((Block) blocks.elementAt(cursor)).height > getViewHeight();
    }

    // Line scrolling: move the focus row by `direction` lines, scrolling the
    // page when it leaves the screen, and let the cursor follow by at most
    // one post per step.
    private synchronized void scrollLines(int direction) {
        if (blocks.size() == 0) return;
        int view = getViewHeight();
        if (focusY < 0) focusY = lineHeight / 2;
        int y = focusY + direction * lineHeight;
        if (y < 0) {
            scrollY += y;
            y = 0;
        }
        if (y > view - lineHeight) {
            scrollY += y - (view - lineHeight);
            y = view - lineHeight;
        }
        clampScroll();
        int maxFocus = contentHeight - scrollY - lineHeight;
        if (maxFocus < 0) maxFocus = 0;
        if (y > maxFocus) y = maxFocus;
        focusY = y;

        int probeY = scrollY + focusY + lineHeight / 2;
        int tuned = blockAt(probeY);
        if (direction > 0 && tuned > cursor + 1) tuned = cursor + 1;
        if (direction < 0 && tuned < cursor - 1) tuned = cursor - 1;
        cursor = tuned;
        if (direction > 0 && cursor >= blocks.size()) loadMoreSilently();
    }

    private int blockAt(int y) {
        for (int i = 0; i < blocks.size(); i++) {
            Block block = (Block) blocks.elementAt(i);
            if (y < block.top + block.height) {
                return i;
            }
        }
        // Below every post: the reply button counts as the last item.
        if (y >= buttonTop) return blocks.size();
        return blocks.size() > 0 ? blocks.size() - 1 : 0;
    }

    // Save the attachments of the post under the cursor.
    private void saveCursor() {
        if (cursor >= 0 && cursor < posts.size()) {
            Post post = (Post) posts.elementAt(cursor);
            if (post.images.size() == 0) {
                app.showError("Сохранить", "В этом посте нет вложений.", this);
            } else {
                SaveMenu.open(app, this, board, post.images, 0);
            }
            return;
        }
        app.showError("Сохранить", "Сначала выбери пост.", this);
    }

    public Displayable backScreen() {
        return back;
    }

    protected void sizeChanged(int width, int height) {
        repaint();
    }

    protected synchronized void paint(Graphics g) {
        // Re-measure when the real width settles.
        if (getWidth() > 0 && getWidth() != layoutWidth) {
            PhoneLog.note("layout", "width " + layoutWidth + " -> " + getWidth());
            layout();
        }
        int width = getWidth();
        int height = getHeight();
        SiteTheme.noteScreen(width);
        g.setColor(COLOR_BG);
        g.fillRect(0, 0, width, height);

        if (blocks.size() == 0) {
            g.setColor(COLOR_TEXT);
            font.draw(g, "Загрузка...", width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        for (int i = 0; i < blocks.size(); i++) {
            Block block = (Block) blocks.elementAt(i);
            if (block.top + block.height < scrollY) continue;
            if (block.top > scrollY + height) break;
            paintBlock(g, block);
        }

        paintTopStrip(g, width);
        paintReplyButton(g, width);
        SiteTheme.batteryCorner(g, width, 0);
    }

    // Hint above the first held post that earlier posts exist.
    private void paintTopStrip(Graphics g, int width) {
        if (baseFrom <= 0) return;
        int top = 4 - scrollY;
        if (top + topStripHeight() < 0 || top > getHeight()) return;
        g.setColor(earlierLoading ? COLOR_ACCENT : COLOR_HEADER);
        String text = earlierLoading ? "Загружаю посты выше…"
                : "Выше ещё " + baseFrom + " — листайте вверх";
        text = SiteTheme.ellipsize(font, text, width - 12);
        font.draw(g, text, width / 2, top + 2, Graphics.HCENTER | Graphics.TOP);
    }

    private void paintReplyButton(Graphics g, int width) {
        int top = buttonTop - scrollY;
        if (top + buttonHeight < 0 || top > getHeight()) return;
        boolean endSelected = cursor >= posts.size();
        g.setColor(endSelected ? SiteTheme.PANEL : SiteTheme.PANEL_DARK);
        g.fillRect(10, top, width - 20, buttonHeight);
        g.setColor(COLOR_ACCENT);
        g.drawRect(10, top, width - 20, buttonHeight);
        if (endSelected) g.drawRect(11, top + 1, width - 22, buttonHeight - 2);
        g.setColor(endSelected ? 0xFFFFFF : COLOR_TEXT);
        bold.draw(g, "Ответить в тред", width / 2, top + (buttonHeight - bold.getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP);
    }

    private void paintBlock(Graphics g, Block block) {
        Post post = (Post) posts.elementAt(block.index);
        int y = block.top - scrollY;
        if (block.index == cursor) SiteTheme.selection(g, y, block.height, getWidth());
        g.setColor(COLOR_HEADER);
        font.draw(g, block.header, 6, y, Graphics.LEFT | Graphics.TOP);
        if (block.headerRight != null) {
            font.draw(g, block.headerRight, getWidth() - 6, y, Graphics.RIGHT | Graphics.TOP);
        }
        if (block.subjectTop >= 0) {
            g.setColor(COLOR_SUBJECT);
            bold.draw(g, block.subject, 6, block.subjectTop - scrollY, Graphics.LEFT | Graphics.TOP);
        }
        if (block.hasImage) {
            paintThumb(g, block.thumb, 6, block.bodyTop - scrollY, post.images.size());
        }
        int textY = block.bodyTop - scrollY;
        RichText.draw(g, block.lines, block.textLeft, textY, lineHeight);
        // Hairline separator between post cards.
        g.setColor(COLOR_LINE);
        g.drawLine(0, y + block.height - 1, getWidth(), y + block.height - 1);
    }

    private void paintThumb(Graphics g, ImageMeta thumb, int x, int y, int attachments) {
        Image image = thumbImage(thumb);
        g.setColor(COLOR_THUMB);
        g.fillRect(x, y, THUMB, THUMB);
        boolean audio = thumb != null && thumb.kind == 1;
        if (audio) {
            audioIcon(g, x, y);
        } else if (image != null) {
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(COLOR_HEADER);
            font.draw(g, "\u2026", x + THUMB / 2, y + THUMB / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
        if (thumb != null && thumb.kind == 2) videoBadge(g, x, y);
        // `+N`: the post has more attachments than the one shown.
        if (attachments > 1) {
            String extra = "+" + (attachments - 1);
            int textWid = font.stringWidth(extra) + 6;
            g.setColor(0x000000);
            g.fillRect(x + THUMB - textWid, y + THUMB - font.getHeight() - 4, textWid, font.getHeight() + 4);
            g.setColor(COLOR_NAME);
            font.draw(g, extra, x + THUMB - textWid + 3, y + THUMB - font.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    // A simple note glyph for audio attachments.
    private void audioIcon(Graphics g, int x, int y) {
        int cx = x + THUMB / 2;
        int cy = y + THUMB / 2;
        g.setColor(COLOR_NAME);
        g.fillArc(cx - 10, cy + 3, 14, 9, 0, 360);
        g.fillRect(cx + 1, cy - 17, 3, 22);
        g.fillRect(cx + 1, cy - 17, 10, 3);
    }

    // A small black box with a white play triangle.
    private void videoBadge(Graphics g, int x, int y) {
        g.setColor(0x000000);
        g.fillRect(x + 2, y + THUMB - 17, 18, 15);
        g.setColor(0xFFFFFF);
        g.fillTriangle(x + 7, y + THUMB - 14, x + 7, y + THUMB - 5, x + 15, y + THUMB - 10);
    }

    private void startLoader() {
        if (started || !thumbs) return;
        started = true;
        new Thread(this).start();
    }

    // Thumbnail pump: takes batches from the queue while the screen is shown
    // and thumbnails are enabled; stops after a few idle rounds otherwise.
    public void run() {
        int idle = 0;
        while (true) {
            try {
                thumbs = app.settings().thumbsThread;
                if (!thumbs || app.current() != this) {
                    if (++idle > 2) break;
                    sleepQuietly(300);
                    continue;
                }
                idle = 0;
                Vector batch = null;
                synchronized (this) {
                    if (queue.size() == 0) collect();
                    if (queue.size() > 0) {
                        int count = queue.size();
                        if (count > MAX_IMAGES) count = MAX_IMAGES;
                        batch = new Vector();
                        for (int i = 0; i < count; i++) {
                            batch.addElement(queue.elementAt(0));
                            queue.removeElementAt(0);
                        }
                    }
                }
                if (batch == null) {
                    sleepQuietly(300);
                    continue;
                }
                loadThumbs(batch);
            } catch (Throwable memory) {
                PhoneLog.note("thumb-fail", PhoneLog.describe(memory));
                synchronized (this) {
                    images.clear();
                    imageOrder.removeAllElements();
                }
                sleepQuietly(500);
            }
        }
        started = false;
    }

    // Resolve a batch: first as one cached pack, then from the memory cache,
    // then the byte cache in parallel, then one proxy batch request, and
    // finally one image at a time.
    private void loadThumbs(Vector work) {
        Vector ordered = orderBatch(work);
        String packKey = packKeyFor(ordered);
        String packUrl = packUrl();
        byte[] pack = AttachmentCache.getBytes(packKey, packUrl);
        if (pack != null) {
            byte[][] parts = AttachmentCache.unpackParts(pack, ordered.size());
            if (parts != null) {
                for (int i = 0; i < ordered.size(); i++) {
                    ImageMeta meta = (ImageMeta) ordered.elementAt(i);
                    done(meta.tim, storeResolved(meta, parts[i], false));
                }
                PhoneLog.note("thumb-pack", "hit " + ordered.size());
                repaint();
                return;
            }
        }
        byte[][] all = new byte[ordered.size()][];
        boolean[] unresolved = new boolean[ordered.size()];
        int misses = 0;
        for (int i = 0; i < ordered.size(); i++) {
            ImageMeta meta = (ImageMeta) ordered.elementAt(i);
            Image memory = AttachmentCache.getMemoryImage(
                    thumbKey(meta), thumbUrl(meta));
            if (memory != null) {
                storeImage(meta.tim, memory);
                done(meta.tim, true);
            } else {
                unresolved[i] = true;
                misses++;
            }
        }
        if (misses > 0) {
            String[] keys = new String[misses];
            String[] urls = new String[misses];
            int[] slots = new int[misses];
            int out = 0;
            for (int i = 0; i < ordered.size(); i++) {
                if (!unresolved[i]) continue;
                ImageMeta meta = (ImageMeta) ordered.elementAt(i);
                keys[out] = thumbKey(meta);
                urls[out] = thumbUrl(meta);
                slots[out] = i;
                out++;
            }
            byte[][] loaded = AttachmentCache.getBytesParallel(keys, urls, 4, new StopWhenReplaced(this));
            if (app.current() != this) {
                synchronized (this) {
                    for (int i = 0; i < misses; i++) {
                        asked.remove(((ImageMeta) ordered.elementAt(slots[i])).tim);
                    }
                }
                repaint();
                return;
            }
            int[] missedSlots = new int[misses];
            Vector missed = new Vector();
            int missedAt = 0;
            for (int i = 0; i < misses; i++) {
                int slot = slots[i];
                ImageMeta meta = (ImageMeta) ordered.elementAt(slot);
                byte[] bytes = loaded[i];
                if (bytes != null && bytes.length > 0) {
                    all[slot] = bytes;
                    done(meta.tim, storeResolved(meta, bytes, false));
                } else {
                    missedSlots[missedAt++] = slot;
                    missed.addElement(meta);
                }
            }
            if (missedAt > 0 && app.proxy().thumbsPossible()) try {
                byte[][] batchBytes = app.proxy().thumbs(board.code, missed, 0);
                for (int i = 0; i < missedAt; i++) {
                    ImageMeta meta = (ImageMeta) missed.elementAt(i);
                    byte[] value = i < batchBytes.length ? batchBytes[i] : null;
                    if (value == null || value.length == 0) value = fetchOne(meta);
                    all[missedSlots[i]] = value;
                    done(meta.tim, storeResolved(meta, value, true));
                }
                PhoneLog.note("thumb-batch", missedAt + " pics");
                savePack(packKey, packUrl, all);
                repaint();
                return;
            } catch (Throwable failure) {
                if (failure instanceof ProxyException) {
                    app.proxy().thumbsFailed((ProxyException) failure);
                }
                PhoneLog.note("thumb-batch-fail", PhoneLog.describe(failure));
            }
            for (int i = 0; i < missedAt; i++) {
                ImageMeta meta = (ImageMeta) missed.elementAt(i);
                byte[] value = fetchOne(meta);
                all[missedSlots[i]] = value;
                done(meta.tim, storeResolved(meta, value, true));
            }
        }
        savePack(packKey, packUrl, all);
        repaint();
    }

    // Sort the batch by cache key so the same thumbnails always form the
    // same pack key.
    private Vector orderBatch(Vector work) {
        Vector ordered = new Vector();
        for (int i = 0; i < work.size(); i++) ordered.addElement(work.elementAt(i));
        for (int i = 1; i < ordered.size(); i++) {
            ImageMeta value = (ImageMeta) ordered.elementAt(i);
            String key = thumbKey(value);
            int late = i - 1;
            while (late >= 0
                    && thumbKey((ImageMeta) ordered.elementAt(late)).compareTo(key) > 0) {
                ordered.setElementAt(ordered.elementAt(late), late + 1);
                late--;
            }
            ordered.setElementAt(value, late + 1);
        }
        return ordered;
    }

    private String packKeyFor(Vector ordered) {
        String[] keys = new String[ordered.size()];
        for (int i = 0; i < ordered.size(); i++) keys[i] = thumbKey((ImageMeta) ordered.elementAt(i));
        return AttachmentCache.packKey(board.code, keys);
    }

    private String packUrl() {
        return AttachmentCache.originUrl(board.code, "pack", "");
    }

    // Stores the batch as one pack, only when every part is present.
    private void savePack(String key, String url, byte[][] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null || values[i].length == 0) return;
        }
        try {
            byte[] pack = AttachmentCache.packParts(values);
            AttachmentCache.put(key, url, pack);
            PhoneLog.note("thumb-pack", "save " + values.length + " " + pack.length + "b");
        } catch (Throwable diskFull) {
            PhoneLog.note("thumb-pack-fail", PhoneLog.describe(diskFull));
        }
    }

    private byte[] fetchOne(ImageMeta meta) {
        try {
            String ext = thumbExt(meta);
            return app.proxy().fetchImage(board.code, meta.tim, ext, Protocol.IMG_LIST, Protocol.FMT_JPEG);
        } catch (Throwable failure) {
            PhoneLog.note("thumb-single-fail", PhoneLog.describe(failure));
            return null;
        }
    }

    // Decode before caching, so corrupt data is not stored; bytes that came
    // from the cache and fail to decode are invalidated there.
    private boolean storeResolved(ImageMeta meta, byte[] bytes, boolean fromNetwork) {
        if (bytes == null || bytes.length == 0) return false;
        try {
            String key = thumbKey(meta);
            Image image = Image.createImage(bytes, 0, bytes.length);
            AttachmentCache.remember(key, image);
            storeImage(meta.tim, image);
            if (fromNetwork) {
                DeferredPut.put(key, thumbUrl(meta), bytes);
            }
            PhoneLog.note(fromNetwork ? "thumb" : "thumb-cache",
                    meta.tim + (fromNetwork ? " " + bytes.length + "b" : ""));
            return true;
        } catch (Throwable corrupt) {
            PhoneLog.note("thumb-bad", PhoneLog.describe(corrupt));
            if (!fromNetwork) AttachmentCache.invalidate(thumbKey(meta));
            return false;
        }
    }

    private synchronized void done(String tim, boolean ok) {
        asked.remove(tim);
        if (ok) failed.remove(tim);
        else failed.put(tim, new Long(System.currentTimeMillis()));
    }

    private String thumbKey(ImageMeta image) {
        return AttachmentCache.key(board.code, image.tim, thumbExt(image), "t56");
    }

    private String thumbUrl(ImageMeta image) {
        return AttachmentCache.originUrl(board.code, image.tim, thumbExt(image));
    }

    private static String thumbExt(ImageMeta image) {
        // Video thumbnails are JPEG frames.
        if (image.kind == 2) return ".jpg";
        if (image.ext == null) return "";
        return image.ext;
    }

    private void storeImage(String tim, Image image) {
        synchronized (this) {
            images.remove(tim);
            imageOrder.removeElement(tim);
            images.put(tim, image);
            imageOrder.addElement(tim);
            trimImages();
        }
    }

    private Image thumbImage(ImageMeta image) {
        if (image == null || image.tim == null) return null;
        Image memory = (Image) images.get(image.tim);
        if (memory != null) {
            touchImage(image.tim);
            return memory;
        }
        memory = ImageLru.get(thumbKey(image));
        if (memory != null) {
            storeImage(image.tim, memory);
        }
        return memory;
    }

    // Mark an image as recently used.
    private void touchImage(String tim) {
        synchronized (this) {
            if (!images.containsKey(tim)) return;
            imageOrder.removeElement(tim);
            imageOrder.addElement(tim);
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    // Queue thumbnails of posts from half a screen above the viewport down
    // to half a screen below it, plus PREFETCH more further down. Failed
    // images are retried after RETRY_MS.
    private synchronized void collect() {
        thumbs = app.settings().thumbsThread;
        if (!thumbs || loading) return;
        int view = getViewHeight();
        int bottom = scrollY + view + view / 2;
        int ahead = 0;
        for (int i = 0; i < blocks.size(); i++) {
            Block block = (Block) blocks.elementAt(i);
            if (block.top + block.height < scrollY - view / 2) continue;
            boolean wantsImage = block.hasImage && block.thumb != null
                    && block.thumb.tim != null
                    && (block.thumb.kind == 0
                    || block.thumb.kind == 2);
            if (block.top > bottom) {
                if (ahead >= PREFETCH) return;
                if (wantsImage) ahead++;
            }
            if (!wantsImage || images.containsKey(block.thumb.tim) || asked.containsKey(block.thumb.tim)) {
                continue;
            }
            Long lastFail = (Long) failed.get(block.thumb.tim);
            if (lastFail != null) {
                if (System.currentTimeMillis() - lastFail.longValue() < RETRY_MS) continue;
                failed.remove(block.thumb.tim);
            }
            asked.put(block.thumb.tim, Boolean.TRUE);
            queue.addElement(block.thumb);
        }
    }

    private void trimImages() {
        while (imageOrder.size() > MAX_IMAGES) {
            String tim = (String) imageOrder.elementAt(0);
            imageOrder.removeElementAt(0);
            images.remove(tim);
        }
    }

    protected void keyRepeated(int code) {
        if (Keys.isArrow(this, code)) keyPressed(code);
    }

    protected void keyPressed(int code) {
        NetWarmer.touch();
        int action;
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException unknownKey) {
            action = 0;
        }

        if (action == UP || code == Canvas.KEY_NUM2) {
            if (stepLines() == 0) page(-1);
            else if (currentPostBig()) scrollLines(-stepLines());
            else moveCursor(-1);
            repaint();
        } else if (action == DOWN || code == Canvas.KEY_NUM8) {
            if (stepLines() == 0) page(1);
            else if (currentPostBig()) scrollLines(stepLines());
            else moveCursor(1);
            repaint();
        } else if (action == LEFT || code == Canvas.KEY_NUM4) {
            page(-1);
            repaint();
        } else if (action == RIGHT || code == Canvas.KEY_NUM6) {
            page(1);
            repaint();
        } else if (action == FIRE) {
            openCursorImage();
        } else if (code == Canvas.KEY_NUM1) {
            // 1: first held post
            cursor = 0;
            scrollY = 0;
            ensureCursorVisible();
            repaint();
        } else if (code == Canvas.KEY_NUM3 || code == Canvas.KEY_POUND) {
            // 3 or #: the reply button at the end
            cursor = blocks.size();
            ensureCursorVisible();
            repaint();
        }
        wakeThumbs();
    }

    int pageSize() {
        int limit = app.settings().postLimit;
        return limit <= 0 ? 100 : limit;
    }

    void showTail(ThreadPage page, boolean atEnd) {
        if (page.posts.size() == 0) {
            app.show(this);
            wakeThumbs();
            return;
        }
        // Extend the held window when the tail is contiguous with it,
        // otherwise replace the window with the tail.
        try {
            if (atEnd && page.from == nextFrom) {
                synchronized (this) {
                    int before = posts.size();
                    for (int i = 0; i < page.posts.size(); i++) {
                        posts.addElement(page.posts.elementAt(i));
                    }
                    total = page.total;
                    nextFrom = baseFrom + posts.size();
                    appendLayout(before);
                    trimTopIfLow();
                }
            } else {
                synchronized (this) { replaceWindow(page); }
            }
            synchronized (this) {
                setTitle();
                cursor = blocks.size();
                ensureCursorVisible();
            }
        } catch (OutOfMemoryError e) {
            PhoneLog.note("end-fail", "OutOfMemoryError");
            synchronized (this) { trimTop(true); }
            app.show(this);
            app.showError("Тред", "Не хватило памяти. Выше часть постов выгружена.", this);
            return;
        }
        app.show(this);
        repaint();
        wakeThumbs();
    }

    // Swap the held window for the given page.
    private void replaceWindow(ThreadPage page) {
        posts.removeAllElements();
        blocks.removeAllElements();
        revealed.clear();
        // Free the previous window before the new one is added.
        System.gc();
        baseFrom = page.from;
        for (int i = 0; i < page.posts.size(); i++) posts.addElement(page.posts.elementAt(i));
        total = page.total;
        nextFrom = baseFrom + posts.size();
        scrollY = 0;
        layout();
    }

    // Height of the "earlier posts" strip at the top of the page, 0 at the
    // true beginning of the thread.
    private int topStripHeight() {
        return baseFrom > 0 ? bold.getHeight() + 12 : 0;
    }

    private void loadEarlier() {
        if (baseFrom <= 0 || loading || earlierLoading) return;
        earlierLoading = true;
        final int step = pageSize() < baseFrom ? pageSize() : baseFrom;
        final int from = baseFrom - step;
        setTitle(new StringBuffer().append("/").append(board.code)
                .append("/ #").append(threadNo).append(" · загружаю выше…").toString());
        new Thread(new TailLoader(this, from, step)).start();
    }

    void applyEarlier(ThreadPage page, int from, String error) {
        earlierLoading = false;
        if (error == null && page != null) {
            int count = page.posts.size();
            // Only a page that ends exactly at baseFrom is prepended.
            if (count == 0 || page.from + count != baseFrom) {
                error = "Не удалось загрузить посты выше.";
            } else try {
                synchronized (this) {
                    prepend(page);
                    trimBottomIfLow();
                }
            } catch (OutOfMemoryError e) {
                PhoneLog.note("end-fail", "OutOfMemoryError prepend");
                synchronized (this) { trimBottom(true); }
                error = "Не хватило памяти. Ниже часть постов выгружена.";
            }
        }
        setTitle();
        repaint();
        wakeThumbs();
        if (error != null && app.current() == this) {
            app.showError("Тред", error, this);
        }
    }

    // Insert the earlier page in front of the held window, keep the page
    // from jumping and put the cursor on the last inserted post.
    private void prepend(ThreadPage page) {
        int count = page.posts.size();
        int oldTop = blocks.size() > 0 ? ((Block) blocks.elementAt(0)).top : 0;
        for (int i = 0; i < count; i++) {
            posts.insertElementAt(page.posts.elementAt(i), i);
        }
        baseFrom = page.from;
        shiftRevealed(count);
        cursor += count;
        layout();
        if (count < blocks.size()) {
            scrollY += ((Block) blocks.elementAt(count)).top - oldTop;
        }
        cursor = count - 1;
        clampScroll();
        ensureCursorVisible();
    }

    // Revealed-spoiler flags are keyed by window position, so they move
    // with the posts when the window start changes.
    private void shiftRevealed(int offset) {
        if (revealed.size() == 0) return;
        Hashtable shifted = new Hashtable();
        Enumeration keys = revealed.keys();
        while (keys.hasMoreElements()) {
            int position = ((Integer) keys.nextElement()).intValue() + offset;
            if (position >= 0) shifted.put(new Integer(position), Boolean.TRUE);
        }
        revealed.clear();
        Enumeration copy = shifted.keys();
        while (copy.hasMoreElements()) revealed.put(copy.nextElement(), Boolean.TRUE);
    }

    // True when enough posts are held and free memory stays below a sixth of
    // the heap (at least 112 KB) even after a throttled garbage collection.
    private boolean memoryLow() {
        if (posts.size() < TRIM_MIN_POSTS) return false;
        Runtime runtime = Runtime.getRuntime();
        long floor = runtime.totalMemory() / 6;
        if (floor < 112 * 1024) floor = 112 * 1024;
        if (runtime.freeMemory() >= floor) return false;
        long now = System.currentTimeMillis();
        if (now - lastMemoryCheck < 1500) return false;
        lastMemoryCheck = now;
        System.gc();
        return runtime.freeMemory() < floor;
    }

    private synchronized void trimTopIfLow() {
        if (memoryLow()) trimTop(false);
    }

    private synchronized void trimBottomIfLow() {
        if (memoryLow()) trimBottom(false);
    }

    // Drop up to half of the held posts from the bottom, keeping eight posts
    // below the cursor.
    private synchronized boolean trimBottom(boolean urgent) {
        int count = posts.size();
        if (count < (urgent ? 40 : TRIM_MIN_POSTS) || blocks.size() != count) return false;
        int drop = count / 2;
        int room = count - (cursor + 8);
        if (drop > room) drop = room;
        if (drop < 20) return false;
        for (int i = 0; i < drop; i++) {
            posts.removeElementAt(posts.size() - 1);
        }
        nextFrom = baseFrom + posts.size();
        layout();
        clampScroll();
        ensureCursorVisible();
        setTitle();
        PhoneLog.note("layout", "dropped " + drop
                + " posts below, held " + posts.size());
        return true;
    }

    // Drop up to half of the held posts from the top, keeping eight posts
    // above the cursor, and keep the reading position fixed on screen.
    private synchronized boolean trimTop(boolean urgent) {
        int count = posts.size();
        if (count < (urgent ? 40 : TRIM_MIN_POSTS) || blocks.size() != count) return false;
        int drop = count / 2;
        int room = cursor - 8;
        if (drop > room) drop = room;
        if (drop < 20) return false;
        int oldTop = ((Block) blocks.elementAt(drop)).top;
        for (int i = 0; i < drop; i++) posts.removeElementAt(0);
        baseFrom += drop;
        shiftRevealed(-drop);
        cursor -= drop;
        layout();
        scrollY -= oldTop - ((Block) blocks.elementAt(0)).top;
        clampScroll();
        ensureCursorVisible();
        setTitle();
        PhoneLog.note("layout", "dropped " + drop
                + " posts above, held " + posts.size());
        return true;
    }

    private synchronized void goBack() {
        if (jumpAfterLoad) {
            jumpAfterLoad = false;
            setTitle();
            return;
        }
        int size = pageSize();
        int group = size > 0 ? cursor / size : 0;
        if (group > 0) {
            cursor = (group - 1) * size;
            ensureCursorVisible();
            repaint();
            return;
        }
        stopLoader();
        if (back != null) app.show(back);
        else app.openBoards();
    }

    private void stopLoader() {
        started = false;
        synchronized (this) {
            for (int i = 0; i < queue.size(); i++) {
                asked.remove(((ImageMeta) queue.elementAt(i)).tim);
            }
            queue.removeAllElements();
        }
    }

    synchronized void wakeThumbs() {
        collect();
        startLoader();
    }

    // FIRE: on the reply button opens the post form; on a post opens its
    // media or spoiler, through a chooser when there is more than one option.
    private synchronized void openCursorImage() {
        if (cursor >= posts.size()) {
            stopLoader();
            app.openPostForm(board, threadNo, this, 0);
            return;
        }
        if (cursor < 0) return;
        final Post post = (Post) posts.elementAt(cursor);
        final Vector media = new Vector();
        Vector reveals = new Vector();
        int pictures = 0;
        for (int i = 0; i < post.images.size(); i++) {
            ImageMeta meta = (ImageMeta) post.images.elementAt(i);
            if (meta.kind == 0) {
                reveals.addElement((++pictures == 1) ? "Картинка" : "Картинка " + pictures);
            } else if (meta.kind == 1) {
                reveals.addElement("Аудио: " + nameOf(meta));
            } else {
                reveals.addElement("Видео: " + nameOf(meta));
            }
            media.addElement(meta);
        }
        // '\u0006' marks a spoiler in the post text.
        final boolean spoiler = post.text != null && post.text.indexOf('\u0006') >= 0;
        if (spoiler) reveals.addElement("Спойлер");
        if (reveals.size() == 0) {
            app.showError("Пост", "В этом посте нет вложений и спойлера.", this);
            return;
        }
        // Options are in the same order as `media`, with the spoiler last.
        if (reveals.size() == 1) {
            performOption(post, media, spoiler, 0);
            return;
        }
        String[] labels = new String[reveals.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = (String) reveals.elementAt(i);
        app.show(new ChoiceMenu(app, this,
                "Пост #" + post.no, labels, new PostMenuChoice(this, post, media, spoiler)));
    }

    private static String nameOf(ImageMeta meta) {
        if (meta.filename != null && meta.filename.length() > 0) return meta.filename;
        return meta.tim == null ? "файл" : meta.tim;
    }

    void performOption(Post post, Vector media, boolean spoiler, int index) {
        if (index >= media.size()) {
            togglePostSpoiler();
            return;
        }
        ImageMeta meta = (ImageMeta) media.elementAt(index);
        if (meta.kind == 1 || meta.kind == 2) {
            app.openMedia(this, board, meta, meta.kind == 2);
            return;
        }
        Vector pictures = new Vector();
        int selected = 0;
        for (int i = 0; i < media.size(); i++) {
            ImageMeta picture = (ImageMeta) media.elementAt(i);
            if (picture.kind != 0) continue;
            if (i == index) selected = pictures.size();
            pictures.addElement(picture);
        }
        app.openImage(this, board, pictures, selected);
    }

    private void openViewer(Post post) {
        Vector pictures = new Vector();
        if (post != null) {
            for (int i = 0; i < post.images.size(); i++) {
                ImageMeta meta = (ImageMeta) post.images.elementAt(i);
                if (meta.kind == 0) pictures.addElement(meta);
            }
        }
        if (pictures.size() == 0) {
            app.showError("Тред", "В этом посте нет картинки.", this);
            return;
        }
        app.openImage(this, board, pictures, 0);
    }

    // Reveal or hide the spoilers of the post under the cursor.
    private synchronized void togglePostSpoiler() {
        if (cursor < 0 || cursor >= posts.size()) return;
        Post post = (Post) posts.elementAt(cursor);
        if (post.text == null || post.text.indexOf('\u0006') < 0) {
            app.showError("Тред", "В этом посте нет спойлера.", this);
            return;
        }
        Integer key = new Integer(cursor);
        if (revealed.containsKey(key)) revealed.remove(key);
        else revealed.put(key, Boolean.TRUE);
        layout();
        repaint();
    }

    private synchronized void replyToCursor() {
        int parent = 0;
        String parentText = null;
        if (cursor >= 0 && cursor < posts.size()) {
            Post post = (Post) posts.elementAt(cursor);
            parent = post.no;
            parentText = post.text;
        }
        stopLoader();
        app.openPostForm(board, threadNo, this, parent, parentText);
    }

    // "В конец": appends the rest when it fits into one page, otherwise
    // loads the last page of the thread as a new window.
    private void jumpToEnd() {
        if (loading) {
            jumpAfterLoad = true;
            setTitle(new StringBuffer().append("/").append(board.code)
                    .append("/ #").append(threadNo).append(" · догружаю…").toString());
            return;
        }
        jumpAfterLoad = false;
        if (nextFrom >= total) {
            cursor = blocks.size() > 0 ? blocks.size() - 1 : 0;
            ensureCursorVisible();
            repaint();
            return;
        }
        int window = pageSize();
        final boolean oneShot = total - nextFrom <= window;
        final int from = oneShot ? nextFrom : total - window;
        final int count = oneShot ? (total - nextFrom) : window;
        stopLoader();
        app.runTask("Загрузка конца", new ThreadPageTask(this, from, count),
                new ThreadPageDone(this, oneShot), new ThreadPageFail(this));
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == settingsCommand) app.openSettings(this);
        else if (command == backCommand) goBack();
        else if (command == more) loadMore();
        else if (command == toEnd) jumpToEnd();
        else if (command == earlier) {
            if (baseFrom <= 0) app.showError("Тред",
                    "Выше постов нет: начало треда уже загружено.", this);
            else loadEarlier();
        }
        else if (command == refresh) load();
        else if (command == reply) replyToCursor();
        else if (command == save) saveCursor();
        else if (command == image && cursor >= 0 && cursor < posts.size()) openViewer((Post) posts.elementAt(cursor));
    }

    // Layout of one post on the page.
    private static final class Block {
        int index;
        int top;
        int headerTop;
        int subjectTop;
        int bodyTop;
        int height;
        int textLeft;
        int textWidth;
        ImageMeta thumb;
        boolean hasImage;
        String header;
        String headerRight;
        String subject;
        Vector lines;
    }
}
