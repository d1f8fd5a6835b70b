package ej;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import ej.ui.SettingsForm;

/** With no proxy in the JAD, the splash hands over to the settings form. */
class NoProxyStartTest {
    @Test
    void opensTheSettingsForm() throws Exception {
        Emu.boot(Map.of());
        assertEquals("Настройки", Emu.waitFor(SettingsForm.class).getTitle());
    }
}
