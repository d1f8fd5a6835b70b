package ej.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Fixed colour palette, fonts and small drawing helpers shared by the screens.
 */
public final class SiteTheme {
    public static final int BG = 0x3a3852;
    public static final int PANEL = 0x454362;
    public static final int PANEL_DARK = 0x2e2d3a;
    public static final int HEADER = 0x9a94a8;
    public static final int NAME = 0xd5ae96;
    public static final int SUBJECT = 0xffffff;
    public static final int TEXT = 0xe8e1e1;
    public static final int QUOTE = 0xff9130;
    public static final int SPOILER = 0x9a94a8;
    public static final int LINE = 0x54527a;
    public static final int THUMB = 0x2e2d3a;
    public static final int ACCENT = 0xd5ae96;
    public static final int ACCENT_INK = 0x3a3852;
    public static final int BADGE = 0x2e2d3a;
    public static final int DANGER = 0xd05c5c;
    public static final int LINK = 0xd5ae96;

    /** Compact layout: system font face and no gaps between rows. */
    public static boolean compact;

    public static int screenWidth = 240;
    private static boolean screenKnown;

    private static BitmapFont bodyFont;
    private static BitmapFont boldFont;
    private static boolean fontCompact = true;

    private SiteTheme() {}

    /** Tell the theme how wide the screen really is (call at paint time). */
    public static void noteScreen(int w) {
        if (w > 0) {
            screenWidth = w;
            screenKnown = true;
        }
    }

    /**
     * The width to lay content out against: the screen width recorded by
     * noteScreen() when known, otherwise the caller's hint, and finally a
     * default.
     */
    public static int layoutWidth(int width) {
        if (screenKnown) {
            return screenWidth;
        }
        return width > 0 ? width : 240;
    }

    public static int gap() {
        return compact ? 0 : 1;
    }

    private static void ensureFonts() {
        if (bodyFont == null || fontCompact != compact) {
            int face = compact ? Font.FACE_SYSTEM : Font.FACE_PROPORTIONAL;
            bodyFont = BitmapFont.of(face, Font.STYLE_PLAIN);
            boldFont = BitmapFont.of(face, Font.STYLE_BOLD);
            // Let rich text pick up the newly selected fonts.
            fontCompact = compact;
            RichText.resetFonts();
        }
    }

    public static BitmapFont body() {
        ensureFonts();
        return bodyFont;
    }

    public static BitmapFont bold() {
        ensureFonts();
        return boldFont;
    }

    public static void background(Graphics g, int w, int h) {
        g.setColor(BG);
        g.fillRect(0, 0, w, h);
    }

    /**
     * Clip a single-line string to maxWidth pixels, appending "...". The cut
     * point is found by binary search over the prefix length.
     */
    public static String ellipsize(Font font, String text, int maxWidth) {
        String s = text == null ? "" : text;
        int w = font.stringWidth(s);
        if (w <= maxWidth) {
            return s;
        }
        String ellipsis = "...";
        if (maxWidth <= font.stringWidth(ellipsis)) {
            return "";
        }
        // Largest n with stringWidth(s[0..n-1] + "...") <= maxWidth.
        int lo = 2;
        int hi = s.length() - 1;
        int best = 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int fitw = font.stringWidth(s.substring(0, mid) + ellipsis);
            if (fitw <= maxWidth) {
                best = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return s.substring(0, best) + ellipsis;
    }

    /** As ellipsize(Font,...) but measures with a BitmapFont. */
    public static String ellipsize(BitmapFont font, String text, int maxWidth) {
        String s = text == null ? "" : text;
        int w = font.stringWidth(s);
        if (w <= maxWidth) {
            return s;
        }
        String ellipsis = "...";
        if (maxWidth <= font.stringWidth(ellipsis)) {
            return "";
        }
        int lo = 2;
        int hi = s.length() - 1;
        int best = 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int fitw = font.stringWidth(s.substring(0, mid) + ellipsis);
            if (fitw <= maxWidth) {
                best = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return s.substring(0, best) + ellipsis;
    }

    private static int measure(Object font, String s) {
        return font instanceof BitmapFont
                ? ((BitmapFont) font).stringWidth(s)
                : ((Font) font).stringWidth(s);
    }

    public static Vector wrap(String text, Font font, int maxWidth) {
        return wrapWith(text, font, maxWidth);
    }

    public static Vector wrap(String text, BitmapFont font, int maxWidth) {
        return wrapWith(text, font, maxWidth);
    }

    private static Vector wrapWith(String text, Object font, int maxWidth) {
        Vector out = new Vector();
        String source = text == null ? "" : text;
        int start = 0;
        while (start <= source.length()) {
            int newline = source.indexOf('\n', start);
            if (newline < 0) {
                newline = source.length();
            }
            wrapLine(source.substring(start, newline), font, maxWidth, out);
            start = newline + 1;
        }
        if (out.size() == 0) {
            out.addElement("");
        }
        return out;
    }

    private static void wrapLine(String line, Object font, int maxWidth, Vector out) {
        String rest = line;
        while (measure(font, rest) > maxWidth && rest.length() > 1) {
            int cut = 1;
            int lo = 2;
            int hi = rest.length() - 1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                if (measure(font, rest.substring(0, mid)) <= maxWidth) {
                    cut = mid;
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
            int space = rest.lastIndexOf(' ', cut);
            if (space > 0 && space > cut / 2) {
                cut = space;
            }
            out.addElement(rest.substring(0, cut).trim());
            rest = rest.substring(cut).trim();
        }
        out.addElement(rest);
    }

    public static String plain(String html) {
        if (html == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(html.length());
        boolean hidden = false;
        for (int i = 0; i < html.length(); i++) {
            char ch = html.charAt(i);
            if (ch == '\u0006') {
                hidden = true;
                out.append("[скрыто]");
            } else if (ch == '\u0007') {
                hidden = false;
            } else if (!hidden
                    && ch != '\u0001'
                    && !(ch >= '\u0002' && ch <= '\u0005')
                    && ch != '\r') {
                out.append(ch);
            }
        }
        return out.toString();
    }

    public static void separator(Graphics g, int y, int width) {
        g.setColor(LINE);
        g.drawLine(0, y, width, y);
    }

    public static void hint(Graphics g, int width, int bottom, String text) {
        BitmapFont font = body();
        int h = font.getHeight() + 4;
        g.setColor(PANEL);
        g.fillRect(0, bottom - h, width, h);
        g.setColor(HEADER);
        font.draw(g, ellipsize(font, text, width - 10),
                5, bottom - h + 2, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws nothing. */
    public static void corner(Graphics g, int width, int height) {
    }

    /** Draws nothing. */
    public static void batteryCorner(Graphics g, int width, int height) {
    }

    public static void selection(Graphics g, int y, int height, int width) {
        g.setColor(PANEL);
        g.fillRect(0, y, width, height);
        g.setColor(ACCENT);
        g.fillRect(0, y, 3, height);
    }
}
