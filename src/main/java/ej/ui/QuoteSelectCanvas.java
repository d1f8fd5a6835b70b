/*
 * Lets the user pick a span of a post's text with a movable caret and returns it as lines prefixed
 * with "> ". The text is flattened once, then wrapped into display lines, and each line's start
 * offset in the flattened text is stored beside it, so a (line, column) position can be turned
 * back into a substring. The first OK sets the mark at the caret, and the keys then move the
 * caret. The second OK passes the quoted range to the Done callback, but an all-blank range clears
 * the mark instead. Back clears a pending mark first and only then shows the previous screen. A
 * size change rewraps the text and keeps the mark at the same source offset.
 */
package ej.ui;

import ej.App;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen quote picker: the post body with a free text cursor. OK marks the start of the
 * quote, the cursor is moved to its end and OK again hands the range back as {@code > } lines.
 * Driven by arrow keys, the 2/4/6/8 keypad keys, or OK.
 */
public final class QuoteSelectCanvas extends Canvas implements CommandListener {

	/**
	 * Called from markOrFinish only when the selected range holds non-blank text.
	 */
	public interface Done {
		void done(String quote);
	}

	private final App app;
	private final Displayable back;
	private final Done done;
	private final String source;
	/**
	 * Parallel to srcStarts: entry i of each describes the same wrapped line, and build refills
	 * both together.
	 */
	private final Vector lines = new Vector();
	/** Line index -> offset in {@link #source} where that line starts. */
	private final Vector srcStarts = new Vector();
	private final Command mark = new Command("Начать цитату", Command.OK, 1);
	private final Command cancel = new Command("Назад", Command.BACK, 2);
	private final BitmapFont font;
	private final int lineHeight;

	/**
	 * caretChar is a column within the caret's line, clamped to 0..line length after each rewrap
	 * and each vertical move.
	 */
	private int caretLine, caretChar;
	private boolean selecting;
	/**
	 * startLine is -1 while no mark is set, and selecting tells whether startLine and startChar
	 * hold a live mark.
	 */
	private int startLine = -1, startChar;
	/**
	 * Index of the first line drawn; ensureVisible moves it so caretLine stays inside the visible
	 * window.
	 */
	private int scrollLine;

	public QuoteSelectCanvas(App app, Displayable back, String text, Done done) {
		this.app = app;
		this.back = back;
		this.done = done;
		this.source = SiteTheme.plain(text);
		this.font = SiteTheme.body();
		this.lineHeight = font.getHeight() + SiteTheme.gap();
		addCommand(mark);
		addCommand(cancel);
		setCommandListener(this);
		setTitle("Цитата из поста");
		build();
	}

	/** Re-wrap the source for the current canvas width, keeping offsets into the source. */
	private void build() {
		int w = SiteTheme.layoutWidth(getWidth());
		lines.removeAllElements();
		srcStarts.removeAllElements();
		// Each wrapped piece is searched for from the end of the previous one, so repeated words
		// map to the right occurrence: for source "a a" wrapped as "a","a", the starts are 0 and
		// then 2. Empty pieces, and pieces that are not found, take the current position.
		Vector wrapped = SiteTheme.wrap(source, font, w - 8);
		int from = 0;
		for (int i = 0; i < wrapped.size(); i++) {
			String l = (String) wrapped.elementAt(i);
			int start = l.length() == 0 ? from : source.indexOf(l, from);
			if (start < 0) start = from;
			lines.addElement(l);
			srcStarts.addElement(new Integer(start));
			from = start + l.length();
		}
		if (caretLine >= lines.size()) caretLine = lines.size() - 1;
		if (caretLine < 0) caretLine = 0;
		caretChar = clamp(caretChar, line(caretLine).length());
	}

	private String line(int i) {
		return (i >= 0 && i < lines.size()) ? (String) lines.elementAt(i) : "";
	}

	/** Canvas height minus the hint bar at the bottom. */
	private int viewHeight() {
		return getHeight() - SiteTheme.body().getHeight() - 8;
	}

	private int visibleLines() {
		int n = viewHeight() / lineHeight;
		// Never below one line, so the scroll window in ensureVisible cannot collapse on a very
		// short canvas.
		return n > 0 ? n : 1;
	}

	protected void sizeChanged(int w, int h) {
		// The mark is kept as a source offset, since its line may move or vanish in the new wrap.
		int mark = selecting && startLine >= 0 && startLine < srcStarts.size()
				? sourceOffset(startLine, startChar) : -1;
		build();
		if (mark >= 0) markAt(mark);
		repaint();
	}

	private void markAt(int offset) {
		if (srcStarts.size() == 0) return;
		int ln = 0;
		while (ln + 1 < srcStarts.size() && ((Integer) srcStarts.elementAt(ln + 1)).intValue() <= offset) ln++;
		startLine = ln;
		startChar = offset - ((Integer) srcStarts.elementAt(ln)).intValue();
	}

	protected void keyRepeated(int key) {
		// Only keys that Keys.isArrow accepts are repeated, so holding any other key acts once.
		if (Keys.isArrow(this, key)) keyPressed(key);
	}

	protected void keyPressed(int key) {
		int action;
		// getGameAction throws on a key code it does not know; that key is treated as no action,
		// so the digit checks still apply.
		try { action = getGameAction(key); }
		catch (IllegalArgumentException e) { action = 0; }
		// the keypad digits 2/8/4/6 move the cursor as well
		if (action == Canvas.UP || key == Canvas.KEY_NUM2) {
			if (caretLine > 0) { caretLine--; caretChar = clamp(caretChar, line(caretLine).length()); }
		} else if (action == Canvas.DOWN || key == Canvas.KEY_NUM8) {
			if (caretLine + 1 < lines.size()) { caretLine++; caretChar = clamp(caretChar, line(caretLine).length()); }
		} else if (action == Canvas.LEFT || key == Canvas.KEY_NUM4) {
			// At column 0, left moves to the end of the previous line; at a line's end, right
			// moves to the start of the next line.
			if (caretChar > 0) caretChar--;
			else if (caretLine > 0) { caretLine--; caretChar = line(caretLine).length(); }
		} else if (action == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
			if (caretChar < line(caretLine).length()) caretChar++;
			else if (caretLine + 1 < lines.size()) { caretLine++; caretChar = 0; }
		} else if (action == Canvas.FIRE) {
			markOrFinish();
		}
		// Runs after every key, FIRE included, so the view follows the caret.
		ensureVisible();
		repaint();
	}

	private static int clamp(int v, int max) {
		return v < 0 ? 0 : (v > max ? max : v);
	}

	private void ensureVisible() {
		if (caretLine < scrollLine) scrollLine = caretLine;
		if (caretLine >= scrollLine + visibleLines()) scrollLine = caretLine - visibleLines() + 1;
	}

	private void markOrFinish() {
		if (!selecting) {
			startLine = caretLine;
			startChar = caretChar;
			selecting = true;
			repaint();
			return;
		}
		String sel = selectedText();
		// A range that is only whitespace, including an empty range from pressing OK twice in the
		// same place, drops the mark instead of finishing.
		if (sel.trim().length() == 0) {
			resetSelection();
			return;
		}
		done.done(quote(sel));
	}

	private void resetSelection() {
		selecting = false;
		startLine = -1;
		startChar = 0;
		repaint();
	}

	private String selectedText() {
		int sl = startLine, sc = startChar, el = caretLine, ec = caretChar;
		// Puts the earlier end first, whichever direction the caret moved from the mark.
		if (sl > el || (sl == el && sc > ec)) {
			int tl = sl;
			int tc = sc;
			sl = el;
			sc = ec;
			el = tl;
			ec = tc;
		}
		int a = sourceOffset(sl, sc);
		int b = sourceOffset(el, ec);
		if (b < a) {
			int t = a;
			a = b;
			b = t;
		}
		return source.substring(a, b);
	}

	private int sourceOffset(int ln, int col) {
		String l = line(ln);
		// The column is clamped to the line length so a stale column cannot reach into the next
		// line's text; ln must index srcStarts.
		return ((Integer) srcStarts.elementAt(ln)).intValue() + clamp(col, l.length());
	}

	/**
	 * Each newline-separated piece becomes one trimmed line with a trailing newline: "ab\n" gives
	 * "> ab\n" and then "> \n" for the empty remainder.
	 */
	private static String quote(String sel) {
		StringBuffer s = new StringBuffer();
		int from = 0;
		while (from <= sel.length()) {
			int nl = sel.indexOf('\n', from);
			if (nl < 0) nl = sel.length();
			s.append("> ").append(sel.substring(from, nl).trim()).append('\n');
			if (nl == sel.length()) break;
			from = nl + 1;
		}
		return s.toString();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == mark) markOrFinish();
		else if (c == cancel) {
			if (selecting) resetSelection();
			else if (back != null) app.show(back);
		}
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		SiteTheme.background(g, w, h);
		// These ends are ordered only for drawing, while caretLine and caretChar keep the real
		// caret position for the caret bar.
		int markLine = startLine, markChar = startChar, caret = caretLine, caretC = caretChar;
		if (selecting && (markLine > caret || (markLine == caret && markChar > caretC))) {
			int tl = markLine;
			int tc = markChar;
			markLine = caret;
			markChar = caretC;
			caret = tl;
			caretC = tc;
		}
		int y = 2;
		int vis = visibleLines();
		for (int i = 0; i < vis && scrollLine + i < lines.size(); i++) {
			int ln = scrollLine + i;
			String l = line(ln);
			int ly = y + i * lineHeight;
			// Lines between the two ends are highlighted in full, and the end lines only from the
			// mark or up to the caret.
			boolean sel = selecting && ln >= markLine && ln <= caret;
			if (sel) {
				int a = ln == markLine ? clamp(markChar, l.length()) : 0;
				int b = ln == caret ? clamp(caretC, l.length()) : l.length();
				drawSelected(g, l, a, b, ly);
			} else {
				g.setColor(SiteTheme.TEXT);
				font.draw(g, l, 4, ly, Graphics.LEFT | Graphics.TOP);
			}
			if (ln == caretLine) {
				int cc = clamp(caretChar, l.length());
				// The caret's x is the width of the text before it, plus the same 4 px left margin
				// used for the text.
				int cx = 4 + font.stringWidth(l.substring(0, cc));
				g.setColor(SiteTheme.ACCENT);
				g.drawLine(cx, ly, cx, ly + font.getHeight() - 1);
			}
		}
		SiteTheme.hint(g, w, h, selecting ? "джойстик — выделить · OK — конец цитаты"
		        : "OK — начало цитаты · джойстик — курсор");
	}

	private void drawSelected(Graphics g, String l, int a, int b, int y) {
		// The box is filled first so that the three text segments are drawn on top of it.
		if (b < a) {
			int t = a;
			a = b;
			b = t;
		}
		String before = l.substring(0, a);
		String inside = l.substring(a, b);
		String after = l.substring(b);
		int x = 4 + font.stringWidth(before);
		int insideW = font.stringWidth(inside);
		g.setColor(SiteTheme.ACCENT);
		g.fillRect(x, y - 1, insideW, font.getHeight());
		g.setColor(SiteTheme.TEXT);
		font.draw(g, before, 4, y, Graphics.LEFT | Graphics.TOP);
		g.setColor(SiteTheme.ACCENT_INK);
		font.draw(g, inside, x, y, Graphics.LEFT | Graphics.TOP);
		g.setColor(SiteTheme.TEXT);
		font.draw(g, after, x + insideW, y, Graphics.LEFT | Graphics.TOP);
	}
}
