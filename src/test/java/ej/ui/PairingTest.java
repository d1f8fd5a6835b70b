package ej.ui;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ej.App;
import ej.Emu;
import ej.crypto.CryptoBox;
import ej.crypto.Hex;
import ej.util.Base64Url;

/** Pairing from Settings: by the proxy's one-time code, a wrong code, and a pasted blob. */
class PairingTest {
    static App app;

    @BeforeAll
    static void boot() throws Exception {
        Emu.bootWithProxy();
        Emu.waitFor(BoardCanvas.class);
        app = Emu.app();
    }

    /** Settings, then "Спаривание", then the text typed into the field, then the command. */
    static Alert pair(String field, String text, String command) throws Exception {
        Emu.until("alert gone", () -> !(Emu.current() instanceof Alert), 5000);
        Emu.onUi(() -> app.openSettings(null));
        Emu.waitFor(SettingsForm.class);
        Emu.command("Спаривание");
        PairForm form = Emu.waitFor(PairForm.class);
        Emu.onUi(() -> { try { ((TextField) Emu.get(form, field)).setString(text); } catch (Exception e) { throw new AssertionError(e); } });
        Emu.command(command);
        return Emu.waitFor(Alert.class, a -> true, 30000);
    }

    @Test
    void byCodeTakesTheServersIdentity() throws Exception {
        assertEquals("Куки обновлены.", pair("code", Emu.proxy.newPairCode(), "Получить по коду").getString());
        assertTrue(app.settings().pairedUA.contains("ej-proxy"), app.settings().pairedUA);
        assertTrue(app.cookies().has("known"), app.cookies().getHeader());
    }

    @Test
    void wrongCodeIsRefused() throws Exception {
        String ua = app.settings().pairedUA;
        assertEquals("Код не найден или устарел", pair("code", "12345678", "Получить по коду").getString());
        assertEquals(ua, app.settings().pairedUA);
    }

    @Test
    void byPastedBlob() throws Exception {
        byte[] iv = new byte[12];
        new java.security.SecureRandom().nextBytes(iv);
        byte[] key = Hex.decode(Emu.proxy.jadValues().get("EJ-Key-1"));
        String blob = Base64Url.encode(CryptoBox.seal(key, iv, "v1|Blob UA/1.0|x=1; y=2".getBytes("UTF-8"), false));
        assertEquals("Куки обновлены.", pair("blob", blob, "Вставить вручную").getString());
        assertEquals("Blob UA/1.0", app.settings().pairedUA);
        assertEquals("x=1; y=2", app.cookies().getHeader());
    }
}
