package ej;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test harness: runs ej.EjMidlet headless in MicroEmulator, once per JVM (Surefire forks per class). */
public final class Emu {
    private Emu() {}

    public static ejproxy.ProxyServer proxy;

    /** The emulator's JSR-75 file roots (user.home is target/mehome-test in tests): each subfolder is a root. */
    public static final File FS = new File("target/mehome-test/.microemulator/filesystem");

    /** Deletes a file or a folder with all it holds, if it exists. */
    public static void delete(File f) throws java.io.IOException {
        if (f.exists()) java.nio.file.Files.walk(f.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    /** Starts the proxy stand-in on a free pair of loopback ports (its two slots). */
    public static ejproxy.ProxyServer startProxy() throws Exception {
        int port = 0;
        while (port == 0) {
            try (java.net.ServerSocket a = new java.net.ServerSocket(0);
                 java.net.ServerSocket b = new java.net.ServerSocket(a.getLocalPort() + 1)) {
                port = a.getLocalPort();
            } catch (java.io.IOException taken) {
                // try another pair
            }
        }
        return ejproxy.ProxyServer.start(port, new File("stubs/proxy"), new File("target/proxy-logs-test"));
    }

    /** Starts the proxy stand-in, then the MIDlet with the JAD values it gives. */
    public static ejproxy.ProxyServer bootWithProxy() throws Exception {
        proxy = startProxy();
        boot(proxy.jadValues());
        return proxy;
    }

    /** The running App, from the MIDlet's own field. */
    public static App app() throws Exception {
        return get(MIDletBridge.getCurrentMIDlet(), "app");
    }

    /** Reads a field of the object (private ones too), looking up its class chain. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String field) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + field);
    }

    /** Writes the JAD properties to a file and starts the MIDlet; returns once startApp has run. */
    public static void boot(Map<String, String> jad) throws Exception {
        File file = new File("target/test-jad/ej-" + ProcessHandle.current().pid() + ".jad");
        file.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            w.write("MIDlet-1: EJ2ME, , ej.EjMidlet\nMIDlet-Name: EJ2ME\nMIDlet-Vendor: ej\nMIDlet-Version: 1.0\n");
            for (Map.Entry<String, String> e : jad.entrySet()) w.write(e.getKey() + ": " + e.getValue() + "\n");
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
            "--impl", "org.microemu.cldc.file.FileSystem", "ej.EjMidlet", "--propertiesjad", file.getPath()});
    }

    static DisplayAccess da() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess d = da();
        return d == null ? null : d.getCurrent();
    }

    /** Polls until the current screen is of the type and passes the check, or fails after the timeout. */
    @SuppressWarnings("unchecked")
    public static <T> T waitFor(Class<T> type, Predicate<T> check, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (type.isInstance(d) && check.test((T) d)) return (T) d;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + ms + " ms; current: " + describe(current()));
    }

    public static <T> T waitFor(Class<T> type) throws InterruptedException {
        return waitFor(type, d -> true, 20000);
    }

    public static void until(String what, java.util.function.BooleanSupplier check, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what + "; current: " + describe(current()));
            Thread.sleep(50);
        }
    }

    static String describe(Displayable d) {
        return d == null ? "null" : d.getClass().getName() + " \"" + d.getTitle() + "\"";
    }

    /** Presses and releases a key (MIDP key code: -1 up, -2 down, -5 fire, 48..57 digits) on the event thread. */
    public static void key(int code) throws InterruptedException {
        da().keyPressed(code);
        da().keyReleased(code);
        Thread.sleep(60);
    }

    /** Moves the form's focus down to the item with the Down key, then presses FIRE on it, as the user does. */
    public static void press(Form f, Item item) throws InterruptedException {
        waitFor(Form.class, d -> d == f, 30000);
        for (int i = 0; i < 40 && !focused(f, item); i++) {
            key(-2);
            onUi(() -> {}); // the key is handled before the focus is read
        }
        if (!focused(f, item)) throw new AssertionError("Down never reaches the item; current: " + describe(current()));
        key(-5);
    }

    static boolean focused(Form f, Item item) {
        int i = get(f, "focusItemIndex");
        return i >= 0 && i < f.size() && f.get(i) == item;
    }

    /** Presses a soft key, "SOFT1" (left) or "SOFT2" (right), as the skin does. */
    public static void soft(String name) throws InterruptedException {
        Device dev = DeviceFactory.getDevice();
        J2SEInputMethod im = (J2SEInputMethod) dev.getInputMethod();
        for (Enumeration<?> e = dev.getSoftButtons().elements(); e.hasMoreElements();) {
            SoftButton b = (SoftButton) e.nextElement();
            if (b.getName().equals(name)) {
                im.buttonPressed((J2SEButton) b, '\0');
                im.buttonReleased((J2SEButton) b, '\0');
            }
        }
        Thread.sleep(100);
    }

    /** Runs the current screen's command of that label through its listener, on the event thread. */
    public static void command(String label) throws Exception {
        final Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object o : (Vector<?>) m.invoke(d)) {
            final Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                onUi(() -> da().commandAction(c, d));
                return;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on " + describe(d));
    }

    /** Runs the code on the MIDlet's event thread and waits for it. */
    public static void onUi(Runnable r) throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = {false};
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try { r.run(); } finally { synchronized (done) { ran[0] = true; done.notifyAll(); } }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) done.wait(100);
        }
    }
}
