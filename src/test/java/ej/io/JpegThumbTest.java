package ej.io;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ej.Emu;

/** JpegThumb's DC-only reader: thumbnails of baseline JPEGs, null for what it can't or mustn't finish. */
class JpegThumbTest {
    @BeforeAll
    static void device() throws Exception {
        Emu.boot(Map.of()); // Image.createRGBImage needs the emulated device
    }

    static byte[] jpeg(boolean progressive) throws IOException {
        return jpeg(progressive, 0);
    }

    /** 640x480, left half red and right half blue; ImageIO writes baseline unless told otherwise, with a restart marker every restartInterval MCUs if it is above 0. */
    static byte[] jpeg(boolean progressive, int restartInterval) throws IOException {
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED); g.fillRect(0, 0, 320, 480);
        g.setColor(Color.BLUE); g.fillRect(320, 0, 320, 480);
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        if (progressive) p.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        IIOMetadata meta = null;
        if (restartInterval > 0) {
            meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), p);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            IIOMetadataNode markers = (IIOMetadataNode) root.getElementsByTagName("markerSequence").item(0);
            IIOMetadataNode dri = new IIOMetadataNode("dri");
            dri.setAttribute("interval", String.valueOf(restartInterval));
            markers.insertBefore(dri, markers.getElementsByTagName("sof").item(0));
            meta.setFromTree(format, root);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            w.setOutput(ios);
            w.write(null, new IIOImage(img, null, meta), p);
        }
        return out.toByteArray();
    }

    static int rgb(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    void baselineGivesScaledThumbnailAndEighthSizePreview() throws Exception {
        Image thumb = JpegThumb.decode(new ByteArrayInputStream(jpeg(false)), 44);
        assertNotNull(thumb);
        assertEquals(44, thumb.getWidth()); // 80x60 blocks, longer side scaled to 44
        assertEquals(33, thumb.getHeight());
        int left = rgb(thumb, 4, 16), right = rgb(thumb, 40, 16);
        assertTrue((left >> 16) > 200 && (left & 0xFF) < 60, Integer.toHexString(left));
        assertTrue((right & 0xFF) > 200 && (right >> 16) < 60, Integer.toHexString(right));

        Image full = JpegThumb.decode(new ByteArrayInputStream(jpeg(false)));
        assertEquals(80, full.getWidth());
        assertEquals(60, full.getHeight());
    }

    /** Restart markers after every MCU: each block still lands in its place, the picture's halves keep their colours. */
    @Test
    void restartMarkersKeepTheBlocksInPlace() throws Exception {
        byte[] marked = jpeg(false, 1);
        assertTrue(marked.length > jpeg(false).length, "the file carries restart markers");
        Image thumb = JpegThumb.decode(new ByteArrayInputStream(marked), 44);
        for (int y = 2; y < 33; y += 10) {
            int left = rgb(thumb, 4, y), right = rgb(thumb, 40, y);
            assertTrue((left >> 16) > 200 && (left & 0xFF) < 60, y + ": " + Integer.toHexString(left));
            assertTrue((right & 0xFF) > 200 && (right >> 16) < 60, y + ": " + Integer.toHexString(right));
        }
    }

    @Test
    void progressiveTruncatedAndForeignBytesGiveNull() throws Exception {
        assertNull(JpegThumb.decode(new ByteArrayInputStream(jpeg(true)), 44));
        byte[] base = jpeg(false);
        assertNull(JpegThumb.decode(new ByteArrayInputStream(Arrays.copyOf(base, base.length / 2)), 44));
        assertNull(JpegThumb.decode(new ByteArrayInputStream("GIF89a not a jpeg".getBytes("ASCII")), 44));
    }

    @Test
    void cancelStopsADecodeInProgress() throws Exception {
        byte[] base = jpeg(false);
        // The browser's stopLoader cancels while its loader is still reading a file.
        InputStream in = new FilterInputStream(new ByteArrayInputStream(base)) {
            public int read(byte[] b, int off, int len) throws IOException {
                JpegThumb.cancel();
                return super.read(b, off, len);
            }
        };
        assertNull(JpegThumb.decode(in, 44));
        assertNotNull(JpegThumb.decode(new ByteArrayInputStream(base), 44));
    }
}
