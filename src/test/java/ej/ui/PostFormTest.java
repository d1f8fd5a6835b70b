package ej.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ej.App;
import ej.Emu;
import ej.model.Board;
import ej.model.Captcha;
import ej.model.ImageMeta;
import ej.model.Post;

/** Posting through PostForm, opened from the catalog and thread screens, against the proxy stand-in. */
@TestMethodOrder(OrderAnnotation.class)
class PostFormTest {
    static App app;
    static final Map<String, Board> boards = new HashMap<>();
    static File picture;

    @BeforeAll
    static void boot() throws Exception {
        // A noise PNG over 64 KB on the emulator's JSR-75 root SDCard: three upload chunks.
        File dir = new File(Emu.FS, "SDCard");
        dir.mkdirs();
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(5);
        for (int y = 0; y < 160; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, r.nextInt());
        ImageIO.write(img, "png", picture = new File(dir, "noise.png"));
        Emu.bootWithProxy();
        app = Emu.app();
        Vector<?> list = get(Emu.waitFor(BoardCanvas.class), "boards");
        Emu.until("boards", () -> list.size() > 4, 20000);
        for (Object b : list) boards.put(((Board) b).code, (Board) b);
    }

    static ThreadCanvas thread(String board, int no) throws Exception {
        Object old = Emu.current();
        Emu.onUi(() -> app.openThread(boards.get(board), no, null));
        return Emu.waitFor(ThreadCanvas.class, t -> t != old && t.threadNo == no && posts(t).size() > 0 && !t.loading, 20000);
    }

    static Vector<?> posts(ThreadCanvas t) {
        return get(t, "posts");
    }

    /** Writes the body in the editor ("Сообщение", "Готово"). */
    static PostForm write(String text) throws Exception {
        Emu.command("Сообщение");
        TextEditor editor = Emu.waitFor(TextEditor.class);
        Emu.onUi(() -> editor.setString(text));
        Emu.command("Готово");
        return Emu.waitFor(PostForm.class);
    }

    /** The "sent" alert, then the thread opened at its end showing the new post, which is returned. */
    static Post sent(String text) throws Exception {
        Alert a = Emu.waitFor(Alert.class, x -> x.getString().startsWith("Пост #"), 20000);
        ThreadCanvas t = Emu.waitFor(ThreadCanvas.class, c -> posts(c).size() > 0
            && ((Post) posts(c).lastElement()).text.contains(text), 20000);
        Post p = (Post) posts(t).lastElement();
        assertEquals("Пост #" + p.no + " отправлен.", a.getString());
        return p;
    }

    @Test @Order(1)
    void replyShowsInTheThread() throws Exception {
        thread("b", 2);
        Emu.command("Ответить");
        assertEquals(">>2\n", get(Emu.waitFor(PostForm.class), "body"));
        PostForm f = write(">>2\nОтвет из теста");
        Emu.press(f, get(f, "sendItem")); // the "Отправить пост" row
        sent("Ответ из теста");
    }

    @Test @Order(2)
    void newThreadFromTheCatalog() throws Exception {
        Emu.onUi(() -> app.openBoards());
        Emu.waitFor(BoardCanvas.class, c -> PostFormTest.<Vector<?>>get(c, "boards").size() > 0, 20000);
        Emu.key(-5); // board "b", the first
        Emu.waitFor(CatalogCanvas.class);
        Emu.command("Новый тред");
        PostForm f = Emu.waitFor(PostForm.class, x -> x.getTitle().equals("/b/ — новый тред"), 5000);
        Emu.onUi(() -> ((TextField) f.get(1)).setString("Тред из теста"));
        write("Первый пост нового треда");
        Emu.command("Отправить");
        Post p = sent("Первый пост нового треда");
        assertTrue(p.isOp());
        assertEquals("Тред из теста", p.subject);
        assertEquals(p.no, ((ThreadCanvas) Emu.current()).threadNo);
    }

    @Test @Order(3)
    void tooShortBodyIsRefusedWithTheBoardsMinimum() throws Exception {
        thread("cap", 1);
        Emu.key(35); // '#': the reply button
        Emu.key(-5);
        assertEquals("", get(Emu.waitFor(PostForm.class), "body"));
        PostForm f = write("ab");
        Emu.command("Отправить");
        Alert a = Emu.waitFor(Alert.class);
        assertEquals("Пост", a.getTitle());
        assertEquals("Слишком короткий текст (минимум 3).", a.getString());
        Emu.command("OK");
        assertSame(f, Emu.waitFor(PostForm.class));
    }

    @Test @Order(4)
    void captchaWrongThenRightThenPosts() throws Exception {
        thread("cap", 1);
        Emu.command("Ответить");
        Emu.waitFor(PostForm.class);
        write(">>1\nРешил капчу");
        Emu.command("Отправить");
        CaptchaForm c = Emu.waitFor(CaptchaForm.class, x -> get(x, "captcha") != null, 20000);
        String right = Emu.proxy.captchaAnswer(PostFormTest.<Captcha>get(c, "captcha").id);
        TextField answer = get(c, "answer");
        Emu.onUi(() -> answer.setString(right.charAt(0) == '1' ? "2" + right.substring(1) : "1" + right.substring(1)));
        Emu.command("Проверить");
        assertEquals("Ошибка", Emu.waitFor(Alert.class, a -> true, 20000).getTitle());
        Emu.command("OK");
        assertSame(c, Emu.waitFor(CaptchaForm.class));
        Emu.onUi(() -> answer.setString(right));
        Emu.command("Проверить");
        // The form keeps the ticket. (Its "Принята" alert is not seen here: MicroEmulator queues the
        // form's setCurrent and shows it after the alert, which setCurrent(alert, next) puts up at once.)
        PostForm f = Emu.waitFor(PostForm.class);
        Emu.until("ticket", () -> get(f, "captcha").toString().length() > 0, 20000);
        Emu.command("Отправить");
        sent("Решил капчу");
    }

    @Test @Order(5)
    void passcodeAskedAndEntered() throws Exception {
        thread("pass", 1);
        Emu.command("Ответить");
        Emu.waitFor(PostForm.class);
        write(">>1\nС пасскодом");
        Emu.command("Отправить");
        PasscodeForm p = Emu.waitFor(PasscodeForm.class, x -> x.getTitle().equals("Е-Пропуск"), 20000);
        Emu.onUi(() -> ((TextField) p.get(0)).setString("7e57-pass-2025"));
        Emu.command("Войти");
        Emu.waitFor(Alert.class, a -> a.getString().equals("Принят. Кука обновлена."), 20000);
        Emu.waitFor(PostForm.class);
        assertEquals("7e57-pass-2025", app.settings().epass);
        Emu.command("Отправить");
        sent("С пасскодом");
    }

    @Test @Order(6)
    void filePickedInTheBrowserIsUploadedWithThePost() throws Exception {
        thread("b", 2);
        Emu.key(35);
        Emu.key(-5);
        PostForm f = Emu.waitFor(PostForm.class);
        Emu.command("Файл");
        FileBrowserCanvas fb = Emu.waitFor(FileBrowserCanvas.class);
        Vector<?> entries = get(fb, "entries");
        for (int i = 0; i < entries.size() && !get(entries.elementAt(get(fb, "cursor")), "url").toString()
                .endsWith("/SDCard/"); i++) Emu.key(56); // 8 down to the root SDCard
        Emu.key(-5);
        Emu.until("folder", () -> entries.size() > 0 && !get(entries.elementAt(0), "url").toString().endsWith("/SDCard/"), 5000);
        for (int i = 0; i < entries.size() && !"noise.png".equals(get(entries.elementAt(get(fb, "cursor")), "name")); i++) Emu.key(56);
        Emu.key(-5);
        Emu.waitFor(FilePreviewCanvas.class);
        Emu.command("Прикрепить");
        assertSame(f, Emu.waitFor(PostForm.class));
        assertEquals("noise.png", get(f, "attachName"));
        write("С картинкой");
        Emu.command("Отправить");
        Emu.waitFor(WaitScreen.class, w -> "Отправляю файл и пост".equals(get(w, "title")), 5000);
        Post p = sent("С картинкой");
        assertEquals(1, p.images.size());
        ImageMeta m = (ImageMeta) p.images.elementAt(0);
        assertEquals(picture.length(), m.fsize);
        assertEquals(".png", m.ext);
        assertEquals(160, m.w);
    }

    @Test @Order(7)
    void editorFormatsAndQuoteIsInserted() throws Exception {
        thread("b", 2);
        Emu.command("Ответить"); // on the OP, which has text: "Цитата" is offered
        Emu.waitFor(PostForm.class);
        Emu.command("Сообщение");
        TextEditor e = Emu.waitFor(TextEditor.class);
        Emu.onUi(() -> e.setString(">>2\nжирно"));
        Emu.command("Жирный **");
        Emu.waitFor(TextEditor.class, x -> x != e, 5000);
        Emu.command("Готово");
        PostForm f = Emu.waitFor(PostForm.class);
        assertEquals(">>2\n**жирно**", get(f, "body"));
        Emu.command("Цитата");
        Emu.waitFor(QuoteSelectCanvas.class);
        Emu.key(-5);
        for (int i = 0; i < 3; i++) Emu.key(54);
        Emu.key(-5);
        Emu.waitFor(PostForm.class);
        assertEquals(">>2\n**жирно**\n> Кто\n", get(f, "body"));
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String field) {
        try { return (T) Emu.get(o, field); } catch (Exception e) { throw new AssertionError(e); }
    }
}
