/*
 * Runs on the calling thread and blocks it for 6.4 s of sleeps in all: four 1 s steps while
 * playing, then two 1.2 s runs, each begun by setting the level between stop() and start(). Every
 * level is read back through getLevel() and logged with a tag. A player without a volume control
 * logs only that the control is missing and is closed. @SneakyThrows lets exceptions from
 * creating, realizing or prefetching the player propagate without being declared.
 */
package ej.ui;

import ej.diag.PhoneLog;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import lombok.SneakyThrows;

/**
 * Plays a test tone and logs how volume levels behave:
 * - first changing the level while playing: 100, then 0, 50, 100 with readback
 * - then setting the level before start()
 *
 * Results are written to PhoneLog.
 */
public final class VolumeTest {
    /**
     * The sample rate in hertz; it also sets the byte rate, because each 16-bit mono sample takes
     * two bytes.
     */
    private static final int RATE = 8000;
    private static final int SECONDS = 4;

    private VolumeTest() {}

    @SneakyThrows
    public static void run() {
        byte[] wav = tone();
        Player p = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
        p.realize();
        p.prefetch();
        VolumeControl vc = (VolumeControl) p.getControl("javax.microedition.media.control.VolumeControl");
        if (vc == null) vc = (VolumeControl) p.getControl("VolumeControl");
        PhoneLog.note("voltest", "control=" + (vc != null));
        // Without a control there is nothing to measure, so the player is closed before returning.
        if (vc == null) { p.close(); return; }

        vc.setMute(false);
        vc.setLevel(100);
        p.start();
        sleep(1000L);
        vc.setLevel(0);
        PhoneLog.note("voltest", "playing 0 get=" + vc.getLevel());
        sleep(1000L);
        vc.setLevel(50);
        PhoneLog.note("voltest", "playing 50 get=" + vc.getLevel());
        sleep(1000L);
        vc.setLevel(100);
        PhoneLog.note("voltest", "playing 100 get=" + vc.getLevel());
        sleep(1000L);
        // Now set the level before start().
        try { p.stop(); } catch (Throwable ignored) {}
        vc.setLevel(0);
        p.start();
        PhoneLog.note("voltest", "before-start 0 get=" + vc.getLevel());
        sleep(1200L);
        try { p.stop(); } catch (Throwable ignored) {}
        vc.setLevel(100);
        p.start();
        PhoneLog.note("voltest", "before-start 100 get=" + vc.getLevel());
        sleep(1200L);
        try { p.stop(); } catch (Throwable ignored) {}
        p.close();
    }

    /** 4 s, 440 Hz, mono 16-bit WAV tone. */
    private static byte[] tone() {
        // 8000 × 4 = 32,000 samples, which take 64,000 data bytes after the 44-byte header.
        int n = RATE * SECONDS;
        byte[] b = new byte[44 + n * 2];
        // RIFF's size field excludes its own 8-byte tag and length, so it is 64,044 − 8 = 64,036.
        int size = b.length - 8;
        putInt(b, 0, 0x46464952);
        putInt(b, 4, size);
        putInt(b, 8, 0x45564157);
        putInt(b, 12, 0x20746d66);
        putInt(b, 16, 16);
        // PCM format 1, one channel, byte rate RATE × 2 and block align 2, as the standard WAV
        // header layout requires for 16-bit mono.
        putShort(b, 20, 1);
        putShort(b, 22, 1);
        putInt(b, 24, RATE);
        putInt(b, 28, RATE * 2);
        putShort(b, 32, 2);
        putShort(b, 34, 16);
        putInt(b, 36, 0x61746164);
        putInt(b, 40, n * 2);
        for (int i = 0; i < n; i++) {
            // The amplitude 12000 stays within the 16-bit range; for i = 5 the phase is 1.728 rad,
            // so the sample is about 12000 × 0.988 = 11852.
            short s = (short) (12000.0 * Math.sin(2.0 * 3.141592653589793 * 440.0 * i / RATE));
            // Samples are stored low byte first, as WAV requires.
            b[44 + i * 2] = (byte) (s & 0xFF);
            b[44 + i * 2 + 1] = (byte) ((s >> 8) & 0xFF);
        }
        return b;
    }

    /**
     * Writes v little-endian, so 16 becomes the bytes 16, 0, 0, 0.
     */
    private static void putInt(byte[] b, int o, int v) {
        b[o] = (byte) (v & 0xFF);
        b[o + 1] = (byte) ((v >> 8) & 0xFF);
        b[o + 2] = (byte) ((v >> 16) & 0xFF);
        b[o + 3] = (byte) ((v >> 24) & 0xFF);
    }

    private static void putShort(byte[] b, int o, int v) {
        b[o] = (byte) (v & 0xFF);
        b[o + 1] = (byte) ((v >> 8) & 0xFF);
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
