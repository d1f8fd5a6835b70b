package ej.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ej.Emu;
import ej.ui.BoardCanvas;

/** Background networking: proxy 1 is down so proxy 2 takes over, and NetWarmer pings. */
@TestMethodOrder(OrderAnnotation.class)
class BackgroundTest {
    static ejproxy.ProxyServer server;

    @BeforeAll
    static void boot() throws Exception {
        int dead;
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        server = ej.Emu.startProxy();
        Map<String, String> live = server.jadValues();
        Map<String, String> jad = new LinkedHashMap<>();
        jad.put("EJ-Proxy-1", "http://127.0.0.1:" + dead);
        jad.put("EJ-Key-1", live.get("EJ-Key-1"));
        jad.put("EJ-Proxy-2", live.get("EJ-Proxy-2"));
        jad.put("EJ-Key-2", live.get("EJ-Key-2"));
        Emu.boot(jad);
    }

    @Test @Order(1)
    void secondProxyTakesOverWhenTheFirstIsDown() throws Exception {
        BoardCanvas boards = Emu.waitFor(BoardCanvas.class);
        Vector<?> list = (Vector<?>) Emu.get(boards, "boards");
        Emu.until("boards through proxy 2", () -> list.size() > 0, 30000);
        assertEquals(1, Emu.app().settings().lastGood);
    }

    @Test @Order(2)
    void warmerPingsOnlyWhileTheSettingIsOn() throws Exception {
        ProxyClient client = Emu.app().proxy();
        Collection<?> seen = (Collection<?>) Emu.get(server, "seen");
        Emu.until("network quiet", () -> client.quietMs() > 500, 20000);
        client.settings().warmNetwork = false;
        int before = seen.size();
        Emu.key(-2); // the user is active
        Thread.sleep(9000); // past the 6 s quiet time and a 2 s tick
        assertEquals(before, seen.size(), "no request while off");
        client.settings().warmNetwork = true;
        Emu.key(-2);
        Emu.until("a warm ping", () -> seen.size() > before, 15000);
    }
}
