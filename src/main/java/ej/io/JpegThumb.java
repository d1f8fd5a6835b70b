/*
 * Public entry point for JPEG previews. Any Throwable from the decoder becomes null, and cancel
 * bumps a shared generation counter that running decodes compare against.
 */
package ej.io;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class JpegThumb {
    private static volatile int generation;

    // Aborts decodes that are in progress.
    public static void cancel() {
        generation++;
    }

    public static Image decode(InputStream in) {
        // A target size of 0 keeps the full one-pixel-per-block size.
        return decode(in, 0);
    }

    public static Image decode(InputStream in, int targetSize) {
        try {
            BaselineJpegReader reader = new BaselineJpegReader(in, targetSize);
            return reader.decodeImage();
        } catch (Throwable ignored) {
            return null;
        }
    }

    static int currentGeneration() {
        return generation;
    }
}
