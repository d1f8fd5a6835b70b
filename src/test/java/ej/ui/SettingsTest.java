package ej.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ej.App;
import ej.Emu;
import ej.crypto.Hex;
import ej.diag.PhoneLog;
import ej.io.AttachmentCache;
import ej.store.DeviceKeys;

/** Settings: the proxy check, cookies, the cache, the device key, the log, and saving across a restart. */
@TestMethodOrder(OrderAnnotation.class)
class SettingsTest {
    static App app;

    @BeforeAll
    static void boot() throws Exception {
        Emu.bootWithProxy();
        Emu.waitFor(BoardCanvas.class);
        app = Emu.app();
    }

    /** Opens Settings on the category, as the user picks it in "Категория". */
    static SettingsForm open(int category) throws Exception {
        Emu.until("alert gone", () -> !(Emu.current() instanceof Alert), 5000);
        Object before = Emu.current();
        Emu.onUi(() -> app.openSettings(null));
        SettingsForm f = Emu.waitFor(SettingsForm.class, d -> d != before, 5000);
        ChoiceGroup c = (ChoiceGroup) Emu.get(f, "category");
        Emu.onUi(() -> { c.setSelectedIndex(category, true); f.itemStateChanged(c); });
        return f;
    }

    static Alert alert(String text) throws InterruptedException {
        return Emu.waitFor(Alert.class, a -> a.getString().contains(text), 30000);
    }

    static void yes(String question) throws Exception {
        alert(question);
        Emu.command("Да");
    }

    @Test @Order(1)
    void proxyCheckPingsBothProxies() throws Exception {
        open(0);
        Emu.command("Проверить");
        String text = alert("Прокси 2: ").getString();
        assertTrue(text.contains("Прокси 1: отвечает") && text.contains("Прокси 2: отвечает"), text);
        assertTrue(app.proxy().features(1) > 0, "features learned");
    }

    @Test @Order(2)
    void deletesTheCookies() throws Exception {
        Emu.onUi(() -> app.cookies().setHeader("a=1; b=2"));
        SettingsForm f = open(0);
        Emu.command("Удалить куки");
        yes("Удалить все куки");
        Emu.until("cookies cleared", () -> app.cookies().size() == 0, 5000);
        Emu.until("status", () -> ((StringItem) get(f, "status")).getText().contains("Куки: 0"), 5000);
    }

    @Test @Order(3)
    void clearsTheAttachmentCache() throws Exception {
        int before = AttachmentCache.fileCount();
        for (int i = 0; i < 3; i++) AttachmentCache.put("test-" + i, "u" + i, new byte[] {1, 2, 3});
        Emu.until("cache filled", () -> AttachmentCache.fileCount() == before + 3, 5000);
        SettingsForm f = open(3);
        Emu.press(f, (Item) get(f, "clearCacheButton"));
        yes("Удалить " + (before + 3) + " файлов");
        alert("Кэш очищен: " + (before + 3) + " файлов");
        assertEquals(0, AttachmentCache.fileCount());
    }

    @Test @Order(4)
    void showsTheKeyAndMakesANewOne() throws Exception {
        DeviceKeys.Record old = app.proxy().keys().current();
        SettingsForm f = open(4);
        Emu.press(f, (Item) get(f, "showKeyButton"));
        assertTrue(((StringItem) Emu.get(f, "keyInfo")).getText().contains("Ключ: " + Hex.encode(old.key)));
        Emu.press(f, (Item) get(f, "newKeyButton"));
        yes("Старый ключ перестанет работать");
        alert("Новый ключ создан и сохранён на сервере.");
        assertNotEquals(Hex.encode(old.id), Hex.encode(app.proxy().keys().current().id));
        open(0);
        Emu.command("Проверить");
        assertTrue(alert("Прокси 1: ").getString().contains("Прокси 1: отвечает"), "the new key works");
    }

    @Test @Order(5)
    void logIsKeptSentAndCleared() throws Exception {
        SettingsForm f = open(5);
        Emu.onUi(() -> ((ChoiceGroup) get(f, "logChoice")).setSelectedIndex(1, true));
        Emu.command("Сохранить");
        alert("Сохранено.");
        assertTrue(app.settings().logEnabled && PhoneLog.isEnabled());
        // Work with the app a little: in the emulator the first flush only makes the log folder
        // (isDirectory() is false right after mkdir()), and that batch is lost.
        PhoneLog.flush();
        Emu.waitFor(SettingsForm.class);
        Emu.command("Проверить");
        alert("Прокси 2: ");
        Emu.until("a log file", () -> PhoneLog.files().size() > 0, 10000);
        String name = (String) PhoneLog.files().elementAt(0);
        Emu.press(f, (Item) get(f, "sendLogsButton"));
        yes("Отправить?");
        alert("Отправлено. Новых файлов: 1");
        Emu.waitFor(SettingsForm.class);
        String device = Hex.encode(app.proxy().keys().current().id);
        assertTrue(new File("target/proxy-logs-test/" + device + "/" + PhoneLog.dayOf(name) + ".log").length() > 0);
        assertTrue(app.settings().logSentAt > 0);
        Emu.press(f, (Item) get(f, "clearLogsButton"));
        yes("Удалить все сохранённые файлы журнала");
        Emu.until("logs cleared", () -> ((StringItem) get(f, "logInfo")).getText().contains("Файлов нет."), 5000);
    }

    @Test @Order(6)
    void eachCategorySurvivesARestart() throws Exception {
        File home = new File("target/mehome-restart");
        if (home.exists()) try (java.util.stream.Stream<java.nio.file.Path> w = java.nio.file.Files.walk(home.toPath())) {
            w.sorted(java.util.Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
        File jad = new File("target/test-jad/restart.jad");
        java.nio.file.Files.writeString(jad.toPath(),
            "MIDlet-1: EJ2ME, , ej.EjMidlet\nMIDlet-Name: EJ2ME\nMIDlet-Vendor: ej\nMIDlet-Version: 1.0\n");
        java.util.Map<String, String> v = Emu.proxy.jadValues();
        child(home, "save", jad.getPath(), v.get("EJ-Proxy-1"), v.get("EJ-Key-1"), v.get("EJ-Proxy-2"), v.get("EJ-Key-2"));
        String out = child(home, "print", jad.getPath());
        for (String line : new String[] {"proxy1Url=" + v.get("EJ-Proxy-1"), "proxy2Key=" + v.get("EJ-Key-2"),
                "epass=secret1", "thumbsBoard=false", "thumbsThread=false", "progressEnabled=false",
                "warmNetwork=false", "postLimit=50", "catalogLimit=25", "scrollStep=2", "compactText=true",
                "audioPreset=m4a:128", "audioMode=2", "videoMode=1", "videoPreset=176x144:160",
                "storageRoot=file:///", "cacheLimitKb=2048", "cacheAudio=true", "cacheVideo=true", "logEnabled=true"}) {
            assertTrue(out.contains("SET " + line), line + " in\n" + out);
        }
    }

    /** Runs SettingsRestart in its own JVM with the given home and returns what it printed. */
    static String child(File home, String... args) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
            System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
            SettingsRestart.class.getName()));
        cmd.addAll(java.util.List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS) && p.exitValue() == 0, out);
        return out;
    }

    static Object get(Object o, String field) {
        try {
            return Emu.get(o, field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
