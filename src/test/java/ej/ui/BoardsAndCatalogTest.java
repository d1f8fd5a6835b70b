package ej.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ej.App;
import ej.Emu;
import ej.model.Board;
import ej.model.ThreadCard;
import ej.store.BoardsCache;

/** Boards and catalog screens against the proxy stand-in. */
@TestMethodOrder(OrderAnnotation.class)
class BoardsAndCatalogTest {
    static App app;

    @BeforeAll
    static void boot() throws Exception {
        Emu.bootWithProxy();
        app = Emu.app();
        Emu.until("boards from the proxy", () -> boardsOf(Emu.current()).size() == 5, 20000);
    }

    static Vector<?> boardsOf(Object screen) {
        try {
            return screen instanceof BoardCanvas ? (Vector<?>) Emu.get(screen, "boards") : new Vector<Object>();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static CatalogCanvas catalog(String title) throws Exception {
        return Emu.waitFor(CatalogCanvas.class, c -> title.equals(c.getTitle()), 20000);
    }

    @Test @Order(1)
    void boardListFromTheProxyThenFromTheCacheRefreshedInTheBackground() throws Exception {
        assertEquals(5, BoardsCache.load().size(), "the proxy's list was cached");
        Vector<Board> stale = new Vector<>();
        stale.addElement((Board) BoardsCache.load().elementAt(1));
        BoardsCache.save(stale);
        int[] shown = new int[1];
        Emu.onUi(() -> { app.openBoards(); shown[0] = boardsOf(app.current()).size(); });
        assertEquals(1, shown[0], "the cached list shows at once");
        Emu.until("refreshed from the proxy", () -> boardsOf(app.current()).size() == 5, 20000);
        assertEquals(5, BoardsCache.load().size());
    }

    @Test @Order(2)
    void catalogByPageMoreThreadsAndThumbnails() throws Exception {
        for (int i = 1; i <= 8; i++) app.proxy().post("b", 0, "", "", "Новый тред " + i, "", "", "", "", "", "");
        app.settings().catalogLimit = 10;
        boolean[] noStream = (boolean[]) Emu.get(app.proxy(), "noStream");
        noStream[0] = true; // as after the proxy answered the stream op with 6
        try {
            Emu.onUi(() -> app.openBoards());
            Emu.waitFor(BoardCanvas.class);
            Emu.key(-5);
            CatalogCanvas c = catalog("/b/ — 10 тредов (+ ещё)");
            ThreadCard sticky = (ThreadCard) ((Vector<?>) Emu.get(c, "cards")).elementAt(0);
            assertEquals(1, sticky.no);
            Hashtable<?, ?> thumbs = (Hashtable<?, ?>) Emu.get(c, "images");
            Emu.until("the sticky card's thumbnail", () -> thumbs.containsKey(sticky.image.tim), 20000);
            Emu.command("Ещё треды");
            catalog("/b/ — 11 тредов");
            Emu.command("Ещё треды");
            Emu.waitFor(javax.microedition.lcdui.Alert.class, a -> "Больше тредов нет.".equals(a.getString()), 5000);
        } finally {
            noStream[0] = false;
        }
    }

    @Test @Order(3)
    void moveThroughBoardsAndOpenOneStreamed() throws Exception {
        Emu.onUi(() -> app.openBoards());
        BoardCanvas b = Emu.waitFor(BoardCanvas.class, x -> boardsOf(x).size() == 5, 20000);
        Emu.key(-2);
        assertEquals(1, (int) Emu.get(b, "cursor"));
        Emu.key('3');
        assertEquals(4, (int) Emu.get(b, "cursor"));
        Emu.key('1');
        Emu.key(-2);
        Emu.key(-1);
        assertEquals(0, (int) Emu.get(b, "cursor"));
        Emu.key(-5);
        catalog("/b/ — 10 тредов (+ ещё)");
        assertEquals("b", app.settings().lastBoard);
    }

    @Test @Order(4)
    void catalogMovesAndLeaves() throws Exception {
        Emu.onUi(() -> app.openBoards());
        BoardCanvas b = Emu.waitFor(BoardCanvas.class, x -> boardsOf(x).size() == 5, 20000);
        Emu.key(-5);
        CatalogCanvas c = catalog("/b/ — 10 тредов (+ ещё)");
        Emu.key(-2);
        assertEquals(1, (int) Emu.get(c, "cursor"));
        Emu.key('3');
        assertEquals(9, (int) Emu.get(c, "cursor"));
        Emu.command("Назад");
        Emu.waitFor(BoardCanvas.class, x -> x == b, 5000);
        Emu.key(-5);
        catalog("/b/ — 10 тредов (+ ещё)");
        Emu.command("Каталог досок");
        assertNotSame(b, Emu.waitFor(BoardCanvas.class));
    }
}
