/*
 * Shows the board list on a canvas with a cursor and a pixel scroll offset, and opens the selected
 * board's catalog. load picks the first available source: boards preloaded by App, then the stored
 * cache, then a proxy fetch through app.runTask. The first two sources also start a background
 * thread that fetches again and, if the list differs, saves it and passes it to App.boardsUpdated.
 * applyBoards resets scroll and cursor and shows the screen, while applyRefreshed keeps the scroll
 * and only clamps the cursor. layout derives row and content heights, which clampScroll and
 * ensureCursorVisible depend on; paint reruns layout when the width has changed.
 */
package ej.ui;

import ej.App;
import ej.model.Board;
import ej.net.ProxyException;
import ej.util.TaskBody;
import ej.util.TaskDone;
import ej.util.TaskFail;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Экран досок: список в стиле сайта на его фоне, с курсором и прокруткой
 * стрелками и цифровыми клавишами.
 */
public final class BoardCanvas extends Canvas implements CommandListener {
    private final App app;
    /**
     * The displayed list, refilled in place by applyBoards and applyRefreshed and read by paint
     * and the key handlers.
     */
    private final Vector boards = new Vector();

    private final Command open = new Command("Открыть", Command.OK, 1);
    private final Command refresh = new Command("Обновить", Command.SCREEN, 2);
    private final Command settings = new Command("Настройки", Command.SCREEN, 3);
    private final Command exitCommand = new Command("Выход", Command.EXIT, 4);

    /**
     * Pixel offset of the content top; clampScroll keeps it between 0 and contentHeight minus the
     * view height.
     */
    private int scrollY;
    private int contentHeight;
    /**
     * Index into boards; it stays 0 while the list is empty.
     */
    private int cursor;
    /**
     * Set only while the foreground proxy fetch runs, so a second Refresh during it is ignored.
     */
    private boolean loading;
    /** Фоновая сверка кэша досок уже идёт (не плодим потоки). */
    private boolean refreshing;
    private int rowHeight;
    private int layoutWidth;

    public BoardCanvas(App app) {
        this.app = app;
        // Set here as well as in layout because keyPressed divides the view height by rowHeight,
        // which must not be 0 before the first layout.
        rowHeight = SiteTheme.body().getHeight() * 2 + 16;
        addCommand(open);
        addCommand(refresh);
        addCommand(settings);
        addCommand(exitCommand);
        setCommandListener(this);
        setTitle("EJ2ME — доски");
    }

    public void load() {
        if (loading) {
            return;
        }
        // With no proxy configured, the settings screen opens and nothing is loaded.
        if (!app.proxy().hasAnyProxy()) {
            app.openSettings(this);
            return;
        }

        // Сначала заранее подготовленные доски: показать сразу, без сети.
        java.util.Vector preloaded = app.takePreloadedBoards();
        // A null or empty preloaded vector falls through to the cache.
        if (preloaded != null && preloaded.size() > 0) {
            applyBoards(preloaded);
            // Сверить со списком прокси в фоне.
            startRefresh(preloaded);
            return;
        }

        // Иначе — из кэша, тоже без ожидания сети.
        java.util.Vector cached = ej.store.BoardsCache.load();
        // No null check here, so BoardsCache.load must return a vector, possibly an empty one.
        if (cached.size() > 0) {
            applyBoards(cached);
            // Список уже на экране, но сверить его с прокси всё равно надо — в фоне.
            startRefresh(cached);
            return;
        }

        // Both the done and the failed callbacks clear this flag, so a later load can run again.
        loading = true;
        app.runTask("Загрузка досок", new TaskBody() {
            public Object run() throws ProxyException {
                return app.proxy().boards();
            }
        }, new TaskDone() {
            public void done(Object result) {
                loading = false;
                Vector v = (Vector) result;
                // The fetched list is stored before it is shown, so the next load takes the cache
                // path without waiting for the network.
                ej.store.BoardsCache.save(v);
                applyBoards(v);
            }
        }, new TaskFail() {
            public void failed(Exception e) {
                loading = false;
                app.showError("Доски", app.friendly(e), BoardCanvas.this);
            }
        });
    }

    /**
     * Фоновая сверка показанного списка досок со свежим списком от прокси
     * отдельным потоком. Если список изменился — сохраняется в кэш и
     * передаётся в App.boardsUpdated. Ошибки только записываются в лог.
     */
    private void startRefresh(final java.util.Vector cached) {
        // This flag allows at most one refresh thread per canvas, and the finally block clears it
        // even when the fetch throws.
        if (refreshing) {
            return;
        }
        refreshing = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    java.util.Vector fresh = app.proxy().boards();
                    // The comparison is against the list that was shown; if it is the same,
                    // nothing is saved or passed on.
                    if (!ej.store.BoardsCache.same(cached, fresh)) {
                        ej.store.BoardsCache.save(fresh);
                        app.boardsUpdated(fresh);
                    }
                } catch (Throwable t) {
                    // сверка не удалась — только пишем в лог
                    ej.diag.PhoneLog.note("boards-refresh-fail",
                            ej.diag.PhoneLog.describe(t));
                } finally {
                    refreshing = false;
                }
            }
        }).start();
    }

    /**
     * Свежий список прилетел: подменить доски, поджать курсор в границы и
     * перерисовать, не сбрасывая скролл.
     */
    public void applyRefreshed(java.util.Vector v) {
        // Copies the elements, so boards never becomes the same object as v.
        boards.removeAllElements();
        for (int i = 0; i < v.size(); i++) {
            boards.addElement(v.elementAt(i));
        }
        // If the new list is shorter, the cursor moves to its last row; an empty list gives -1,
        // which the next check turns into 0.
        if (cursor >= boards.size()) {
            cursor = boards.size() - 1;
        }
        if (cursor < 0) {
            cursor = 0;
        }
        layout();
        repaint();
    }

    private void applyBoards(java.util.Vector v) {
        boards.removeAllElements();
        for (int i = 0; i < v.size(); i++) {
            boards.addElement(v.elementAt(i));
        }
        // Заново с чистого листа: скролл и курсор в начало.
        scrollY = 0;
        cursor = 0;
        layout();
        app.show(this);
    }

    private void layout() {
        // Stored so that paint can tell the width has changed since the last layout.
        layoutWidth = SiteTheme.layoutWidth(getWidth());
        // Высота записи = название + пояснение + отступы.
        rowHeight = SiteTheme.body().getHeight() * 2 + 16;
        // The extra 4 px are the 2 px top offset used by paint plus 2 px at the bottom; for
        // example, 10 boards at 44 px give 444.
        contentHeight = boards.size() * rowHeight + 4;
        clampScroll();
        ensureCursorVisible();
    }

    private int getViewHeight() {
        // Falls back to 288 while getHeight still reports 0.
        return getHeight() > 0 ? getHeight() : 288;
    }

    private void clampScroll() {
        int view = getViewHeight();
        // For example, 444 px of content in a 288 px view gives a maximum scroll of 156; content
        // shorter than the view gives 0.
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

    private void ensureCursorVisible() {
        int view = getViewHeight();
        // For example, with cursor 7 and 44 px rows, top is 310 and the bottom is 354, which is
        // past 0 + 288, so scrollY becomes 66.
        int top = 2 + cursor * rowHeight;
        if (top < scrollY) {
            scrollY = top;
        }
        if (top + rowHeight > scrollY + view) {
            scrollY = top + rowHeight - view;
        }
        clampScroll();
    }

    private void moveCursor(int delta) {
        if (boards.size() == 0) {
            return;
        }
        // Page jumps of several rows stop at the first or last board instead of wrapping around.
        cursor += delta;
        if (cursor < 0) {
            cursor = 0;
        }
        if (cursor >= boards.size()) {
            cursor = boards.size() - 1;
        }
        ensureCursorVisible();
    }

    protected void sizeChanged(int w, int h) {
        // Only repaints; paint itself redoes the layout if the width changed.
        repaint();
    }

    protected void paint(Graphics g) {
        // Ширина изменилась с прошлой раскладки — переложить.
        if (getWidth() > 0 && getWidth() != layoutWidth) {
            layout();
        }
        int w = getWidth();
        int h = getHeight();
        SiteTheme.noteScreen(w);
        SiteTheme.background(g, w, h);

        BitmapFont body = SiteTheme.body();
        SiteTheme.bold();

        // An empty list, including an empty fetch result, shows the loading placeholder.
        if (boards.size() == 0) {
            g.setColor(SiteTheme.TEXT);
            body.draw(g, "Загрузка...", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        int y = 2 - scrollY;
        for (int i = 0; i < boards.size(); i++) {
            Board b = (Board) boards.elementAt(i);
            // Rows fully above the view are skipped, but y still advances so the rows below land
            // in the right place.
            if (y + rowHeight < 0) {
                y += rowHeight;
                continue;
            }
            // Stops once a row's top is below the screen.
            if (y > h) {
                break;
            }

            if (i == cursor) {
                SiteTheme.selection(g, y, rowHeight, w);
            }

            // Код доски акцентным цветом.
            g.setColor(0xD5AE96);
            String code = "/" + b.code + "/";
            body.draw(g, code, 8, y + 4, Graphics.LEFT | Graphics.TOP);
            int codeWidth = body.stringWidth(code);

            g.setColor(0xFFFFFF);
            // The budget of w - codeWidth - 18 covers the 8 px left margin, the 6 px gap after the
            // code and 4 px on the right.
            String title = SiteTheme.ellipsize(body, b.title, w - codeWidth - 18);
            body.draw(g, title, 8 + codeWidth + 6, y + 4, Graphics.LEFT | Graphics.TOP);

            // Вторая строка: режим/постинг — вторичным цветом.
            g.setColor(0x9A94A8);
            String meta = modeLabel(b);
            meta = SiteTheme.ellipsize(body, meta, w - 16);
            body.draw(g, meta, 8, y + 6 + body.getHeight(), Graphics.LEFT | Graphics.TOP);

            // Линия отделяет записи.
            SiteTheme.separator(g, y + rowHeight - 1, w);

            y += rowHeight;
        }

        SiteTheme.batteryCorner(g, w, 0);
    }

    private static String modeLabel(Board b) {
        // For example, a board that allows posting and has captcha shows its mode followed by " ·
        // постинг · капча".
        String label = b.modeLabel();
        if (b.canPost()) {
            label = label + " · постинг";
        }
        if (b.captchaEnabled()) {
            label = label + " · капча";
        }
        return label;
    }

    protected void keyRepeated(int keyCode) {
        // Автоповтор только для стрелок.
        if (Keys.isArrow(this, keyCode)) {
            keyPressed(keyCode);
        }
    }

    protected void keyPressed(int keyCode) {
        // Любое нажатие отмечается как активность пользователя.
        ej.net.NetWarmer.touch();
        int action;
        try {
            // getGameAction throws IllegalArgumentException for an invalid key code; that case is
            // treated as no game action.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            action = 0;
        }
        // Rows per page for the left/right and 4/6 jumps; for example, 288 / 44 gives 6.
        int pageRows = getViewHeight() / rowHeight;
        if (pageRows < 1) {
            pageRows = 1;
        }

        if (action == UP || keyCode == KEY_NUM2) {
            moveCursor(-1);
            repaint();
        } else if (action == DOWN || keyCode == KEY_NUM8) {
            moveCursor(1);
            repaint();
        } else if (action == LEFT || keyCode == KEY_NUM4) {
            moveCursor(-pageRows);
            repaint();
        } else if (action == RIGHT || keyCode == KEY_NUM6) {
            moveCursor(pageRows);
            repaint();
        } else if (action == FIRE) {
            openSelected();
        } else if (keyCode == KEY_NUM1) {
            // Key 1 jumps to the first board, and key 3 jumps to the last.
            cursor = 0;
            ensureCursorVisible();
            repaint();
        } else if (keyCode == KEY_NUM3) {
            cursor = boards.size() > 0 ? boards.size() - 1 : 0;
            ensureCursorVisible();
            repaint();
        }
    }

    private void openSelected() {
        // Also returns when the list is empty.
        if (cursor < 0 || cursor >= boards.size()) {
            return;
        }
        Board board = (Board) boards.elementAt(cursor);
        // The board code is stored and the settings are saved before the catalog opens.
        app.settings().lastBoard = board.code;
        app.saveSettings();
        app.openCatalog(board, 0, this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == open) {
            openSelected();
        } else if (c == refresh) {
            // With boards in the cache, this redraws them with the cursor reset and checks the
            // proxy in the background, rather than waiting for the network.
            load();
        } else if (c == settings) {
            app.openSettings(this);
        } else if (c == exitCommand) {
            app.exit();
        }
    }
}
