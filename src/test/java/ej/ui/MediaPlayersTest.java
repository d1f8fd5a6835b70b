package ej.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ej.App;
import ej.Emu;
import ej.io.MediaDownloader;
import ej.model.Board;

/** The audio and video players of a thread's media, their save command, a local preview, a failed download. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MediaPlayersTest {
    static final File FILES = new File("stubs/proxy/files");
    static App app;
    static Board b;

    @BeforeAll
    static void boot() throws Exception {
        new File(Emu.FS, "SDCard").mkdirs();
        Files.copy(new File(FILES, "beep.wav").toPath(), new File(Emu.FS, "SDCard/local.wav").toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Emu.bootWithProxy();
        Vector<?> boards = (Vector<?>) Emu.get(Emu.waitFor(BoardCanvas.class), "boards");
        Emu.until("boards", () -> boards.size() > 0, 20000);
        app = Emu.app();
        b = (Board) boards.elementAt(0);
    }

    /** Opens thread 2 of /b/, puts the cursor on the post's row and presses FIRE, as a user does. */
    static void fireOnPost(int row) throws Exception {
        Object before = Emu.current();
        Emu.onUi(() -> app.openThread(b, 2, null));
        ThreadCanvas t = Emu.waitFor(ThreadCanvas.class, c -> c != before && ((Vector<?>) field(c, "posts")).size() >= 5, 20000);
        for (int i = 0; i < 9 && (Integer) Emu.get(t, "cursor") != row; i++) Emu.key(-2);
        assertEquals(row, (int) Emu.get(t, "cursor"));
        Emu.key(-5);
    }

    static Object field(Object o, String name) {
        try {
            return Emu.get(o, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String status(Object canvas) {
        return (String) field(canvas, "status");
    }

    static long time(Object canvas) {
        return ((Player) field(canvas, "player")).getMediaTime();
    }

    /** Picks an item of the current List with the select key. */
    static void pick(int index) throws Exception {
        List l = Emu.waitFor(List.class);
        Emu.onUi(() -> l.setSelectedIndex(index, true));
        Emu.key(-5);
    }

    /** The save command of a player: the variant list, then the alert with the path of a file holding the media. */
    static void saveAndCheck(String media) throws Exception {
        Emu.command("Сохранить");
        Emu.waitFor(List.class, l -> l.getTitle().startsWith("Сохранить"), 20000);
        pick(0);
        Alert done = Emu.waitFor(Alert.class, a -> "Сохранено".equals(a.getTitle()), 20000);
        File saved = new File(Emu.FS, done.getString());
        assertArrayEquals(Files.readAllBytes(new File(FILES, media).toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    @Order(1)
    void audioPlaysPausesStopsAndSaves() throws Exception {
        fireOnPost(3);
        AudioCanvas a = Emu.waitFor(AudioCanvas.class);
        Emu.until("plays", () -> status(a).equals("Играет") || status(a).equals("Конец"), 20000);
        assertEquals(600000, ((Player) Emu.get(a, "player")).getDuration(), "duration from the WAV header");
        Emu.until("end of media", () -> status(a).equals("Конец"), 5000);
        assertEquals(600000, time(a));
        Emu.command("Играть/пауза");
        assertEquals("Пауза", status(a));
        Emu.command("Играть/пауза");
        assertEquals("Играет", status(a));
        Emu.command("Играть/пауза");
        long paused = time(a);
        assertEquals("Пауза", status(a));
        Thread.sleep(150);
        assertEquals(paused, time(a), "time held while paused");
        Emu.command("Стоп");
        assertEquals("Остановлено", status(a));
        assertEquals(0, time(a));
        saveAndCheck("beep.wav");
        Emu.waitFor(AudioCanvas.class);
        Emu.command("Назад");
        Emu.waitFor(ThreadCanvas.class);
    }

    @Test
    @Order(2)
    void videoStartsOnItsCanvasStopsAndSaves() throws Exception {
        fireOnPost(4);
        pick(0); // "Видео: clip.3gp", before "Картинка"
        VideoCanvas v = Emu.waitFor(VideoCanvas.class);
        Emu.until("plays", () -> field(v, "player") != null && (Boolean) field(v, "playingCommands"), 20000);
        assertTrue((Boolean) field(field(v, "video"), "visible"), "video area shown on the canvas");
        Emu.until("time moves", () -> time(v) > 0, 5000);
        Emu.key(-5);
        assertEquals("Пауза", status(v));
        Emu.key(-5);
        assertEquals("", status(v));
        Emu.command("Стоп");
        assertEquals("Остановлено", status(v));
        assertEquals(0, time(v));
        saveAndCheck("clip.3gp");
        Emu.waitFor(VideoCanvas.class);
        Emu.command("Назад");
        Emu.waitFor(ThreadCanvas.class);
    }

    /** Download-only mode saves the video to storage; leaving the player keeps the saved file. */
    @Test
    @Order(3)
    void videoDownloadOnlyKeepsTheFileAfterBack() throws Exception {
        app.settings().videoMode = 2;
        try {
            fireOnPost(4);
            pick(0);
            VideoCanvas v = Emu.waitFor(VideoCanvas.class);
            Emu.until("saved", () -> status(v).equals("Скачано в ejmedia/"), 20000);
            File saved = new File(Emu.FS, ((String) field(v, "localUrl")).substring("file:///".length()));
            Emu.command("Назад");
            Emu.waitFor(ThreadCanvas.class);
            assertArrayEquals(Files.readAllBytes(new File(FILES, "clip.3gp").toPath()), Files.readAllBytes(saved.toPath()));
        } finally {
            app.settings().videoMode = 3;
        }
    }

    @Test
    @Order(4)
    void localWavPreviewedFromTheFileBrowser() throws Exception {
        Emu.onUi(() -> app.openPostForm(b, 0, null));
        Emu.waitFor(PostForm.class);
        Emu.command("Файл");
        FileBrowserCanvas f = Emu.waitFor(FileBrowserCanvas.class);
        for (String name : new String[] {"карта памяти", "local.wav"}) {
            Vector<?> rows = (Vector<?>) field(f, "entries");
            Emu.until(name, () -> rows.stream().anyMatch(e -> name.equals(field(e, "name"))), 5000);
            for (int i = 0; i < 9 && !name.equals(field(rows.elementAt((Integer) field(f, "cursor")), "name")); i++) Emu.key(-2);
            Emu.key(-5);
        }
        Emu.waitFor(FilePreviewCanvas.class, p -> p.getTitle().matches("\\d+% · local.wav"), 5000);
    }

    /** The proxy goes away after handing out the media ticket: the download fails and the player says so. */
    @Test
    @Order(5)
    void failedDownloadShowsThePlayersError() throws Exception {
        java.lang.reflect.Field f = MediaDownloader.class.getDeclaredField("LOCK");
        f.setAccessible(true);
        Object lock = f.get(null); // downloads run one at a time: hold the next one until the proxy is gone
        for (File root : Emu.FS.listFiles()) { // a cleared media cache, so the player downloads again
            File[] cached = new File(root, "ejmedia/media").listFiles();
            for (int i = 0; cached != null && i < cached.length; i++) cached[i].delete();
        }
        AudioCanvas a;
        synchronized (lock) {
            fireOnPost(3);
            a = Emu.waitFor(AudioCanvas.class);
            Emu.proxy.stop();
        }
        Emu.until("error", () -> status(a).startsWith("Ошибка: "), 20000);
        assertNull(field(a, "player"));
    }
}
