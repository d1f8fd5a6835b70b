package ej.net;

import static org.junit.jupiter.api.Assertions.*;

import ej.model.Board;
import ej.model.Captcha;
import ej.model.ImageMeta;
import ej.model.MediaTicket;
import ej.model.PassResult;
import ej.model.Post;
import ej.model.PostResult;
import ej.model.StreamHead;
import ej.model.ThreadCard;
import ej.model.ThreadPage;
import ej.model.UploadResult;
import ej.protocol.Protocol;
import ej.store.CookieJar;
import ej.store.NonceStore;
import ej.store.Settings;
import ejproxy.ProxyServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The project's own ProxyClient and KeyManager against the stand-in proxy server (stubs/). */
class ProxyClientTest {
    static final File DATA = new File("stubs/proxy");
    static ProxyServer server;
    static int port;

    @BeforeAll
    static void up() throws Exception {
        server = ej.Emu.startProxy();
        port = Integer.parseInt(server.jadValues().get("EJ-Proxy-1").replaceAll(".*:", ""));
    }

    @AfterAll
    static void down() {
        server.stop();
    }

    /** A client set up from the JAD values the server writes; with device keys on slot 0 or not. */
    static ProxyClient client(boolean deviceKeys) {
        Map<String, String> jad = server.jadValues();
        Settings s = new Settings();
        s.proxy1Url = jad.get("EJ-Proxy-1");
        s.proxy1Key = deviceKeys ? "" : jad.get("EJ-Key-1");
        s.proxy2Url = jad.get("EJ-Proxy-2");
        s.proxy2Key = jad.get("EJ-Key-2");
        if (deviceKeys) {
            s.rsaN = jad.get("EJ-RSA-N");
            s.rsaE = jad.get("EJ-RSA-E");
        }
        return new ProxyClient(s, new CookieJar(), new NonceStore(), null);
    }

    static int status(Throwable e) {
        return ((ProxyException) e).status;
    }

    static BufferedImage image(byte[] bytes) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        assertNotNull(img, "decodable picture");
        return img;
    }

    /** Collects what a stream delivers. */
    static final class Collect implements StreamListener {
        StreamHead head;
        List<Object> items = new ArrayList<>();
        List<Object[]> thumbs = new ArrayList<>();
        int done = -1;

        public boolean onHead(StreamHead h) { head = h; return true; }
        public boolean onCard(ThreadCard card, int total) { items.add(card); return true; }
        public boolean onPost(Post post, int total) { items.add(post); return true; }
        public boolean onThumbs(Vector tims, Vector exts, Vector kinds, Vector data) {
            for (int i = 0; i < tims.size(); i++) thumbs.add(new Object[]{tims.get(i), kinds.get(i), data.get(i)});
            return true;
        }
        public void onDone(int kind) { done = kind; }
        public boolean onRetry(int attempt) { return false; }
    }

    @Test
    void deviceKeyIsEnrolledUsedAndRenewedAfterServerRestart() throws Exception {
        ProxyClient c = client(true);
        assertTrue(c.pingAt(0).features != 0);
        assertEquals(KeyManager.OK, c.keys().status());
        byte[] first = c.keys().current().id;

        int[] sent = c.sendTelemetry(new String[]{"20250131"}, new byte[][]{"day log\n".getBytes()});
        assertEquals(1, sent[0]);
        sent = c.sendTelemetry(new String[]{"20250131"}, new byte[][]{"day log\n".getBytes()});
        assertArrayEquals(new int[]{0, 1}, Arrays.copyOf(sent, 2), "the same log is already had");

        // A restarted server has forgotten the device: 404, a new enrolment, then the retry.
        server.stop();
        server = ProxyServer.start(port, DATA, new File("target/proxy-logs-test"));
        assertFalse(c.boards().isEmpty());
        assertFalse(Arrays.equals(first, c.keys().current().id));
    }

    @Test
    void boardsAndCatalogStreamWithThumbnails() throws Exception {
        ProxyClient c = client(false);
        Vector boards = c.boards();
        Board cap = (Board) boards.get(1), pass = (Board) boards.get(2), ro = (Board) boards.get(4);
        assertEquals("cap", cap.code);
        assertTrue(cap.captchaEnabled());
        assertEquals(Board.MODE_PASSCODE, pass.postMode);
        assertFalse(ro.canPost());

        Collect got = new Collect();
        c.streamCatalog("b", 0, 8, got);
        assertEquals(1, got.head.pages);
        assertEquals(3, got.items.size());
        ThreadCard sticky = (ThreadCard) got.items.get(0);
        assertEquals(ThreadCard.FLAG_STICKY, sticky.flags & ThreadCard.FLAG_STICKY, "sticky first, then by bump");
        assertEquals(2, ((ThreadCard) got.items.get(1)).no);
        assertEquals(ThreadCard.FLAG_LOCKED, ((ThreadCard) got.items.get(2)).flags & ThreadCard.FLAG_LOCKED, "locked");
        assertEquals(2, got.thumbs.size());
        assertTrue(image((byte[]) got.thumbs.get(0)[2]).getWidth() <= 56);
        assertEquals(Protocol.DONE_COMPLETE, got.done);
    }

    @Test
    void threadStreamCarriesPostsAndThumbnails() throws Exception {
        ProxyClient c = client(false);
        Collect got = new Collect();
        c.streamThread("b", 2, 0, 50, 4, false, got);
        assertEquals(5, got.head.total);
        assertEquals(5, got.items.size());
        Post op = (Post) got.items.get(0), reply = (Post) got.items.get(2);
        assertTrue(op.isOp());
        assertTrue(op.text.contains("\n\u0001> сколько"), op.text);
        assertTrue(reply.text.startsWith("\u0004>>2\u0005 \u0004>>3\u0005"), reply.text);
        assertEquals("2,3", reply.refs);
        assertEquals(4, got.thumbs.size(), "the thumb budget; the audio file gets none");
        assertEquals(2, got.thumbs.get(2)[1], "a video's poster");
        for (Object[] t : got.thumbs) assertTrue(image((byte[]) t[2]).getHeight() <= 56);

        Collect rest = new Collect();
        c.streamThread("b", 2, 3, 1, 0, true, rest);
        assertEquals(1, rest.items.size());
        assertTrue(rest.head.more);
        assertEquals(Protocol.DONE_MORE, rest.done);
    }

    @Test
    void imagesAndMediaComeWholeFromChunks() throws Exception {
        ProxyClient c = client(false);
        ThreadPage page = c.thread("b", 2, 0, 100);
        ImageMeta pic = ((Post) page.posts.get(0)).image;
        ImageMeta audio = ((Post) page.posts.get(3)).image;
        BufferedImage full = image(c.fetchImage("b", pic.tim, pic.ext, Protocol.IMG_FULL_176, 0));
        assertEquals(176, full.getWidth());
        byte[] original = c.fetchImage("b", pic.tim, pic.ext, Protocol.IMG_ORIGINAL, 0);
        assertArrayEquals(Files.readAllBytes(new File(DATA, "files/mandel.jpg").toPath()), original);

        Vector metas = new Vector();
        metas.add(pic);
        metas.add(audio);
        byte[][] thumbs = c.thumbs("b", metas, 0);
        assertTrue(image(thumbs[0]).getWidth() <= 56);
        assertEquals(0, thumbs[1].length, "no picture for audio");

        byte[] wav = Files.readAllBytes(new File(DATA, "files/beep.wav").toPath());
        MediaTicket ticket = c.prepareMedia("b", audio.tim, audio.ext, audio.kind, "mp3:32");
        assertEquals(wav.length, ticket.size);
        HttpURLConnection get = (HttpURLConnection) new URL(c.streamBase() + ticket.url).openConnection();
        try (InputStream in = get.getInputStream()) {
            assertArrayEquals(wav, in.readAllBytes());
        }
        assertArrayEquals(Arrays.copyOfRange(wav, 100, 200),
            c.mediaChunk("b", audio.tim, audio.ext, 1, "mp3:0", 100, 100).data);
    }

    @Test
    void postWithUploadAppearsInThreadAndBadBodiesAreRefused() throws Exception {
        ProxyClient c = client(false);
        ProxyException empty = assertThrows(ProxyException.class,
            () -> c.post("b", 2, "", "", "  ", "", "", "", "", ""));
        assertEquals(Protocol.ST_BAD_REQUEST, empty.status);
        assertEquals(Protocol.ST_BAD_REQUEST, status(assertThrows(ProxyException.class,
            () -> c.post("b", 2, "", "", "x".repeat(1501), "", "", "", "", ""))));
        assertEquals(Protocol.ST_BAD_REQUEST, status(assertThrows(ProxyException.class,
            () -> c.post("b", 7, "", "", "в закрытый", "", "", "", "", ""))));

        PostResult op = c.post("b", 0, "", "Тема", "новый тред", "", "", "", "", "");
        byte[] png = Files.readAllBytes(new File(DATA, "files/rule110.png").toPath());
        String id = c.uploadBegin("b", op.thread, png.length, "photo.PNG");
        int at = 0;
        while (at < png.length) {
            byte[] part = Arrays.copyOfRange(png, at, Math.min(png.length, at + 1500));
            assertEquals(at + part.length, c.uploadChunk(id, at, part));
            at = c.uploadChunk(id, at, part);
        }
        UploadResult up = c.uploadEnd(id);
        assertEquals(png.length, up.size);

        PostResult r = c.post("b", op.thread, "Вася", "", "**жирно** к >>3", "SAGE", "", "", up.id, "");
        ThreadPage page = c.thread("b", op.thread, 0, 100);
        assertEquals(2, page.total);
        Post last = (Post) page.posts.lastElement();
        assertEquals(r.postNo, last.no);
        assertEquals("Аноним", last.name, "board b shows no names");
        assertEquals("\u0002жирно\u0002 к \u0004>>3\u0005", last.text);
        assertEquals(Post.FLAG_SAGE, last.flags & Post.FLAG_SAGE);
        assertEquals(".png", last.image.ext);
        assertEquals(200, last.image.w);
        image(c.fetchImage("b", last.image.tim, last.image.ext, Protocol.IMG_LIST, 0));
    }

    @Test
    void captchaWrongAnswerRefusedRightOneGivesSingleUseTicket() throws Exception {
        ProxyClient c = client(false);
        assertEquals(Protocol.ST_NEED_CAPTCHA, status(assertThrows(ProxyException.class,
            () -> c.post("cap", 0, "", "", "без капчи", "", "", "", "", ""))));
        Captcha cap = c.captchaGet("cap", 0);
        assertEquals(cap.width, image(cap.image).getWidth());
        assertEquals(Protocol.ST_NEED_CAPTCHA, status(assertThrows(ProxyException.class,
            () -> c.captchaSolve("cap", 0, cap.id, "wrong"))));
        String ticket = c.captchaSolve("cap", 0, cap.id, server.captchaAnswer(cap.id));

        PostResult r = c.post("cap", 0, "Петя", "Новый тред", "с капчей", "", "", "", "", ticket);
        assertEquals(r.thread, r.postNo, "a new thread is numbered by its OP");
        assertEquals("Петя", ((Post) c.thread("cap", r.thread, 0, 10).posts.get(0)).name);
        assertEquals(Protocol.ST_NEED_CAPTCHA, status(assertThrows(ProxyException.class,
            () -> c.post("cap", 0, "", "", "тот же билет", "", "", "", "", ticket))));
        assertEquals("", c.captchaGet("b", 0).id, "no captcha on board b");
    }

    @Test
    void passcodeAndPairingOpenTheirBoards() throws Exception {
        CookieJar jar = new CookieJar();
        ProxyClient d = new ProxyClient(client(false).settings(), jar, new NonceStore(), null);
        assertEquals(Protocol.ST_AUTH_REQUIRED, status(assertThrows(ProxyException.class,
            () -> d.post("club", 1, "", "", "привет", "", "", "", "", ""))));
        assertEquals(Protocol.ST_NEED_PASSCODE, status(assertThrows(ProxyException.class,
            () -> d.post("pass", 1, "", "", "привет", "", "", "", "", ""))));
        PassResult bad = d.passLogin("0000");
        assertFalse(bad.applied);
        assertFalse(bad.error.isEmpty());
        assertTrue(d.passLogin("7e57-pass-2025").applied);
        assertTrue(jar.has("passcode"));
        d.post("pass", 1, "", "", "привет", "", "", "", "", "");

        String code = server.newPairCode();
        d.applyPair(d.pairGet(code));
        assertTrue(jar.has("known"));
        d.post("club", 1, "", "", "привет", "", "", "", "", "");
        assertEquals(Protocol.ST_BAD_REQUEST, status(assertThrows(ProxyException.class, () -> d.pairGet(code))), "used once");
    }

    @Test
    void clockOffIsCorrectedByStatus8AndDeadSlotFailsOver() throws Exception {
        ProxyClient c = client(false);
        c.settings().timeOffset = -3600;
        assertEquals(5, c.boards().size());
        assertTrue(Math.abs(c.settings().timeOffset) < 5, "offset " + c.settings().timeOffset);

        ProxyClient d = client(false);
        try (ServerSocket dead = new ServerSocket(0)) {
            d.settings().proxy1Url = "http://127.0.0.1:" + dead.getLocalPort();
        }
        assertEquals(5, d.boards().size());
        assertEquals(1, d.settings().lastGood);
    }
}
