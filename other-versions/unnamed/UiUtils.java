package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiUtils {

    public static boolean dark;

    public static int screenWidth = 240;

    private static TextFont normalFont;

    private static TextFont boldFont;

    private static boolean lastDark = true;
    private static boolean widthOverridden = false;

    public static void setScreenWidth(int width) {
        if (width > 0) {
            screenWidth = width;
            widthOverridden = true;
        }
    }

    public static int screenWidthOr(int fallback) {
        if (widthOverridden) {
            return screenWidth;
        }
        return fallback > 0 ? fallback : 240;
    }

    public static int themeIndex() {
        return dark ? 0 : 1;
    }

    private static void refreshFonts() {
        if (normalFont == null || lastDark != dark) {
            int face = dark ? Font.FACE_SYSTEM : Font.FACE_PROPORTIONAL;
            normalFont = TextFont.create(face, Font.STYLE_PLAIN);
            boldFont = TextFont.create(face, Font.STYLE_BOLD);
            lastDark = dark;
            unnamed.TextWrapper.resetCaches();
        }
    }

    public static TextFont getNormalFont() {
        refreshFonts();
        return normalFont;
    }

    public static TextFont getBoldFont() {
        refreshFonts();
        return boldFont;
    }

    public static void fillBackground(Graphics graphics, int width, int height) {
        graphics.setColor(3815506);
        graphics.fillRect(0, 0, width, height);
    }

    public static String ellipsize(Font font, String text, int maxWidth) {
        String source = (text == null) ? "" : text;
        int textWidth = font.stringWidth(source);
        if (textWidth <= maxWidth) {
            return source;
        }
        String suffix = "...";
        int suffixWidth = font.stringWidth(suffix);
        if (maxWidth <= suffixWidth) {
            return "";
        }
        int lo = 2;
        int hi = source.length() - 1;
        int fit = 1;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            String candidate = source.substring(0, mid) + suffix;
            if (font.stringWidth(candidate) <= maxWidth) {
                fit = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return source.substring(0, fit) + suffix;
    }

    public static String ellipsize(TextFont font, String text, int maxWidth) {
        String source = (text == null) ? "" : text;
        int textWidth = font.stringWidth(source);
        if (textWidth <= maxWidth) {
            return source;
        }
        String suffix = "...";
        int suffixWidth = font.stringWidth(suffix);
        if (maxWidth <= suffixWidth) {
            return "";
        }
        int lo = 2;
        int hi = source.length() - 1;
        int fit = 1;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            String candidate = source.substring(0, mid) + suffix;
            if (font.stringWidth(candidate) <= maxWidth) {
                fit = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return source.substring(0, fit) + suffix;
    }

    public static Vector wrapLines(String text, TextFont font, int maxWidth) {
        Vector lines = new Vector();
        String source = (text == null) ? "" : text;
        int start = 0;
        int length = source.length();
        while (start <= length) {
            int newlineIndex = source.indexOf('\n', start);
            if (newlineIndex < 0) {
                newlineIndex = length;
            }
            wrapLine(source.substring(start, newlineIndex), font, maxWidth, lines);
            start = newlineIndex + 1;
        }
        if (lines.size() == 0) {
            lines.addElement("");
        }
        return lines;
    }

    private static void wrapLine(String line, TextFont font, int maxWidth, Vector lines) {
        String remaining = line;
        while (font.stringWidth(remaining) > maxWidth && remaining.length() > 1) {
            int lo = 2;
            int hi = remaining.length() - 1;
            int fit = 1;
            while (lo <= hi) {
                int mid = (lo + hi) / 2;
                if (font.stringWidth(remaining.substring(0, mid)) <= maxWidth) {
                    fit = mid;
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
            int cut = fit;
            int space = remaining.lastIndexOf(' ', cut);
            if (space > 0 && space > (cut / 2)) {
                cut = space;
            }
            lines.addElement(remaining.substring(0, cut).trim());
            remaining = remaining.substring(cut).trim();
        }
        lines.addElement(remaining);
    }

    public static String stripMarkup(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(text.length());
        boolean inSpoiler = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\u0006') {
                inSpoiler = true;
                out.append("[скрыто]");
            } else if (ch == '\u0007') {
                inSpoiler = false;
            } else if (inSpoiler) {
                // spoiler content is suppressed
            } else if (ch == '\u0001' || (ch >= '\u0002' && ch <= '\u0005') || ch == '\r') {
                // markup control characters are dropped
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    public static void drawSeparator(Graphics graphics, int y, int width) {
        graphics.setColor(5526138);
        graphics.drawLine(0, y, width, y);
    }

    public static void drawStatusBar(Graphics graphics, int width, int height, String text) {
        TextFont font = unnamed.UiUtils.getNormalFont();
        int barHeight = font.getHeight() + 4;
        graphics.setColor(4539234);
        graphics.fillRect(0, height - barHeight, width, barHeight);
        graphics.setColor(10130600);
        font.drawText(graphics, unnamed.UiUtils.ellipsize(font, text, width - 10), 5, height - barHeight + 2, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawEmptyHeader(Graphics graphics, int width, int height) {
    }

    public static void drawEmptyFooter(Graphics graphics, int width, int height) {
    }

    public static void drawPanel(Graphics graphics, int y, int height, int width) {
        graphics.setColor(4539234);
        graphics.fillRect(0, y, width, height);
        graphics.setColor(14003862);
        graphics.fillRect(0, y, 3, height);
    }
}
