package ej;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import ej.ui.SettingsForm;

/** The start with no proxy in the JAD: the splash hands over to the settings form. */
class StartTest {
    @Test
    void withNoProxyTheSettingsFormOpens() throws Exception {
        Emu.boot(Map.of());
        SettingsForm form = Emu.waitFor(SettingsForm.class);
        assertEquals("Настройки", form.getTitle());
    }
}
