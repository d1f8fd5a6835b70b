/*
 * Shows a board's catalog as a scrollable list of thread cards and loads their thumbnails in the
 * background. A stream thread asks the proxy for catalog pages and puts each card into the
 * incoming buffer. The UI thread drains that buffer, appends cards, and lays out a CardView for
 * each shown card. A separate loader thread repeatedly collects thumbnails for cards near the
 * visible area and fetches them in stages: memory cache, parallel cache/origin fetch, proxy batch,
 * then single fetches. Decoded images are kept in a small per-canvas LRU. Streaming stops when the
 * canvas leaves the screen, and showNotify resumes it from the saved page and card offset.
 */
package ej.ui;

import ej.App;
import ej.Profile;
import ej.diag.PhoneLog;
import ej.io.AttachmentCache;
import ej.io.AttachmentCache.Stopper;
import ej.io.DeferredPut;
import ej.io.ImageLru;
import ej.model.Board;
import ej.model.ImageMeta;
import ej.model.Post;
import ej.model.StreamHead;
import ej.model.ThreadCard;
import ej.net.NetWarmer;
import ej.net.ProxyException;
import ej.net.StreamListener;
import ej.protocol.Protocol;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Board catalog: thread cards with asynchronously loaded thumbnails. */
public final class CatalogCanvas extends Canvas implements Runnable, CommandListener {
  /**
   * Side of the square thumbnail in pixels. With a thumbnail, card text starts at 8 + 56 + 6 = 70,
   * and the card body is at least this tall.
   */
  private static final int THUMB = 56;
  /**
   * Caps both the per-canvas image LRU and how many queued thumbnails the loader takes in one
   * pass.
   */
  private static final int MAX_IMAGES = 16;
  /**
   * Once past the bottom of the load window, collect still examines this many more cards before
   * stopping. Cards without images also count toward this limit.
   */
  private static final int PREFETCH = 3;
  private static final int PREFETCH_CARDS = 6;
  /**
   * A thumbnail recorded in failed is not queued again until this many milliseconds have passed
   * since the failure.
   */
  private static final long RETRY_MS = 30000L;

  private final App app;
  private final Board board;
  private final Displayable back;
  /**
   * Every received card, possibly more than are shown; cards beyond shown wait for the next "more"
   * command.
   */
  private final Vector cards = new Vector();
  /**
   * One CardView per shown card, at the same index as in cards; cursor indexes both.
   */
  private final Vector views = new Vector();
  /**
   * Decoded thumbnails keyed by tim; imageOrder lists the same keys, oldest use first. Both are
   * changed only under this object's lock.
   */
  private final Hashtable images = new Hashtable();
  private final Vector imageOrder = new Vector();
  /**
   * tims that are queued or being fetched, so collect does not queue them twice.
   */
  private final Hashtable asked = new Hashtable();
  /**
   * tim to failure time in milliseconds, used for the RETRY_MS back-off.
   */
  private final Hashtable failed = new Hashtable();
  /**
   * Thumbnails waiting for the loader thread; filled by collect and drained in batches by run.
   */
  private final Vector queue = new Vector();
  private final Command open = new Command("Открыть", Command.OK, 1);
  private final Command more = new Command("Ещё треды", Command.SCREEN, 2);
  private final Command boardsCommand = new Command("Каталог досок", Command.SCREEN, 6);
  private final Command newThread = new Command("Новый тред", Command.SCREEN, 3);
  private final Command refresh = new Command("Обновить", Command.SCREEN, 4);
  private final Command settingsCommand = new Command("Настройки", Command.SCREEN, 20);
  private final Command backCommand = new Command("Назад", Command.BACK, 5);
  private int page;
  /**
   * Page the next "more" stream starts from; hasMore and the title compare it with pages, the
   * total the server reported.
   */
  private int nextPage;
  /**
   * Number of cards laid out. shownCount treats 0 or a value above cards.size() as "all cards".
   */
  private int shown;
  private int pages = 1;
  private int scrollY;
  private int contentHeight;
  private int cursor;
  /**
   * These flags are read and written from the UI thread, the stream thread and the loader thread.
   */
  private volatile boolean loading;
  private volatile boolean started;
  /**
   * Re-read from settings in layout, collect and run, so a settings change takes effect on the
   * next layout or loader pass.
   */
  private volatile boolean thumbs;
  private int layoutWidth;
  private BitmapFont body;
  private BitmapFont bold;
  private int lineHeight;

  public CatalogCanvas(App app, Board board, int page, Displayable back) {
    this.app = app;
    this.board = board;
    this.page = page;
    this.back = back;
    body = SiteTheme.body();
    bold = SiteTheme.bold();
    lineHeight = body.getHeight() + SiteTheme.gap();
    thumbs = app.settings().thumbsBoard;
    addCommand(open);
    addCommand(more);
    addCommand(boardsCommand);
    // The new-thread command appears only for boards that accept posts.
    if (board.canPost()) addCommand(newThread);
    addCommand(refresh);
    addCommand(settingsCommand);
    addCommand(backCommand);
    setCommandListener(this);
    setTitle("/" + board.code + "/");
  }

  /**
   * Streams again from the starting page. The first drained batch replaces the current cards.
   */
  public void load() { loadChunk(true); }

  /**
   * Set by the stream listener when the canvas is no longer current; the stream is then abandoned
   * and resumed later.
   */
  private volatile boolean interrupted;
  /**
   * Error from a failed stream that arrived while another screen was showing; showNotify reports
   * it.
   */
  private volatile String pendingError;
  /**
   * -1 means there is no stopped stream to resume; the other resume fields are only meaningful
   * when this is 0 or more.
   */
  private int resumePage = -1;
  private int resumeSkip;
  private boolean resumeReplace;

  /**
   * With a catalog limit, a "more" first reveals cards already buffered. Only if fewer than a full
   * chunk are buffered does it start a stream thread that ends once the target card count is
   * reached.
   */
  private void loadChunk(final boolean first) {
    if (loading) return;
    final int chunk = app.settings().catalogLimit;
    // Example: limit 20, 50 cards held, 20 shown. 50 - 20 >= 20, so shown becomes 40 without any
    // network request.
    if (!first && chunk > 0 && cards.size() - shown >= chunk) {
      shown += chunk;
      layout();
      repaint();
      return;
    }
    loading = true;
    interrupted = false;
    resumePage = -1;
    streamReplace = first;
    // Target card count for this chunk. A refresh aims for the limit, and "more" aims for shown +
    // limit (e.g. 20 + 20 = 40). A limit of 0 means no cap.
    chunkTarget = chunk > 0 ? (first ? 0 : shown) + chunk : Integer.MAX_VALUE;
    // Drops leftovers of an earlier stream so they are not drained into this one.
    synchronized (incoming) { incoming.removeAllElements(); }
    // The canvas must be current before the thread starts, because the listener stops the stream
    // as soon as another screen is current.
    app.show(this);
    final int start = first ? page : nextPage;
    (new Thread(new Runnable() { public void run() { streamPages(start, first, 0); }})).start();
  }

  /**
   * Runs on a background thread and fetches pages one after another from startPage. startSkip
   * cards of the first page are skipped, because they were already received before an
   * interruption. It ends by handing the next page and page total to finishChunk on the UI thread.
   */
  private void streamPages(int startPage, final boolean replaceOnFirst, int startSkip) {
    int currentPage = startPage;
    int skip = startSkip;
    int total = 1;
    try {
      while (true) {
        final int[] realPages = new int[1];
        // Single-element arrays let the anonymous listener update values. lastShown starts at skip
        // so a resumed page keeps counting from the cards already received.
        final int[] lastShown = new int[] { skip };
        app.proxy().streamCatalog(board.code, currentPage, app.settings().thumbsBoard ? Profile.inlineThumbs() : 0, skip,
          new StreamListener() {
            public boolean onHead(StreamHead h) { realPages[0] = h.pages; return true; }
            public boolean onPost(Post p, int i) { return true; }
            public boolean onCard(ThreadCard card, int i) {
              // Returning false ends the stream; the interrupted flag makes the code after the
              // call save the resume point.
              if (app.current() != CatalogCanvas.this) { interrupted = true; return false; }
              synchronized (incoming) { incoming.addElement(card); }
              lastShown[0]++;
              // Cards are only buffered here; drainSoon moves them into the list on the UI thread.
              drainSoon();
              return true;
            }
            public boolean onThumbs(Vector tims, Vector exts, Vector kinds, Vector data) {
              for (int ti = 0; ti < tims.size(); ti++) {
                storeStreamedThumb((String) tims.elementAt(ti), (String) exts.elementAt(ti),
                  ((Integer) kinds.elementAt(ti)).intValue(), (byte[]) data.elementAt(ti));
              }
              repaint();
              return true;
            }
            public boolean onRetry(int attempt) {
              if (app.current() != CatalogCanvas.this) { interrupted = true; return false; }
              // The title changes on the UI thread via callSerially because this callback runs on
              // the stream thread.
              app.display().callSerially(new Runnable() { public void run() {
                setTitle("/" + board.code + "/ — догружаю…"); }});
              return true;
            }
            public void onDone(int pageCount) { }
          });
        if (interrupted) {
          // Remember where the stream stopped so showNotify can continue from there.
          resumePage = currentPage;
          resumeSkip = lastShown[0];
          resumeReplace = replaceOnFirst;
          // loading is cleared on the UI thread. If the canvas is current again by then, the
          // stream resumes at once; otherwise showNotify resumes it.
          app.display().callSerially(new Runnable() { public void run() {
            loading = false;
            if (app.current() == CatalogCanvas.this) resumeInterrupted();
          }});
          return;
        }
        // The skip applies only to the first page of a resumed stream.
        skip = 0;
        // If the server sent no head, total stays 0, so the check below ends the loop after this
        // page.
        total = realPages[0];
        currentPage++;
        if (currentPage >= total) break;
        // Keeps streaming while uncapped or while held plus buffered cards are below the target.
        // Example: target 40, 25 held, 10 buffered gives 35 < 40, so the next page is fetched.
        synchronized (incoming) {
          if (chunkTarget == Integer.MAX_VALUE || cards.size() + incoming.size() < chunkTarget) continue;
        }
        break;
      }
      // currentPage now names the first page not yet fetched, which becomes nextPage.
      final int finalPage = currentPage;
      final int finalPages = total;
      app.display().callSerially(new Runnable() { public void run() {
        finishChunk(finalPage, finalPages, replaceOnFirst);
      }});
    } catch (final Exception e) {
      app.display().callSerially(new Runnable() { public void run() {
        loading = false;
        if (app.current() == CatalogCanvas.this) app.showError("Каталог", app.friendly(e), CatalogCanvas.this);
        else pendingError = app.friendly(e);
      }});
    }
  }
  /**
   * Card count at which a chunk stops; Integer.MAX_VALUE means no cap.
   */
  private int chunkTarget;
  private int chunkPages = 1;
  /**
   * True until the first batch of a refresh is drained; that batch clears the old cards, so they
   * stay visible until new ones arrive.
   */
  private boolean streamReplace;
  private boolean drainPending;
  /**
   * Handoff buffer between the stream thread and the UI thread, always accessed under its own
   * lock.
   */
  private final Vector incoming = new Vector();

  /**
   * Runs each time the canvas is shown. It resumes a stopped stream, reports a deferred error, and
   * restarts thumbnail loading if there are cards.
   */
  protected void showNotify() {
    if (interrupted && !loading) resumeInterrupted();
    if (pendingError != null) {
      final String m = pendingError; pendingError = null;
      app.display().callSerially(new Runnable() { public void run() {
        app.showError("Каталог", m, CatalogCanvas.this); }});
    }
    if (cards.size() > 0) wake();
  }

  /**
   * Does nothing unless a stream was stopped, none is running, and a resume point was saved.
   * Buffered cards are drained first so they keep their place before the newly streamed ones.
   */
  private void resumeInterrupted() {
    if (!interrupted || loading || resumePage < 0) return;
    interrupted = false;
    drain();
    loading = true;
    final int p = resumePage; final int skip = resumeSkip;
    final boolean replace = resumeReplace; resumePage = -1;
    PhoneLog.note("stream", "catalog resume page=" + p + " shown=" + skip);
    (new Thread(new Runnable() { public void run() { streamPages(p, replace, skip); }})).start();
  }

  /**
   * Queues at most one drain at a time. drain holds this lock for its whole run, so a call
   * arriving during a drain waits. It then sees the flag cleared and schedules another drain, and
   * no buffered card is left behind.
   */
  private void drainSoon() {
    synchronized (this) { if (drainPending) return; drainPending = true; }
    app.display().callSerially(new Runnable() { public void run() { drain(); }});
  }
  /**
   * Runs on the UI thread. It copies and empties incoming under its lock, applies a pending
   * replace, appends the cards, and lays out only the new ones.
   */
  private synchronized void drain() {
    final Vector take = new Vector();
    synchronized (incoming) {
      for (int i = 0; i < incoming.size(); i++) take.addElement(incoming.elementAt(i));
      incoming.removeAllElements();
    }
    drainPending = false;
    if (take.size() == 0) return;
    // Resets scroll and cursor along with the lists so they cannot point past the new content.
    if (streamReplace) {
      streamReplace = false;
      cards.removeAllElements(); views.removeAllElements();
      shown = 0; scrollY = 0; cursor = 0;
    }
    final int before = views.size();
    for (int i = 0; i < take.size(); i++) cards.addElement(take.elementAt(i));
    // shown is capped at the chunk target. Example: target 40 and 45 cards gives 40, and the extra
    // 5 wait for "more".
    shown = (chunkTarget == Integer.MAX_VALUE || cards.size() < chunkTarget) ? cards.size() : chunkTarget;
    setTitle();
    appendLayout(before);
    repaint();
  }

  /**
   * Called on the UI thread when a stream ends normally. It records paging state, fixes shown, and
   * lays out again only when drain did not already build exactly shownCount views.
   */
  private void finishChunk(int nextPage, int totalPages, boolean replace) {
    loading = false;
    this.nextPage = nextPage;
    chunkPages = totalPages;
    pages = totalPages;
    shown = (chunkTarget == Integer.MAX_VALUE || cards.size() < chunkTarget)
      ? cards.size() : chunkTarget;
    if (shown <= 0) shown = cards.size();
    if (views.size() != shownCount()) layout();
    setTitle();
    repaint();
    startLoader();
  }

  /**
   * Thumbnails sent inline with the catalog stream are stored as network bytes, so they are also
   * written to the persistent cache.
   */
  private void storeStreamedThumb(String tim, String ext, int kind, byte[] data) {
    ImageMeta meta = new ImageMeta();
    meta.tim = tim;
    meta.ext = ext;
    meta.kind = kind;
    storeResolved(meta, data, true);
  }

  private int shownCount() {
    return shown > 0 && shown <= cards.size() ? shown : cards.size();
  }
  /**
   * More is available if buffered cards are hidden or the server has pages left.
   */
  private boolean hasMore() { return shownCount() < cards.size() || nextPage < pages; }
  private void setTitle() {
    StringBuffer b = new StringBuffer();
    b.append('/').append(board.code).append("/ — ").append(shownCount()).append(" тредов");
    if (nextPage < pages) b.append(" (+ ещё)");
    setTitle(b.toString());
  }
  /**
   * Full rebuild from the top margin of 4 pixels; also re-reads the width and the thumbnail
   * setting.
   */
  private void layout() {
    thumbs = app.settings().thumbsBoard;
    layoutWidth = SiteTheme.layoutWidth(getWidth());
    views.removeAllElements();
    int y = 4;
    for (int i = 0; i < shownCount(); i++) {
      y = buildCard(i, y);
    }
    finishLayout(y);
  }

  /**
   * Appends views for cards from index first onward. It falls back to a full layout when there are
   * no views yet or views no longer match first. It continues from contentHeight - 4 because
   * finishLayout adds a 4-pixel bottom margin.
   */
  private void appendLayout(int first) {
    if (first <= 0 || views.size() != first) { layout(); return; }
    thumbs = app.settings().thumbsBoard;
    int y = contentHeight - 4;
    for (int i = first; i < shownCount(); i++) y = buildCard(i, y);
    finishLayout(y);
  }

  private void finishLayout(int y) {
    contentHeight = y + 4;
    clampScroll();
    ensureCursorVisible();
    if (thumbs) startLoader();
  }

  /**
   * Builds the view for card i at y and returns the y of the next card. Example with width 240 and
   * a thumbnail: text starts at 70 and is 162 wide. The header gets 240 - 8 - numberWidth - 6 - 8.
   */
  private int buildCard(int i, int y) {
    int contentWidth = layoutWidth;
    ThreadCard c = (ThreadCard) cards.elementAt(i);
    CardView v = new CardView();
    v.card = c;
    v.top = y;
    v.number = "#" + c.no;
    v.numberWidth = bold.stringWidth(v.number);
    boolean hasThumb = thumbs && c.image != null;
    int textLeft = hasThumb ? 8 + THUMB + 6 : 8;
    int textWidth = contentWidth - textLeft - 8;
    // Without a subject, the header falls back to the plain text of the comment.
    String subject = c.subject != null && c.subject.length() > 0
      ? c.subject : SiteTheme.plain(c.text);
    int headerWidth = contentWidth - 8 - v.numberWidth - 6 - 8;
    v.header = SiteTheme.ellipsize(bold, subject, headerWidth);
    v.lines = RichText.layout(c.text, textWidth, RichText.revealSpoilers, 3);
    StringBuffer meta = new StringBuffer();
    meta.append(c.replies).append(" ответов");
    if (c.images > 0) meta.append(" · ").append(c.images).append(" карт.");
    if (c.isSticky()) meta.append(" · закреп");
    if (c.isLocked()) meta.append(" · закрыт");
    v.meta = SiteTheme.ellipsize(body, meta.toString(), contentWidth - 8 * 2);
    // The preview shows at most three lines of the comment.
    int lines = v.lines.size();
    if (lines > 3) lines = 3;
    v.preview = new Vector();
    for (int i3 = 0; i3 < lines; i3++) v.preview.addElement(v.lines.elementAt(i3));
    int bodyHeight = lines * lineHeight;
    // Example: bold height 14, line height 16, 3 lines gives a body of 48, raised to 56 by the
    // thumbnail. Height is 14 + 2 + 56 + 16 (meta line) + 6 = 94.
    if (hasThumb && THUMB > bodyHeight) bodyHeight = THUMB;
    v.textTop = v.top + bold.getHeight() + 2;
    v.height = bold.getHeight() + 2 + bodyHeight + lineHeight + 6;
    y += v.height;
    views.addElement(v);
    return y;
  }

  /**
   * Falls back to 288 when the canvas has no height yet, for example before it is first shown.
   */
  private int getViewHeight() { return getHeight() > 0 ? getHeight() : 288; }
  private void clampScroll() {
    int viewH = getViewHeight();
    int max = contentHeight - viewH;
    if (max < 0) max = 0;
    if (scrollY > max) scrollY = max;
    if (scrollY < 0) scrollY = 0;
  }

  /**
   * Clamps the cursor into range and scrolls as little as possible to reveal its card. A card
   * taller than the screen ends up bottom-aligned, because the bottom check runs after the top
   * check.
   */
  private void ensureCursorVisible() {
    if (views.size() == 0) return;
    if (cursor < 0) cursor = 0;
    if (cursor >= views.size()) cursor = views.size() - 1;
    int viewH = getViewHeight();
    CardView v = (CardView) views.elementAt(cursor);
    if (v.top < scrollY) scrollY = v.top;
    if (v.top + v.height > scrollY + viewH) scrollY = v.top + v.height - viewH;
    clampScroll();
  }

  private void moveCursor(int delta) {
    if (views.size() == 0) return;
    cursor += delta;
    if (cursor < 0) cursor = 0;
    if (cursor >= views.size()) cursor = views.size() - 1;
    ensureCursorVisible();
  }

  /**
   * Only repaints; paint notices a width change and lays out again.
   */
  protected void sizeChanged(int width, int height) { repaint(); }

  protected void paint(Graphics g) {
    // A new width reloads the fonts and line height before layout, so measurements match what will
    // be drawn.
    if (getWidth() > 0 && getWidth() != layoutWidth) {
      PhoneLog.note("layout", "catalog width " + layoutWidth + " -> " + getWidth());
      body = SiteTheme.body();
      bold = SiteTheme.bold();
      lineHeight = body.getHeight() + SiteTheme.gap();
      layout();
    }
    int width = getWidth();
    int height = getHeight();
    SiteTheme.noteScreen(width);
    SiteTheme.background(g, width, height);
    if (views.size() == 0) {
      g.setColor(SiteTheme.TEXT);
      body.draw(g, "Загрузка...", width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
      return;
    }
    // Starts at the same 4-pixel top margin as layout, skips cards wholly above the screen and
    // stops at the first card below it.
    int y = 4 - scrollY;
    for (int i = 0; i < views.size(); i++) {
      CardView v = (CardView) views.elementAt(i);
      if (y + v.height < 0) { y += v.height; continue; }
      if (y > height) break;
      paintCard(g, v, y, width, i == cursor);
      y += v.height;
    }
    SiteTheme.batteryCorner(g, width, 0);
  }

  /**
   * Positions are recomputed from the screen y rather than stored content offsets. The meta line
   * goes below the taller of the preview and the thumbnail, matching the height buildCard
   * reserved.
   */
  private void paintCard(Graphics g, CardView v, int y, int width, boolean selected) {
    if (selected) SiteTheme.selection(g, y, v.height, width);
    g.setColor(0x00d5ae96);
    bold.draw(g, v.number, 8, y, Graphics.TOP | Graphics.LEFT);
    g.setColor(SiteTheme.SUBJECT);
    bold.draw(g, v.header, 8 + v.numberWidth + 6, y,
      Graphics.TOP | Graphics.LEFT);
    boolean hasThumb = thumbs && v.card.image != null;
    int textLeft = 8;
    int textTop = y + bold.getHeight() + 2;
    if (hasThumb) {
      paintThumb(g, v.card.image, 8, textTop);
      textLeft = 8 + THUMB + 6;
    }
    int next = textTop + RichText.draw(g, v.preview, textLeft, textTop, lineHeight);
    if (hasThumb && textTop + THUMB > next) next = textTop + THUMB;
    g.setColor(0x009a94a8);
    body.draw(g, v.meta, 8, next + 2, Graphics.TOP | Graphics.LEFT);
    SiteTheme.separator(g, y + v.height - 1, width);
  }
  /**
   * Audio (kind 1) always gets the note icon. Other kinds show the decoded image if there is one.
   * Otherwise video (kind 2) gets a play icon and anything else a "…" placeholder. Video always
   * gets a corner badge on top.
   */
  private void paintThumb(Graphics g, ImageMeta m, int x, int y) {
    Image image = thumbImage(m);
    g.setColor(SiteTheme.THUMB);
    g.fillRect(x, y, THUMB, THUMB);
    if (m != null && m.kind == 1) {
      audioIcon(g, x, y);
    } else if (image != null) {
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    } else if (m != null && m.kind == 2) {
      playIcon(g, x, y);
    } else {
      g.setColor(0x009a94a8);
      body.draw(g, "…", x + THUMB / 2, y + THUMB / 2,
        Graphics.HCENTER | Graphics.BASELINE);
    }
    if (m != null && m.kind == 2) videoBadge(g, x, y);
  }

  private void audioIcon(Graphics g, int x, int y) {
    int cx = x + THUMB / 2, cy = y + THUMB / 2;
    g.setColor(0x00d5ae96);
    g.fillArc(cx - 10, cy + 3, 14, 9, 0, 360);
    g.fillRect(cx + 1, cy - 17, 3, 22);
    g.fillRect(cx + 1, cy - 17, 10, 3);
  }

  private void videoBadge(Graphics g, int x, int y) {
    g.setColor(0x00000000);
    g.fillRect(x + 2, y + THUMB - 17, 18, 15);
    g.setColor(0x00ffffff);
    g.fillTriangle(x + 7, y + THUMB - 14, x + 7, y + THUMB - 5, x + 15, y + THUMB - 10);
  }

  private void playIcon(Graphics g, int x, int y) {
    int cx = x + THUMB / 2, cy = y + THUMB / 2;
    g.setColor(0x00ffffff);
    g.fillTriangle(cx - 7, cy - 10, cx - 7, cy + 10, cx + 10, cy);
  }

  /**
   * The started flag keeps one loader thread per canvas; it is cleared when the thread exits or
   * stopLoader runs.
   */
  private void startLoader() { if (!started && thumbs) { started = true; (new Thread(this)).start(); } }
  /**
   * Loader loop. Each pass takes up to MAX_IMAGES queued thumbnails, refilling the queue from
   * collect when empty, and loads them outside the lock. While thumbnails are off or another
   * screen is current, it exits on the third consecutive check, about 600 ms later.
   */
  public void run() {
    int idle = 0;
    while (true) {
      try {
        thumbs = app.settings().thumbsBoard;
        if (!thumbs || app.current() != this) {
          if (++idle > 2) { started = false; return; }
          sleep(300);
          continue;
        }
        idle = 0;
        Vector take = null;
        synchronized (this) {
          if (queue.size() == 0) collect();
          if (queue.size() > 0) {
            int n = queue.size();
            if (n > MAX_IMAGES) n = MAX_IMAGES;
            take = new Vector();
            for (int i = 0; i < n; i++) {
              take.addElement(queue.elementAt(0));
              queue.removeElementAt(0);
            }
          }
        }
        if (take == null) { sleep(250); continue; }
        loadThumbs(take);
      } catch (final Throwable e) {
        PhoneLog.note("thumb-fail", PhoneLog.describe(e));
        synchronized (this) { images.clear(); imageOrder.removeAllElements(); }
        sleep(500);
      }
    }
  }

  /**
   * Resolves a batch in stages, narrowing the set at each stage. Memory-cache hits are stored
   * directly, the rest are fetched in parallel from cache or origin, and anything still missing
   * goes to the proxy batch or single fetches. Every entry ends with done, except when the canvas
   * is left mid-fetch.
   */
  private void loadThumbs(Vector take) {
    int n = take.size();
    String[] keys = new String[n];
    String[] urls = new String[n];
    boolean[] need = new boolean[n];
    int needed = 0;
    for (int i = 0; i < n; i++) {
      ImageMeta m = (ImageMeta) take.elementAt(i);
      keys[i] = thumbKey(m);
      urls[i] = thumbUrl(m);
      Image hot = AttachmentCache.getMemoryImage(keys[i], urls[i]);
      if (hot != null) { storeImage(m.tim, hot); done(m.tim, true); continue; }
      need[i] = true;
      needed++;
    }
    if (needed > 0) {
      // missMap maps each compacted miss index back to its index in take.
      String[] missKeys = new String[needed];
      String[] missUrls = new String[needed];
      int[] missMap = new int[needed];
      int write = 0;
      for (int i = 0; i < n; i++) {
        if (!need[i]) continue;
        missKeys[write] = keys[i]; missUrls[write] = urls[i]; missMap[write] = i; write++;
      }
      byte[][] parallel = AttachmentCache.getBytesParallel(missKeys, missUrls, 4,
        new Stopper() { public boolean stopped() { return app.current() != CatalogCanvas.this; }});
      // If the screen changed during the fetch, the misses are released from asked without being
      // marked failed, so they can be queued again later.
      if (app.current() != this) {
        synchronized (this) {
          for (int i = 0; i < needed; i++) asked.remove(((ImageMeta) take.elementAt(missMap[i])).tim);
        }
        repaint(); return;
      }
      Vector missing = new Vector();
      int[] batchMap = new int[needed];
      int batchSize = 0;
      for (int i = 0; i < needed; i++) {
        int cardIndex = missMap[i];
        ImageMeta meta = (ImageMeta) take.elementAt(cardIndex);
        byte[] bytes = parallel[i];
        // Bytes found here are stored with fromNetwork false, so they are not written back to the
        // persistent cache.
        boolean fetched = bytes != null && bytes.length > 0;
        if (fetched) done(meta.tim, storeResolved(meta, bytes, false));
        else { batchMap[batchSize++] = cardIndex; missing.addElement(meta); }
      }
      // Missing or short batch entries fall back to a single fetch. A successful batch returns
      // early, skipping the per-image loop below.
      if (batchSize > 0 && app.proxy().thumbsPossible()) {
        try {
          byte[][] batch = app.proxy().thumbs(board.code, missing, 0);
          for (int i = 0; i < batchSize; i++) {
            ImageMeta meta = (ImageMeta) missing.elementAt(i);
            byte[] bytes = i < batch.length ? batch[i] : null;
            if (bytes == null || bytes.length == 0) bytes = fetchOne(meta);
            done(meta.tim, storeResolved(meta, bytes, true));
          }
          PhoneLog.note("thumb-batch", batchSize + " pics");
          repaint();
          return;
        } catch (final Throwable e) {
          if (e instanceof ProxyException)
            app.proxy().thumbsFailed((ProxyException) e);
          PhoneLog.note("thumb-batch-fail", PhoneLog.describe(e));
        }
      }
      for (int i = 0; i < batchSize; i++) {
        ImageMeta meta = (ImageMeta) missing.elementAt(i);
        done(meta.tim, storeResolved(meta, fetchOne(meta), true));
      }
    }
    repaint();
  }

  /**
   * Returns null on any failure, which storeResolved counts as a failed thumbnail.
   */
  private byte[] fetchOne(ImageMeta m) {
    try {
      String ext = thumbExt(m);
      return app.proxy().fetchImage(board.code, m.tim, ext, Protocol.IMG_LIST, Protocol.FMT_JPEG);
    } catch (Throwable e) {
      PhoneLog.note("thumb-single-fail", PhoneLog.describe(e));
      return null;
    }
  }

  /**
   * Decodes the bytes, places the image in the shared memory cache and the per-canvas LRU, and
   * queues network bytes for persistent storage. Returns true only if decoding succeeded. Cached
   * bytes that fail to decode are invalidated so they are not served again.
   */
  private boolean storeResolved(ImageMeta m, byte[] bytes, boolean fromNetwork) {
    if (bytes == null || bytes.length == 0) return false;
    try {
      String key = thumbKey(m);
      Image image = Image.createImage(bytes, 0, bytes.length);
      AttachmentCache.remember(key, image);
      storeImage(m.tim, image);
      if (fromNetwork) DeferredPut.put(key, thumbUrl(m), bytes);
      PhoneLog.note(fromNetwork ? "thumb" : "thumb-cache",
        m.tim + (fromNetwork ? " " + bytes.length + "b" : ""));
      return true;
    } catch (Throwable e) {
      PhoneLog.note("thumb-bad", PhoneLog.describe(e));
      if (!fromNetwork) AttachmentCache.invalidate(thumbKey(m));
      return false;
    }
  }

  /**
   * Releases tim from asked. Success clears any failure record; failure stamps the time used for
   * the retry delay.
   */
  private synchronized void done(String tim, boolean ok) {
    asked.remove(tim);
    if (ok) failed.remove(tim);
    else failed.put(tim, new Long(System.currentTimeMillis()));
  }
  private String thumbKey(ImageMeta m) {
    return AttachmentCache.key(board.code, m.tim, thumbExt(m), "t56");
  }

  private String thumbUrl(ImageMeta m) {
    return AttachmentCache.originUrl(board.code, m.tim, thumbExt(m));
  }

  /**
   * Video thumbnails use the ".jpg" extension; a null extension becomes an empty string.
   */
  private static String thumbExt(ImageMeta m) {
    return m.kind == 2 ? ".jpg" : m.ext == null ? "" : m.ext;
  }

  /**
   * Moves tim to the newest end, then evicts from the oldest end down to MAX_IMAGES. For example,
   * a 17th distinct image drops the first key in imageOrder.
   */
  private void storeImage(String tim, Image image) {
    synchronized (this) {
      images.remove(tim); imageOrder.removeElement(tim);
      images.put(tim, image); imageOrder.addElement(tim);
      while (imageOrder.size() > MAX_IMAGES) {
        String drop = (String) imageOrder.elementAt(0);
        imageOrder.removeElementAt(0); images.remove(drop);
      }
    }
  }

  /**
   * Checks the per-canvas map, then the shared ImageLru, and copies a shared hit into the local
   * map.
   */
  private Image thumbImage(ImageMeta m) {
    if (m == null || m.tim == null) return null;
    Image image = (Image) images.get(m.tim);
    if (image != null) { touchImage(m.tim); return image; }
    image = ImageLru.get(thumbKey(m));
    if (image != null) storeImage(m.tim, image);
    return image;
  }

  private void touchImage(String tim) {
    synchronized (this) {
      if (!images.containsKey(tim)) return;
      imageOrder.removeElement(tim); imageOrder.addElement(tim);
    }
  }

  private static void sleep(long millis) {
    try { Thread.sleep(millis); } catch (InterruptedException e) { }
  }

  /**
   * Queues thumbnails for cards overlapping a window half a screen above and below the view.
   * Example: scrollY 500, height 288 gives 356 to 932. Only kinds 0 and 2 are queued, and entries
   * already held, asked or failed within RETRY_MS are skipped. Nothing is queued while a stream is
   * running.
   */
  private synchronized void collect() {
    thumbs = app.settings().thumbsBoard;
    if (!thumbs || loading) return;
    int viewH = getViewHeight();
    int loadTop = scrollY - viewH / 2;
    int loadBottom = scrollY + viewH + viewH / 2;
    int beyond = 0;
    for (int i = 0; i < views.size(); i++) {
      CardView view = (CardView) views.elementAt(i);
      if (view.top + view.height < loadTop) continue;
      if (view.top > loadBottom && beyond++ >= PREFETCH) break;
      ImageMeta m = view.card.image;
      if (m == null || (m.kind != 0 && m.kind != 2)) continue;
      if (m.tim == null || images.containsKey(m.tim) || asked.containsKey(m.tim)) continue;
      Long previous = (Long) failed.get(m.tim);
      if (previous != null) {
        if (System.currentTimeMillis() - previous.longValue() < RETRY_MS) continue;
        failed.remove(m.tim);
      }
      asked.put(m.tim, Boolean.TRUE);
      queue.addElement(m);
    }
  }

  private synchronized void wake() { collect(); startLoader(); }
  /**
   * Queued thumbnails are released from asked, and clearing started lets a later startLoader
   * create a new thread.
   */
  private void stopLoader() {
    started = false;
    synchronized (this) {
      // Release thumbnails still waiting in the queue so they can be requested again.
      for (int i = 0; i < queue.size(); i++)
        asked.remove(((ImageMeta) queue.elementAt(i)).tim);
      queue.removeAllElements();
    }
  }
  /**
   * Only arrow keys auto-repeat.
   */
  protected void keyRepeated(int keyCode) { if (Keys.isArrow(this, keyCode)) keyPressed(keyCode); }
  /**
   * Digits 2, 8, 4 and 6 mirror the arrows, and 1 and 3 jump to the first and last card. An
   * invalid key code makes getGameAction throw, and it is treated as no action. Every key ends
   * with wake, so thumbnails for the new scroll position are queued.
   */
  protected void keyPressed(int keyCode) {
    NetWarmer.touch();
    int action;
    try { action = getGameAction(keyCode); } catch (IllegalArgumentException ignored) { action = 0; }
    int step = getViewHeight();
    if (action == UP || keyCode == '2') { moveCursor(-1); repaint(); }
    else if (action == DOWN || keyCode == '8') { moveCursor(1); repaint(); }
    else if (action == LEFT || keyCode == '4') { page(-1, step); repaint(); }
    else if (action == RIGHT || keyCode == '6') { page(1, step); repaint(); }
    else if (action == FIRE) openSelected();
    else if (keyCode == '1') { cursor = 0; ensureCursorVisible(); repaint(); }
    else if (keyCode == '3') { cursor = views.size() > 0 ? views.size() - 1 : 0; ensureCursorVisible(); repaint(); }
    wake();
  }
  /**
   * Forward selects the first card starting at or below the bottom edge, or the last card if none
   * does. Backward selects the card before the first one starting at or below scrollY. Example:
   * scrollY 300, tops 4, 98, 192, 286, 380 gives the card at 286.
   */
  private void page(int dir, int height) {
    if (views.size() == 0) return;
    int top = scrollY + (dir > 0 ? height - 4 : 0);
    int target = dir > 0 ? views.size() - 1 : 0;
    for (int i = 0; i < views.size(); i++) {
      CardView view = (CardView) views.elementAt(i);
      if (dir > 0) {
        // Forward: the first card starting at or below the bottom edge.
        if (view.top >= top) { target = i; break; }
      } else if (view.top >= top) {
        target = i > 0 ? i - 1 : 0;
        break;
      }
    }
    cursor = target; ensureCursorVisible();
  }

  /**
   * Relies on cards and views sharing indexes, so the cursor picks the card directly.
   */
  private void openSelected() {
    if (cursor < 0 || cursor >= views.size()) return;
    ThreadCard c = (ThreadCard) cards.elementAt(cursor);
    app.openThread(board, c.no, this);
  }
  public void commandAction(Command command, Displayable d) {
    if (command == settingsCommand) app.openSettings(this);
    else if (command == backCommand) { if (back != null) app.show(back); else app.openBoards(); stopLoader(); }
    else if (command == refresh) load();
    else if (command == more) {
      // When nothing is left, this reports it instead of starting an empty stream.
      if (!hasMore()) { app.showError("Каталог", "Больше тредов нет.", this); return; }
      loadChunk(false);
    }
    else if (command == boardsCommand) app.openBoards();
    else if (command == newThread) app.openPostForm(board, 0, this);
    else if (command == open) openSelected();
  }
  /**
   * Precomputed layout of one card. top is in content coordinates, and preview holds at most three
   * of the laid-out lines.
   */
  static final class CardView {
    ThreadCard card; int top; int height; int textTop; String header;
    String meta; String number; int numberWidth; Vector lines; Vector preview;
  }
}
