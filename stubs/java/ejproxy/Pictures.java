/*
 * Stand-in replacement of the project's proxy server (not part of the phone program): the
 * pictures it draws. Image variants (op 4 modes, list thumbnails) are scaled from the stored
 * picture with ImageIO and kept, so chunked reads are byte-stable; a video gets a drawn poster
 * (there is no decoder here); captchas are random digits drawn as strokes (no fonts needed).
 */
package ejproxy;

import ej.protocol.Protocol;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class Pictures {

    /** Boxes per op-4 mode (aspect kept, never upscaled); mode 2 is the original file. */
    private static final int[][] BOX = {
        {200, 200}, {240, 320}, null, {1024, 1024}, {56, 56}, {176, 220}, {128, 160}
    };

    private final Map<String, byte[]> cache = new HashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();

    /** The rendered variant, or null when the file has no picture (audio, undecodable). */
    synchronized byte[] variant(Site.Attachment a, int mode, int fmt) throws IOException {
        if (mode == Protocol.IMG_ORIGINAL) return a.data;
        if (mode < 0 || mode >= BOX.length) return null;
        String key = a.tim + "/" + mode + "/" + fmt;
        byte[] done = cache.get(key);
        if (done != null) return done;
        BufferedImage src = source(a);
        if (src == null) return null;
        int[] size = fit(src.getWidth(), src.getHeight(), BOX[mode][0], BOX[mode][1]);
        BufferedImage dst = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size[0], size[1]);
        g.drawImage(src, 0, 0, size[0], size[1], null);
        g.dispose();
        done = encode(dst, fmt == Protocol.FMT_PNG ? "png" : "jpg");
        cache.put(key, done);
        return done;
    }

    static String mime(int mode, int fmt, Site.Attachment a) {
        if (mode == Protocol.IMG_ORIGINAL) return Site.mimeOf(a.ext);
        return fmt == Protocol.FMT_PNG ? "image/png" : "image/jpeg";
    }

    /** Size of the mode-0 thumbnail, for ImageMeta.tnW/tnH. */
    static int[] thumbSize(Site.Attachment a) {
        if (a.kind == 1) return new int[]{0, 0};
        if (a.kind == 2) return fit(160, 120, 200, 200);
        return fit(a.w, a.h, 200, 200);
    }

    private BufferedImage source(Site.Attachment a) throws IOException {
        if (a.kind == 1) return null;
        if (a.kind == 2) return poster(a);
        return ImageIO.read(new ByteArrayInputStream(a.data));
    }

    /** A dark frame with a play sign and a bar as long as the file is big. */
    private static BufferedImage poster(Site.Attachment a) {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int hue = a.tim.hashCode();
        g.setColor(new Color(20 + (hue & 63), 30 + (hue >> 6 & 63), 60 + (hue >> 12 & 63)));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.fillPolygon(new int[]{62, 62, 106}, new int[]{35, 85, 60}, 3);
        g.fillRect(10, 104, Math.min(140, 10 + a.data.length / 1024), 6);
        g.dispose();
        return img;
    }

    static int[] fit(int w, int h, int boxW, int boxH) {
        if (w <= 0 || h <= 0) return new int[]{boxW, boxH};
        double scale = Math.min(1.0, Math.min((double) boxW / w, (double) boxH / h));
        return new int[]{Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale))};
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, format, out)) throw new IOException("no " + format + " writer");
        return out.toByteArray();
    }

    /* Seven-segment strokes a..g for the digits 0-9 (bit 0 = a, top; clockwise; g middle). */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    static final int CAPTCHA_W = 160;
    static final int CAPTCHA_H = 60;

    /** Random digits for a captcha. */
    synchronized String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append((char) ('0' + random.nextInt(10)));
        return s.toString();
    }

    /** The digits drawn as slanted, jittered strokes over noise lines, as PNG. */
    synchronized byte[] captcha(String digits) throws IOException {
        BufferedImage img = new BufferedImage(CAPTCHA_W, CAPTCHA_H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(235, 235, 225));
        g.fillRect(0, 0, CAPTCHA_W, CAPTCHA_H);
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(120 + random.nextInt(100), 120 + random.nextInt(100), 120 + random.nextInt(100)));
            g.drawLine(random.nextInt(CAPTCHA_W), random.nextInt(CAPTCHA_H),
                random.nextInt(CAPTCHA_W), random.nextInt(CAPTCHA_H));
        }
        g.setStroke(new BasicStroke(3.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int cell = CAPTCHA_W / (digits.length() + 1);
        for (int d = 0; d < digits.length(); d++) {
            int mask = SEGMENTS[digits.charAt(d) - '0'];
            int x = cell / 2 + d * cell + random.nextInt(6);
            int y = 10 + random.nextInt(8);
            int w = cell - 12;
            int h = 36;
            int slant = 4 + random.nextInt(5);
            g.setColor(new Color(random.nextInt(90), random.nextInt(90), 60 + random.nextInt(120)));
            // Corner points: top-left, top-right, mid-left, mid-right, bottom-left, bottom-right.
            int[][] p = {{x + slant, y}, {x + w + slant, y}, {x + slant / 2, y + h / 2},
                {x + w + slant / 2, y + h / 2}, {x, y + h}, {x + w, y + h}};
            int[][] seg = {{0, 1}, {1, 3}, {3, 5}, {4, 5}, {2, 4}, {0, 2}, {2, 3}};
            for (int s = 0; s < 7; s++) {
                if ((mask >> s & 1) == 0) continue;
                int[] a = p[seg[s][0]];
                int[] b = p[seg[s][1]];
                g.drawLine(a[0] + random.nextInt(3) - 1, a[1], b[0] + random.nextInt(3) - 1, b[1]);
            }
        }
        g.dispose();
        return encode(img, "png");
    }
}
