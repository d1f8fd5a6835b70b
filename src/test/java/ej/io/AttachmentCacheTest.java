package ej.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ej.App;
import ej.Emu;
import ej.ui.BoardCanvas;
import ej.ui.CatalogCanvas;

/** The start-up scan indexes the files found in the cache folder; a write over the limit drops the oldest. */
class AttachmentCacheTest {
    static final long DAY = 24L * 3600 * 1000;

    @Test
    void scanAtStartThenPruneOverTheLimit() throws Exception {
        new File(Emu.FS, "SDCard").mkdirs();
        for (File root : Emu.FS.listFiles()) { // the cache picks its root at start, so each gets the old files
            File media = new File(root, "ejmedia");
            Emu.delete(media);
            File attach = new File(media, "attach");
            attach.mkdirs();
            Files.write(new File(attach, "aold-1.bin").toPath(), new byte[450000]);
            Files.write(new File(attach, "anew-1.bin").toPath(), new byte[450000]);
            new File(attach, "aold-1.bin").setLastModified(System.currentTimeMillis() - 10 * DAY);
            new File(attach, "anew-1.bin").setLastModified(System.currentTimeMillis() - DAY);
        }
        Emu.bootWithProxy();
        App app = Emu.app();
        Emu.waitFor(BoardCanvas.class);
        File dir = new File(Emu.FS, app.settings().cacheRoot.substring("file:///".length()) + "ejmedia/attach");
        File index = new File(dir, "_index.txt");
        // the index is written by a debounced writer, so wait for the scan's rows, not for the file
        Emu.until("the scan's rows in the index", () -> {
            String rows = rows(index);
            return rows.contains("aold-1.bin\t450000\t") && rows.contains("anew-1.bin\t450000\t");
        }, 20000);
        assertEquals(2, AttachmentCache.fileCount());

        app.settings().cacheLimitKb = 1024; // as the settings form sets a 1 MB limit
        AttachmentCache.init(app.settings());
        Emu.key(-5); // the catalog of /b/ stores its thumbnails
        Emu.waitFor(CatalogCanvas.class);
        Emu.until("the oldest file pruned", () -> !new File(dir, "aold-1.bin").exists(), 20000);
        assertTrue(new File(dir, "anew-1.bin").exists());
        assertTrue(Arrays.stream(dir.list()).filter(n -> n.startsWith("a") && n.endsWith(".bin")).count() > 1, "a thumbnail was stored");
        for (File root : Emu.FS.listFiles()) for (String n : new String[] {"aold-1.bin", "anew-1.bin"}) new File(root, "ejmedia/attach/" + n).delete();
    }

    static String rows(File index) {
        try {
            return index.exists() ? new String(Files.readAllBytes(index.toPath()), "UTF-8") : "";
        } catch (java.io.IOException writing) {
            return "";
        }
    }
}
