/*
 * Wraps ImageReader so that any decoding failure returns null instead of throwing, and keeps a
 * shared counter that is raised only through countDecode.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageDecoder {

    private static volatile int decodeCount = 0;

    public static void countDecode() {
        decodeCount++;
    }

    public static Image decode(InputStream in) {
        return decode(in, 0);
    }

    public static Image decode(InputStream in, int maxSide) {
        try {
            // Everything thrown by ImageReader is caught here, Errors included, so callers only
            // have to check for null.
            return new ImageReader(in, maxSide).read();
        } catch (Throwable t) {
            return null;
        }
    }

    static int getDecodeCount() {
        return decodeCount;
    }
}
