/*
 * Shows the boards as a scrollable list with two lines per row and opens the one the user picks.
 * reload takes items handed over by the app, or else the board cache. When it has some, it shows
 * them at once and starts a BoardsRefreshTask thread to fetch them again. With nothing known, it
 * runs a waiting task with BoardsLoader, and its success or failure callback clears the loading
 * flag. The loading and refreshing flags stop a second load or refresh from starting while one
 * runs. The static accessors at the end give those helper classes the app, both flags and
 * showBoards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class BoardListCanvas extends Canvas implements CommandListener {
    private final MainApp app;
    /**
     * Holds AccessState entries, as paint and openSelected cast them; showBoards and setBoards
     * replace the whole contents rather than editing entries.
     */
    private final Vector boards = new Vector();
    private final Command openCommand = new Command("Открыть", Command.ITEM, 1);
    private final Command refreshCommand = new Command("Обновить", Command.SCREEN, 2);
    private final Command settingsCommand = new Command("Настройки", Command.SCREEN, 3);
    private final Command exitCommand = new Command("Выход", Command.EXIT, 4);

    /**
     * Pixel offset of the content's top inside the view, kept between 0 and contentHeight minus
     * the viewport height by clampScroll.
     */
    private int scrollY;
    /**
     * Total list height: the rows plus a 2 px margin above and below.
     */
    private int contentHeight;
    private int selected;
    /**
     * loading guards the foreground load and refreshing guards the background one; the callbacks
     * and the refresh task's finally block clear them.
     */
    private boolean loading;
    private boolean refreshing;
    /**
     * Two lines of the normal font plus 16 px of padding; with a 14 px font each row is 44 px.
     */
    private int rowHeight;
    /**
     * Width used by the last relayout; paint compares the current width against it.
     */
    private int layoutWidth;

    public BoardListCanvas(MainApp app) {
        this.app = app;
        // Set here as well as in relayout so that keyPressed has a nonzero row height to divide by
        // before the first layout.
        this.rowHeight = UiUtils.getNormalFont().getHeight() * 2 + 16;

        addCommand(this.openCommand);
        addCommand(this.refreshCommand);
        addCommand(this.settingsCommand);
        addCommand(this.exitCommand);
        setCommandListener(this);
        setTitle("EJ2ME — доски");
    }

    public void reload() {
        if (this.loading) { return; }
        if (!this.app.getRequestQueue().isLoggedIn()) {
            this.app.openMainMenu(this);
            return;
        }
        // Items handed over by the app come first; a null or empty vector falls through to the
        // board cache.
        Vector pending = this.app.takePendingItems();
        if (pending == null || pending.size() == 0) {
            pending = BoardCache.loadBoards();
        }
        // show what is known at once and refresh it in the background
        if (pending.size() > 0) {
            showBoards(pending);
            startRefresh(pending);
            return;
        }
        // Nothing is known yet, so this waits on the network; BoardsLoadedCallback or
        // BoardsLoadFailedCallback sets loading back to false.
        this.loading = true;
        this.app.runWaitingTaskCallback("Загрузка досок", new BoardsLoader(this), new BoardsLoadedCallback(this), new BoardsLoadFailedCallback(this));
    }

    /**
     * At most one refresh thread runs at a time; the task clears refreshing in its finally block,
     * even when the fetch throws.
     */
    private void startRefresh(Vector current) {
        if (this.refreshing) { return; }
        this.refreshing = true;
        new Thread(new BoardsRefreshTask(this, current)).start();
    }

    /**
     * Keeps the current selection, clamped to the new size: selection 7 with 5 boards becomes 4,
     * and with 0 boards it becomes 0 through the second check. Unlike showBoards, it neither
     * resets the scroll nor switches the screen.
     */
    public void setBoards(Vector result) {
        this.boards.removeAllElements();
        for (int index = 0; index < result.size(); index++) {
            this.boards.addElement(result.elementAt(index));
        }
        if (this.selected >= this.boards.size()) { this.selected = this.boards.size() - 1; }
        if (this.selected < 0) { this.selected = 0; }
        relayout();
        repaint();
    }

    /**
     * Copies the result, moves scroll and selection back to the top, lays out, then makes this
     * canvas the current screen.
     */
    private void showBoards(Vector result) {
        this.boards.removeAllElements();
        for (int index = 0; index < result.size(); index++) {
            this.boards.addElement(result.elementAt(index));
        }
        this.scrollY = 0;
        this.selected = 0;
        relayout();
        this.app.setScreen(this);
    }

    /**
     * Must run after the boards or the width change, because contentHeight depends on the row
     * count and the font height; the scroll offset is then clamped and moved so the selection
     * stays visible.
     */
    private void relayout() {
        this.layoutWidth = UiUtils.screenWidthOr(getWidth());
        this.rowHeight = UiUtils.getNormalFont().getHeight() * 2 + 16;
        this.contentHeight = this.boards.size() * this.rowHeight + 4;
        clampScroll();
        scrollToSelection();
    }

    /**
     * getHeight can report 0 before the canvas is shown, so 288 px is used then.
     */
    private int viewportHeight() {
        return (getHeight() > 0) ? getHeight() : 288;
    }

    /**
     * With 10 rows of 44 px, contentHeight is 444, and in a 288 px view the largest offset is 156.
     * A list shorter than the view gives a maximum of 0 and stays pinned to the top.
     */
    private void clampScroll() {
        int view = viewportHeight();
        int max = this.contentHeight - view;
        if (max < 0) { max = 0; }
        if (this.scrollY > max) { this.scrollY = max; }
        if (this.scrollY < 0) { this.scrollY = 0; }
    }

    /**
     * Scrolls only as far as needed: a row above the view is aligned to the view top, and a row
     * below it to the view bottom. With rowHeight 44, a 288 px view and selection 7, rowTop is
     * 310; 354 exceeds 288, so scrollY becomes 66.
     */
    private void scrollToSelection() {
        int view = viewportHeight();
        int rowTop = 2 + this.selected * this.rowHeight;
        if (rowTop < this.scrollY) { this.scrollY = rowTop; }
        if (rowTop + this.rowHeight > this.scrollY + view) {
            this.scrollY = rowTop + this.rowHeight - view;
        }
        clampScroll();
    }

    /**
     * Does nothing on an empty list; paging past either end stops on the first or last row.
     */
    private void moveSelection(int delta) {
        if (this.boards.size() == 0) { return; }
        this.selected += delta;
        if (this.selected < 0) { this.selected = 0; }
        if (this.selected >= this.boards.size()) { this.selected = this.boards.size() - 1; }
        scrollToSelection();
    }

    /**
     * Only repaints; paint calls relayout itself when the width differs from layoutWidth.
     */
    protected void sizeChanged(int w, int h) {
        repaint();
    }

    protected void paint(Graphics graphics) {
        // A width of 0 is ignored, so layout never runs against a canvas with no size yet.
        if (getWidth() > 0 && getWidth() != this.layoutWidth) {
            relayout();
        }

        int screenWidth = getWidth();
        int screenHeight = getHeight();
        UiUtils.setScreenWidth(screenWidth);
        UiUtils.fillBackground(graphics, screenWidth, screenHeight);

        TextFont normalFont = UiUtils.getNormalFont();
        UiUtils.getBoldFont();

        // An empty list draws only the centred loading text and returns before the footer.
        if (this.boards.size() == 0) {
            graphics.setColor(0xE8E1E1);
            normalFont.drawText(graphics, "Загрузка...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // The 2 px start matches the top margin that scrollToSelection uses for row positions.
        int cursorY = 2 - this.scrollY;
        for (int index = 0; index < this.boards.size(); index++) {
            AccessState board = (AccessState) this.boards.elementAt(index);
            // Rows wholly above the view are skipped but still advance cursorY, so later rows land
            // in place; the first row that starts below the bottom ends the loop.
            if (cursorY + this.rowHeight < 0) {
                cursorY += this.rowHeight;
                continue;
            }
            if (cursorY > screenHeight) {
                break;
            }

            if (index == this.selected) {
                UiUtils.drawPanel(graphics, cursorY, this.rowHeight, screenWidth);
            }

            // The first line is the label between slashes, then the description ellipsized to the
            // room on its right: 8 px left margin, the tag, a 6 px gap and 4 px on the right, 18
            // px in all.
            String tag = "/" + board.label + "/";
            graphics.setColor(0xD5AE96);
            normalFont.drawText(graphics, tag, 8, cursorY + 4, Graphics.LEFT | Graphics.TOP);
            int tagWidth = normalFont.stringWidth(tag);

            graphics.setColor(0xFFFFFF);
            normalFont.drawText(graphics, UiUtils.ellipsize(normalFont, board.description, screenWidth - tagWidth - 18), 8 + tagWidth + 6, cursorY + 4, Graphics.LEFT | Graphics.TOP);

            graphics.setColor(0x9A94A8);
            // The second line starts 6 px below the font height and may use the full width minus 8
            // px on each side.
            normalFont.drawText(graphics, UiUtils.ellipsize(normalFont, describeBoard(board), screenWidth - 16), 8, cursorY + 6 + normalFont.getHeight(), Graphics.LEFT | Graphics.TOP);

            UiUtils.drawSeparator(graphics, cursorY + this.rowHeight - 1, screenWidth);
            cursorY += this.rowHeight;
        }

        UiUtils.drawEmptyFooter(graphics, screenWidth, 0);
    }

    /**
     * Adds a marker for each flag, hidden first and then secured, to describeState's text, joined
     * with " · ".
     */
    private static String describeBoard(AccessState board) {
        String out = board.describeState();
        if (board.isHidden()) { out = out + " · постинг"; }
        if (board.isSecured()) { out = out + " · капча"; }
        return out;
    }

    /**
     * A held key repeats its action only when KeyRepeatPolicy allows it for this key.
     */
    protected void keyRepeated(int keyCode) {
        if (KeyRepeatPolicy.shouldRepeat(this, keyCode)) { keyPressed(keyCode); }
    }

    protected void keyPressed(int keyCode) {
        IdleWatchdog.touch();
        int action;
        // getGameAction throws IllegalArgumentException for an invalid key code; action 0 then
        // matches no game action, so only the digit checks apply.
        try { action = getGameAction(keyCode); } catch (IllegalArgumentException e) { action = 0; }

        // A page is the number of whole rows in the view, at least 1: 288 / 44 gives 6, so left
        // and right (or 4 and 6) move six rows.
        int page = viewportHeight() / this.rowHeight;
        if (page < 1) { page = 1; }

        if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            moveSelection(-1); repaint();
        } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            moveSelection(1); repaint();
        } else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            moveSelection(-page); repaint();
        } else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            moveSelection(page); repaint();
        } else if (action == Canvas.FIRE) {
            openSelected();
        } else if (keyCode == Canvas.KEY_NUM1) {
            this.selected = 0;
            scrollToSelection();
            repaint();
        } else if (keyCode == Canvas.KEY_NUM3) {
            this.selected = (this.boards.size() > 0) ? this.boards.size() - 1 : 0;
            scrollToSelection();
            repaint();
        }
    }

    /**
     * Ignores an out-of-range selection, such as on an empty list. It stores and saves the board
     * label as lastBoard before opening the board at 0, with this canvas as the screen to return
     * to.
     */
    private void openSelected() {
        if (this.selected < 0 || this.selected >= this.boards.size()) { return; }
        AccessState board = (AccessState) this.boards.elementAt(this.selected);
        this.app.getSettings().lastBoard = board.label;
        this.app.persistSettings();
        this.app.openEntry(board, 0, this);
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd == this.openCommand) { openSelected(); return; }
        // Refresh goes through reload, so cached or handed-over boards are shown again from the
        // top while the list is fetched in the background.
        if (cmd == this.refreshCommand) { reload(); return; }
        if (cmd == this.settingsCommand) { this.app.openMainMenu(this); return; }
        if (cmd == this.exitCommand) { this.app.exit(); }
    }

    /**
     * Package-level accessors for the helper classes; setLoading and setFetching return the value
     * they store.
     */
    static MainApp getApp(BoardListCanvas canvas) { return canvas.app; }
    static boolean setLoading(BoardListCanvas canvas, boolean value) { return canvas.loading = value; }
    static void applyBoards(BoardListCanvas canvas, Vector boards) { canvas.showBoards(boards); }
    static boolean setFetching(BoardListCanvas canvas, boolean value) { return canvas.refreshing = value; }
}
