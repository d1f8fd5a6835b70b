package ej;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import ej.model.Board;
import ej.ui.BoardCanvas;

/** The start: splash, device-key enrolment, then the board list; or the settings form with no proxy. */
class StartTest {
    @Test
    void enrolsAndShowsTheProxysBoards() throws Exception {
        Emu.bootWithProxy();
        BoardCanvas boards = Emu.waitFor(BoardCanvas.class);
        Vector<?> list = (Vector<?>) Emu.get(boards, "boards");
        Emu.until("boards", () -> list.size() > 0, 20000);
        assertEquals("b", ((Board) list.elementAt(0)).code);
        assertNotNull(Emu.app().proxy().keys().current(), "device key enrolled at start");
    }
}
