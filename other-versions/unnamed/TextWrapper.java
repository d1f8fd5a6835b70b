package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Line wrapping, formatting-code parsing and styled drawing.
public final class TextWrapper {

    private static TextFont[] fonts = new TextFont[8];
    private static short[][] widthCache = new short[8][];

    public static boolean enabled = false;

    /** Wraps ordinary render text with no line-output limit. */
    public static Vector wrapText(String text, int width, boolean plainText) {
        return wrapTextLimited(text, width, plainText, 0);
    }


    /**
     * Lets the source loop stop once enough wrapped rows have been collected.
     */
    public static Vector wrapTextLimited(String source, int width, boolean plainText, int maxLines) {
        String input = source == null ? "" : source;

        int characterLimit = maxLines > 0 ? maxLines * (width + 4) : Integer.MAX_VALUE;
        TextBuffer buf = new TextBuffer(((input.length() < characterLimit) ? input.length() : characterLimit) + 16);

        int style = 0;
        boolean inSpoiler = false;
        boolean highlighted = false;
        for (int i = 0; i < input.length() && buf.length < characterLimit; i++) {
            char ch = input.charAt(i);
            if (ch == '\u0001') highlighted = true;
            else if (ch == '\u0002') style ^= 1;
            else if (ch == '\u0003') style ^= 2;
            else if (ch == '\u0004') style |= 16;
            else if (ch == '\u0005') style &= ~16;
            else if (ch == '\u0006') {
                inSpoiler = true;
                if (!plainText) {
                    for (int j = 0; j < "[спойлер]".length(); j++) {
                        buf.append("[спойлер]".charAt(j), style | 64, highlighted);
                    }
                }
            } else if (ch == '\u0007') {
                inSpoiler = false;
            } else if (ch == '\u000E') {
                style ^= 4;
            } else if (ch == '\u000F') {
                style ^= 8;
            } else if (inSpoiler) {
                if (plainText) {
                    buf.append(ch, style | 64, highlighted);
                }
            } else {
                if (ch == '\r') continue;
                if (ch == '\t') ch = ' ';
                if (ch == '\n') {
                    buf.append('\n', 0, false);
                    highlighted = false;
                } else {
                    buf.append(ch, style, highlighted);
                }
            }
        }
        return breakLines(buf, width, maxLines);
    }

    private static Vector breakLines(TextBuffer buf, int width, int maxLines) {
        Vector result = new Vector();

        String text = buf.text.toString();
        int lineStart = 0;
        int i = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        while (i < buf.length) {
            if (maxLines > 0 && result.size() >= maxLines) {
                return result;
            }

            char ch = text.charAt(i);
            if (ch == '\n') {
                result.addElement(makeLine(buf, text, lineStart, i));
                lineStart = i + 1;
                i++;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            int w = charWidth(ch, buf.getStyle(i));
            if (lineWidth + w > width && i > lineStart) {

                int breakAt = (lastSpace > lineStart) ? lastSpace : i;
                result.addElement(makeLine(buf, text, lineStart, breakAt));
                lineStart = (lastSpace > lineStart) ? lastSpace + 1 : breakAt;
                lineWidth = 0;
                i = lineStart;
                lastSpace = -1;
                continue;
            }
            if (ch == ' ') lastSpace = i;
            lineWidth += w;
            i++;
        }
        if (lineStart < buf.length) {
            result.addElement(makeLine(buf, text, lineStart, buf.length));
        }
        if (result.size() == 0) result.addElement(new TextLine());
        return result;
    }

    // Adjacent same-style characters are grouped so drawLines can mix fonts/colors per draw call.
    private static TextLine makeLine(TextBuffer buf, String text, int from, int to) {
        TextLine line = new TextLine();
        if (from < to) line.highlighted = buf.isMarked(from);

        int runStart = from;
        int runStyle = (from < to) ? buf.getStyle(from) : 0;
        for (int k = from + 1; k <= to; k++) {
            if (k == to || buf.getStyle(k) != runStyle) {
                TextRun run = new TextRun();
                run.style = runStyle;
                run.text = text.substring(runStart, k);
                line.runs.addElement(run);
                runStart = k;
                if (k < to) runStyle = buf.getStyle(k);
            }
        }
        return line;
    }

    static void resetCaches() {
        fonts = new TextFont[8];
        widthCache = new short[8][];
    }

    private static TextFont getFont(int style) {
        int s = style & 7;
        TextFont f = fonts[s];
        if (f != null) return f;
        f = UiUtils.getNormalFont().withStyle((s & 1) != 0, (s & 2) != 0);
        fonts[s] = f;
        return f;
    }

    // Style-scoped width cache (stored +1 so 0 means "not cached"); chars >= 0x500 bypass it.
    private static int charWidth(char ch, int style) {
        int s = style & 7;
        if (ch >= 1280) return getFont(s).charWidth(ch);
        short[] c = widthCache[s];
        if (c == null) {
            c = new short[1280];
            widthCache[s] = c;
        }
        int v = c[ch];
        if (v == 0) {
            v = getFont(s).charWidth(ch) + 1;
            c[ch] = (short) v;
        }
        return v - 1;
    }


    public static int drawLines(Graphics g, Vector lines, int x, int y, int lineHeight) {
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        int cy = y;
        for (int li = 0; li < lines.size(); li++) {
            if (cy >= clipBottom) {
                cy += (lines.size() - li) * lineHeight;
                break;
            }
            if (cy + lineHeight <= clipTop) {
                cy += lineHeight;
                continue;
            }
            TextLine line = (TextLine) lines.elementAt(li);
            int cx = x;
            int runCount = line.runs.size();
            for (int ri = 0; ri < runCount; ri++) {
                TextRun run = (TextRun) line.runs.elementAt(ri);
                TextFont f = getFont(run.style);
                g.setColor(colorFor(run.style, line.highlighted));
                f.drawText(g, run.text, cx, cy, Graphics.LEFT | Graphics.TOP);
                boolean underlined = (run.style & 4) != 0;
                boolean struck = (run.style & 8) != 0;
                if (ri == runCount - 1 && !underlined && !struck) {
                    continue;
                }

                int w = f.stringWidth(run.text);
                int h = f.getHeight();
                if (underlined) {
                    g.drawLine(cx, cy + h - 1, cx + w, cy + h - 1);
                }
                if (struck) {
                    g.drawLine(cx, cy + (h / 2), cx + w, cy + (h / 2));
                }
                cx += w;
            }
            cy += lineHeight;
        }
        return cy - y;
    }

    private static int colorFor(int style, boolean marked) {
        if ((style & 64) != 0) return 0x9A94A8;
        if (marked || (style & 32) != 0) return 0xFF9130;
        if ((style & 16) != 0) return 0xD5AE96;
        return 0xE8E1E1;
    }
}
