package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class JpegDecoder {
    private static volatile int generation;

    // Aborts decodes that are in progress.
    public static void invalidate() {
        // Readers compare this with the value captured at construction once per MCU row.
        generation++;
    }

    public static Image decode(InputStream in) {
        return decodeScaled(in, 0);
    }

    public static Image decodeScaled(InputStream in, int targetSize) {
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
