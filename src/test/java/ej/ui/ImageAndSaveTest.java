package ej.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ej.App;
import ej.Emu;
import ej.io.AttachmentCache;
import ej.model.ImageMeta;
import ej.model.Post;
import ej.net.ProxyClient;

/** Image viewer and the save flow, from the posts of thread /b/2. */
class ImageAndSaveTest {
    static App app;
    static ThreadCanvas thread;

    @BeforeAll
    static void boot() throws Exception {
        new File(Emu.FS, "SDCard").mkdirs();
        new File(Emu.FS, "Phone").mkdirs();
        for (File root : Emu.FS.listFiles()) {
            File media = new File(root, "ejmedia");
            Emu.delete(media);
        }
        Emu.bootWithProxy();
        app = Emu.app();
        Emu.waitFor(BoardCanvas.class, b -> BoardsAndCatalogTest.boardsOf(b).size() > 0, 20000);
        ProxyClient p = app.proxy();
        p.post("b", 2, "", "", "Две картинки", "", "", "", "", "", upload("mandel.jpg") + "," + upload("sunset.jpg"));
        app.settings().storageRoot = "file:///SDCard/";
        Emu.key(-5);
        BoardsAndCatalogTest.catalog("/b/ — 3 тредов");
        Emu.key(-2);
        Emu.key(-5);
        thread = Emu.waitFor(ThreadCanvas.class, t -> posts(t).size() == 6, 20000);
    }

    static String upload(String name) throws Exception {
        byte[] data = Files.readAllBytes(new File("stubs/proxy/files", name).toPath());
        String id = app.proxy().uploadBegin("b", 2, data.length, ".jpg");
        app.proxy().uploadChunk(id, 0, data);
        return app.proxy().uploadEnd(id).id;
    }

    static Vector<?> posts(ThreadCanvas t) {
        try {
            return (Vector<?>) Emu.get(t, "posts");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Shows the thread and moves the cursor down to the post. */
    static Post toPost(int no) throws Exception {
        Emu.onUi(() -> app.show(thread));
        Emu.waitFor(ThreadCanvas.class, t -> t == thread, 5000);
        Emu.key('1');
        for (int i = 0; i < 8; i++) {
            Post post = (Post) posts(thread).elementAt((Integer) Emu.get(thread, "cursor"));
            if (post.no == no) return post;
            Emu.key(-2);
        }
        throw new AssertionError("no post " + no);
    }

    static ImageCanvas viewer() throws Exception {
        return Emu.waitFor(ImageCanvas.class, c -> { try { return Emu.get(c, "image") != null; } catch (Exception e) { return false; } }, 20000);
    }

    /** Picks the item of the ChoiceMenu with the title prefix, then waits for the file it saves. */
    static void saveAs(String title, int item, File file, String original) throws Exception {
        Emu.waitFor(ChoiceMenu.class, m -> m.getTitle().startsWith(title), 20000);
        for (int i = 0; i < item; i++) Emu.key(-2);
        Emu.key(-5);
        Emu.waitFor(Alert.class, a -> "Сохранено".equals(a.getTitle()), 20000);
        assertArrayEquals(Files.readAllBytes(new File("stubs/proxy/files", original).toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    void pictureOpensZoomsPansAndFlips() throws Exception {
        ImageMeta meta = (ImageMeta) toPost(2).images.elementAt(0);
        Emu.key(-5);
        ImageCanvas c = viewer();
        String[] cached = new File(Emu.FS, app.settings().cacheRoot.substring(8) + "ejmedia/attach").list();
        assertTrue(java.util.Arrays.stream(cached).anyMatch(n -> n.equals(AttachmentCache.nameForKey(
            AttachmentCache.key("b", meta.tim, meta.ext, "full" + SiteTheme.screenWidth)))), "the picture is in the cache");
        Emu.key('#');
        assertEquals(2, (int) Emu.get(c, "zoom"));
        Emu.key(-4);
        Emu.key(-2);
        assertTrue((Integer) Emu.get(c, "panX") > 0 && (Integer) Emu.get(c, "panY") > 0, "panned");
        Emu.key('*');
        assertEquals(1, (int) Emu.get(c, "zoom"));
        Emu.command("Назад");
        Emu.waitFor(ThreadCanvas.class, t -> t == thread, 5000);

        toPost(9);
        Emu.command("Картинка");
        c = viewer();
        Emu.key(-4);
        assertEquals(1, (int) Emu.get(c, "index"));
        viewer();
        Emu.key(-3);
        Emu.key(-3);
        assertEquals(1, (int) Emu.get(c, "index"), "flipping wraps round");
    }

    @Test
    void pictureSavedFromTheViewer() throws Exception {
        toPost(4);
        Emu.key(-5);
        viewer();
        Emu.command("Сохранить");
        saveAs("Сохранить: ", 1, new File(Emu.FS, "SDCard/ejmedia/image/sunset.jpg"), "sunset.jpg");
    }

    @Test
    void mediaFileSavedFromThePost() throws Exception {
        toPost(5);
        Emu.command("Сохранить");
        saveAs("Сохранить: ", 1, new File(Emu.FS, "SDCard/ejmedia/music/beep.wav"), "beep.wav");
    }
}
