package ej.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ej.App;
import ej.Emu;
import ej.io.AttachmentCache;
import ej.model.Board;
import ej.model.ImageMeta;
import ej.model.Post;
import ej.model.ThreadCard;

/** The thread screen against the proxy stand-in: /b/ #2 (5 posts with media), /ro/ #1 (22 short posts). */
@TestMethodOrder(OrderAnnotation.class)
class ThreadScreenTest {
    static App app;
    static Board b, ro;

    @BeforeAll
    static void boot() throws Exception {
        Emu.bootWithProxy();
        BoardCanvas boards = Emu.waitFor(BoardCanvas.class, c -> list(c, "boards").size() == 5, 20000);
        b = (Board) list(boards, "boards").elementAt(0);
        ro = (Board) list(boards, "boards").elementAt(4);
        app = Emu.app();
        // Settings, "Чтение": 10 posts at a time, thumbnails in the thread on.
        app.settings().postLimit = 10;
        app.settings().thumbsThread = true;
        // An empty attachment cache, as after "clear cache": thumbnails come from the proxy.
        AttachmentCache.clear();
    }

    static Object field(Object o, String name) {
        try { return Emu.get(o, name); } catch (Exception e) { throw new AssertionError(e); }
    }

    static Vector<?> list(Object o, String name) {
        return (Vector<?>) field(o, name);
    }

    static Post post(ThreadCanvas c, int i) {
        return (Post) list(c, "posts").elementAt(i);
    }

    static boolean hasThumb(ThreadCanvas c, ImageMeta m) {
        return ((Hashtable<?, ?>) field(c, "images")).containsKey(m.tim);
    }

    /** Opens the thread as the catalog does and waits until the stream has brought that many posts. */
    static ThreadCanvas open(Board board, int no, int posts) throws Exception {
        Emu.onUi(() -> app.openThread(board, no, null));
        return held(posts, 0);
    }

    static ThreadCanvas held(int posts, int baseFrom) throws InterruptedException {
        return Emu.waitFor(ThreadCanvas.class, c -> list(c, "posts").size() == posts
            && (Integer) field(c, "baseFrom") == baseFrom && !(Boolean) field(c, "loading"), 20000);
    }

    static void alert(String text) throws InterruptedException {
        Emu.waitFor(Alert.class, a -> "Тред".equals(a.getTitle()) && text.equals(a.getString()), 20000);
    }

    @Test @Order(1)
    void opensAThreadFromTheCatalog() throws Exception {
        Emu.onUi(() -> app.openBoards());
        Emu.waitFor(BoardCanvas.class, c -> list(c, "boards").size() == 5, 20000);
        Emu.key(-5);
        CatalogCanvas catalog = Emu.waitFor(CatalogCanvas.class, c -> list(c, "cards").size() == 3, 20000);
        int at = 0;
        while (((ThreadCard) list(catalog, "cards").elementAt(at)).no != 2) at++;
        for (int i = 0; i < at; i++) Emu.key(-2);
        Emu.key(-5);
        ThreadCanvas thread = held(5, 0);
        assertEquals("/b/ #2 · 5 постов", thread.getTitle());
        assertEquals(6, post(thread, 4).no);
        assertEquals(5, list(thread, "blocks").size(), "every post laid out");
        assertSame(catalog, thread.backScreen());
    }

    @Test @Order(2)
    void thumbnailsArrive() throws Exception {
        ThreadCanvas thread = open(b, 2, 5);
        // Pictures and video frames, audio aside; the second file of post 6 is never a post's
        // drawn thumbnail, so only the stream brings it.
        for (Object p : list(thread, "posts")) {
            for (Object m : ((Post) p).images) {
                if (((ImageMeta) m).kind != 1) Emu.until("thumb", () -> hasThumb(thread, (ImageMeta) m), 20000);
            }
        }
        // The tail page (op 3) carries none: the loader fetches the picture of post 22 (op 15).
        open(ro, 1, 10);
        Emu.command("В конец");
        ThreadCanvas tail = held(10, 12);
        ImageMeta last = (ImageMeta) post(tail, 9).images.elementAt(0);
        Emu.until("thumb of post 22", () -> hasThumb(tail, last), 20000);
    }

    @Test @Order(3)
    void morePosts() throws Exception {
        open(ro, 1, 10);
        Emu.command("Ещё посты");
        ThreadCanvas thread = held(20, 0);
        assertEquals(20, post(thread, 19).no);
        Emu.key(35); // the reply button, then back up to the last post and down past it
        Emu.key(-1);
        Emu.key(-2);
        thread = held(22, 0);
        assertEquals("/ro/ #1 · 22 постов", thread.getTitle());
        Emu.command("Ещё посты");
        alert("Больше постов нет.");
    }

    @Test @Order(4)
    void jumpsToTheEnd() throws Exception {
        open(ro, 1, 10);
        Emu.command("В конец");
        ThreadCanvas thread = held(10, 12);
        assertEquals("/ro/ #1 · 13–22 из 22", thread.getTitle());
        assertEquals(22, post(thread, 9).no);
        assertEquals(10, field(thread, "cursor"), "the cursor lands at the end");
    }

    @Test @Order(5)
    void earlierPosts() throws Exception {
        open(ro, 1, 10);
        Emu.command("В конец");
        held(10, 12);
        Emu.command("Посты выше");
        ThreadCanvas thread = held(20, 2);
        assertEquals(3, post(thread, 0).no);
        assertEquals("/ro/ #1 · 3–22 из 22", thread.getTitle());
        Emu.key(49); // the first held post, then up from it
        Emu.key(-1);
        thread = held(22, 0);
        assertEquals(1, post(thread, 0).no);
        Emu.command("Посты выше");
        alert("Выше постов нет: начало треда уже загружено.");
    }

    @Test @Order(6)
    void postMenuOpensAPicture() throws Exception {
        ThreadCanvas thread = open(b, 2, 5);
        Emu.key(35); // reply button, then up to post 6 (a video and a picture)
        Emu.key(-1);
        Emu.key(-5);
        ChoiceMenu menu = Emu.waitFor(ChoiceMenu.class, m -> "Пост #6".equals(m.getTitle()), 20000);
        assertEquals(2, menu.size());
        assertEquals("Картинка", menu.getString(1));
        Emu.key(-2);
        Emu.key(-5);
        ImageCanvas viewer = Emu.waitFor(ImageCanvas.class, v -> field(v, "image") != null, 20000);
        assertSame(post(thread, 4).images.elementAt(1), list(viewer, "images").elementAt((Integer) field(viewer, "index")));
        assertSame(thread, field(viewer, "back"));
    }

    @Test @Order(7)
    void pictureCommandOpensTheViewer() throws Exception {
        ThreadCanvas thread = open(b, 2, 5);
        Emu.command("Картинка"); // the cursor is on post 2
        ImageCanvas viewer = Emu.waitFor(ImageCanvas.class, v -> field(v, "image") != null, 20000);
        assertSame(post(thread, 0).images.elementAt(0), list(viewer, "images").elementAt(0));
    }

    @Test @Order(8)
    void aFailedLoadShowsTheServersError() throws Exception {
        Emu.onUi(() -> app.openThread(b, 9999, null));
        alert("Тред не найден");
        assertTrue(app.current() instanceof ThreadCanvas, "the alert stands over the thread screen");
    }
}
