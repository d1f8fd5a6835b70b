package ej.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Post text with inline control characters, flattened to lines of styled runs: every line is
 * a vector of runs tagged with a style mask. Control characters: {@code \u0001} marks the rest
 * of the line as quoted, {@code \u0002} toggles bold, {@code \u0003} italic, {@code \u0004} /
 * {@code \u0005} start / end a link, {@code \u0006} / {@code \u0007} start / end a spoiler,
 * {@code \u000e} toggles underline and {@code \u000f} strike.
 *
 * Styles resolve through a small font cache and glyph advances through cached tables.
 */
public final class RichText {
	public static final int BOLD = 1;
	public static final int ITALIC = 2;
	public static final int UNDERLINE = 4;
	public static final int STRIKE = 8;
	public static final int LINK = 16;
	public static final int QUOTE = 32;
	public static final int SPOILER = 64;

	/** Shown in place of a hidden spoiler. */
	private static final String HIDDEN = "[спойлер]";

	/** Default for {@link #layout(String, int)}. */
	public static boolean revealSpoilers;

	public static final class Run {
		public String text;
		public int style;
	}

	public static final class Line {
		public Vector runs = new Vector();
		/** The whole line is a quotation and takes the quote colour. */
		public boolean quote;
	}

	private RichText() {}

	public static Vector layout(String source, int width) {
		return layout(source, width, revealSpoilers);
	}

	/** @param revealSpoilers false collapses every spoiler body into one marker */
	public static Vector layout(String source, int width, boolean revealSpoilers) {
		return layout(source, width, revealSpoilers, 0);
	}

	/**
	 * @param maxLines maximal amount of lines, 0 unlimited
	 */
	public static Vector layout(String source, int width, boolean revealSpoilers, int maxLines) {
		String text = source != null ? source : "";
		int cap = maxLines > 0 ? maxLines * (width + 4) : Integer.MAX_VALUE;
		Buf b = new Buf((text.length() < cap ? text.length() : cap) + 16);

		int styles = 0;
		boolean spoiler = false;
		boolean quotePending = false;
		for (int i = 0; i < text.length() && b.length < cap; i++) {
			char c = text.charAt(i);
			if (c == '\u0001') { quotePending = true; continue; }
			if (c == '\u0002') { styles ^= BOLD; continue; }
			if (c == '\u0003') { styles ^= ITALIC; continue; }
			if (c == '\u0004') { styles |= LINK; continue; }
			if (c == '\u0005') { styles &= ~LINK; continue; }
			if (c == '\u0006') {
				spoiler = true;
				if (!revealSpoilers) {
					for (int j = 0; j < HIDDEN.length(); j++) {
						b.add(HIDDEN.charAt(j), styles | SPOILER, quotePending);
					}
				}
				continue;
			}
			if (c == '\u0007') { spoiler = false; continue; }
			if (c == '\u000e') { styles ^= UNDERLINE; continue; }
			if (c == '\u000f') { styles ^= STRIKE; continue; }
			if (spoiler) {
				if (revealSpoilers) b.add(c, styles | SPOILER, quotePending);
				continue;
			}
			if (c == '\r') continue;
			if (c == '\t') c = ' ';
			if (c == '\n') {
				b.add('\n', 0, false);
				quotePending = false;
			} else {
				b.add(c, styles, quotePending);
			}
		}
		return wrap(b, width, maxLines);
	}

	private static Vector wrap(Buf b, int width, int maxLines) {
		Vector lines = new Vector();
		String s = b.chars.toString();
		int lineStart = 0;
		int x = 0;
		int lastSpace = -1;
		int i = 0;
		while (i < b.length) {
			if (maxLines > 0 && lines.size() >= maxLines) return lines;
			char c = s.charAt(i);
			if (c == '\n') {
				lines.addElement(buildLine(b, s, lineStart, i));
				i++;
				lineStart = i;
				x = 0;
				lastSpace = -1;
				continue;
			}
			int w = charWidth(c, b.styleAt(i));
			if (x + w > width && i > lineStart) {
				int breakAt = lastSpace > lineStart ? lastSpace : i;
				lines.addElement(buildLine(b, s, lineStart, breakAt));
				lineStart = lastSpace > lineStart ? lastSpace + 1 : breakAt;
				i = lineStart;
				x = 0;
				lastSpace = -1;
				continue;
			}
			if (c == ' ') lastSpace = i;
			x += w;
			i++;
		}
		if (lineStart < b.length) lines.addElement(buildLine(b, s, lineStart, b.length));
		if (lines.size() == 0) lines.addElement(new Line());
		return lines;
	}

	private static Line buildLine(Buf b, String s, int from, int to) {
		Line line = new Line();
		if (from < to) line.quote = b.quoteAt(from);
		int runStart = from;
		int runStyle = from < to ? b.styleAt(from) : 0;
		for (int i = from + 1; i <= to; i++) {
			if (i == to || b.styleAt(i) != runStyle) {
				Run run = new Run();
				run.style = runStyle;
				run.text = s.substring(runStart, i);
				line.runs.addElement(run);
				runStart = i;
				if (i < to) runStyle = b.styleAt(i);
			}
		}
		return line;
	}

	/** Drops the cached fonts and glyph widths. */
	static void resetFonts() {
		fontCache = new BitmapFont[8];
		widthCache = new short[8][];
	}

	private static BitmapFont[] fontCache = new BitmapFont[8];

	private static BitmapFont fontFor(int style) {
		int key = style & (BOLD | ITALIC | UNDERLINE);
		BitmapFont f = fontCache[key];
		if (f != null) return f;
		f = SiteTheme.body().styled((style & BOLD) != 0, (style & ITALIC) != 0);
		fontCache[key] = f;
		return f;
	}

	private static short[][] widthCache = new short[8][];

	/** Chars below this are cached by char (+1, so 0 means "not computed yet"). */
	private static final int WIDTH_CACHED = 1280;

	private static int charWidth(char c, int style) {
		int key = style & (BOLD | ITALIC | UNDERLINE);
		if (c >= WIDTH_CACHED) return fontFor(key).charWidth(c);
		short[] table = widthCache[key];
		if (table == null) {
			table = new short[WIDTH_CACHED];
			widthCache[key] = table;
		}
		int w = table[c];
		if (w == 0) {
			w = fontFor(key).charWidth(c) + 1;
			table[c] = (short) w;
		}
		return w - 1;
	}

	/** @return the height the block used */
	public static int draw(Graphics g, Vector lines, int x, int y, int lineH) {
		int clipTop = g.getClipY();
		int clipBottom = clipTop + g.getClipHeight();
		int py = y;
		for (int l = 0; l < lines.size(); l++) {
			// lines outside the clip are only counted, not drawn
			if (py >= clipBottom) {
				py += (lines.size() - l) * lineH;
				break;
			}
			if (py + lineH <= clipTop) {
				py += lineH;
				continue;
			}
			Line line = (Line) lines.elementAt(l);
			int px = x;
			int runs = line.runs.size();
			for (int r = 0; r < runs; r++) {
				Run run = (Run) line.runs.elementAt(r);
				BitmapFont f = fontFor(run.style);
				g.setColor(colorFor(run.style, line.quote));
				f.draw(g, run.text, px, py, Graphics.LEFT | Graphics.TOP);
				boolean decorated = (run.style & (UNDERLINE | STRIKE)) != 0;
				if (r == runs - 1 && !decorated) break;
				int rw = f.stringWidth(run.text);
				int fh = f.getHeight();
				if ((run.style & UNDERLINE) != 0) g.drawLine(px, py + fh - 1, px + rw, py + fh - 1);
				if ((run.style & STRIKE) != 0) g.drawLine(px, py + fh / 2, px + rw, py + fh / 2);
				px += rw;
			}
			py += lineH;
		}
		return py - y;
	}

	private static int colorFor(int style, boolean quote) {
		if ((style & SPOILER) != 0) return SiteTheme.SPOILER;
		if (quote || (style & QUOTE) != 0) return SiteTheme.QUOTE;
		return (style & LINK) != 0 ? SiteTheme.LINK : SiteTheme.TEXT;
	}

	/** Growable char buffer with a style mask and a quote flag per char. */
	static final class Buf {
		StringBuffer chars;
		byte[] styles;
		boolean[] quotes;
		int length;

		Buf(int capacity) {
			chars = new StringBuffer(capacity);
			styles = new byte[capacity];
			quotes = new boolean[capacity];
		}

		void add(char c, int style, boolean quote) {
			if (length >= styles.length) {
				int cap = styles.length * 2 + 32;
				byte[] s2 = new byte[cap];
				boolean[] q2 = new boolean[cap];
				System.arraycopy(styles, 0, s2, 0, styles.length);
				System.arraycopy(quotes, 0, q2, 0, quotes.length);
				styles = s2;
				quotes = q2;
			}
			chars.append(c);
			styles[length] = (byte) style;
			quotes[length] = quote;
			length++;
		}

		char charAt(int i) {
			return chars.charAt(i);
		}

		int styleAt(int i) {
			return styles[i] & 0xff;
		}

		boolean quoteAt(int i) {
			return quotes[i];
		}
	}
}
