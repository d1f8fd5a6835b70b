package ej.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import ej.App;
import ej.Emu;
import ej.model.Board;

/** Attaching a file to a post: the browser lists a card folder with JPEGs, shows their thumbnails and a preview. */
class FileBrowserTest {
    static void picture(File file, Color color) throws IOException {
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 640, 480);
        ImageIO.write(img, "jpg", file);
    }

    /** Moves the browser's cursor down to the row of that name, as the user does with key 8. */
    static void walkTo(FileBrowserCanvas browser, String name) throws Exception {
        Emu.until("row " + name, () -> row(browser, name) >= 0, 5000);
        int target = row(browser, name);
        for (int i = 0; i < target; i++) Emu.key(Canvas.KEY_NUM8);
        Emu.until("cursor on " + name, () -> Emu.get(browser, "cursor").equals(target), 5000);
    }

    static int row(FileBrowserCanvas browser, String name) {
        Vector<?> entries = Emu.get(browser, "entries");
        for (int i = 0; i < entries.size(); i++) if (name.equals(Emu.get(entries.get(i), "name"))) return i;
        return -1;
    }

    @Test
    void pickerShowsJpegThumbnailsAndPreview() throws Exception {
        File card = new File(Emu.FS, "SDCard");
        Emu.delete(card);
        File pics = new File(card, "pics");
        pics.mkdirs();
        picture(new File(pics, "a.jpg"), Color.GREEN);
        picture(new File(pics, "b.jpg"), Color.BLUE);

        Emu.boot(Map.of());
        Emu.waitFor(SettingsForm.class);
        App app = Emu.app();
        Board board = new Board();
        board.code = "b";
        Emu.onUi(() -> app.openPostForm(board, 0, null));
        Emu.waitFor(PostForm.class);
        Emu.command("Файл");
        FileBrowserCanvas browser = Emu.waitFor(FileBrowserCanvas.class);
        walkTo(browser, "карта памяти");
        Emu.key(-5); // FIRE
        walkTo(browser, "pics");
        Emu.command("Выбрать");
        walkTo(browser, "b.jpg");

        Hashtable<?, ?> thumbs = Emu.get(browser, "previews");
        Emu.until("two thumbnails", () -> thumbs.size() == 2, 20000);
        String url = "file:///SDCard/pics/b.jpg";
        Image thumb = (Image) thumbs.get(url);
        assertEquals(44, thumb.getWidth());
        assertEquals(33, thumb.getHeight());
        int[] px = new int[1];
        thumb.getRGB(px, 0, 1, 20, 16, 1, 1);
        assertTrue((px[0] & 0xFF) > 200 && (px[0] >> 8 & 0xFF) < 60, Integer.toHexString(px[0]));

        Emu.key(-5);
        FilePreviewCanvas preview = Emu.waitFor(FilePreviewCanvas.class);
        Vector<?> urls = Emu.get(preview, "urls");
        assertEquals(url, urls.get(Emu.get(preview, "index")));
        Image image = Emu.get(preview, "image");
        assertEquals(80, image.getWidth()); // one pixel per 8x8 block of the 640x480 file
    }
}
