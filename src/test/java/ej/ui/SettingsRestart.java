package ej.ui;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

import ej.Emu;
import ej.store.Settings;

/**
 * A child process of SettingsTest: boots the MIDlet with file RMS. "save" fills each category of
 * the Settings form (opened at start, as there is no proxy yet) and saves; "print" prints the
 * settings the next start loaded.
 */
public final class SettingsRestart {
    public static void main(String[] a) throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
            "--impl", "org.microemu.cldc.file.FileSystem", "ej.EjMidlet", "--propertiesjad", a[1]});
        if (a[0].equals("save")) {
            SettingsForm f = Emu.waitFor(SettingsForm.class);
            String[] texts = {"proxy1", a[2], "key1", a[3], "proxy2", a[4], "key2", a[5], "epass", "secret1", "cacheMb", "2"};
            Object[] choices = {"thumbsBoard", 0, "thumbsThread", 0, "progress", 0, "warm", 0, "postLimit", 2,
                "catalogLimit", 2, "scrollStep", 1, "compactText", 1, "audioFormat", 1, "audioQuality", 3,
                "audioMode", 1, "videoMode", 0, "videoSize", 1, "videoRate", 3, "storage", 1,
                "cacheAudioChoice", 1, "cacheVideoChoice", 1, "logChoice", 1};
            Emu.onUi(() -> {
                try {
                    for (int i = 0; i < texts.length; i += 2) ((TextField) Emu.get(f, texts[i])).setString(texts[i + 1]);
                    for (int i = 0; i < choices.length; i += 2) {
                        ((ChoiceGroup) Emu.get(f, (String) choices[i])).setSelectedIndex((Integer) choices[i + 1], true);
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            Emu.command("Сохранить");
            Emu.waitFor(Alert.class, x -> x.getString().equals("Сохранено."), 10000);
        } else {
            Settings s = Emu.app().settings();
            for (Field f : Settings.class.getFields()) System.out.println("SET " + f.getName() + "=" + f.get(s));
        }
        System.exit(0);
    }
}
