/*
 * Shows a post's text, with markup stripped and wrapped to the screen, with a movable caret. The
 * first OK sets a selection anchor at the caret. The second OK turns the text between anchor and
 * caret into lines prefixed with "> " and passes them to the callback. layoutLines fills two
 * parallel vectors: the wrapped lines and each line's start offset in text. offsetOf and
 * setAnchorAt use them to convert between (line, column) and text offsets. The cursor, anchor,
 * selecting flag and scrollTop are shared by the key handlers and paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Просмотр текста поста для цитирования: курсором отмечаются начало и конец
 * выделения, выделенный текст уходит в цитату.
 */
public final class QuoteCanvas extends Canvas implements CommandListener {

    private final MainApp navigator;
    private final Displayable returnTo;
    private final QuoteCallback callback;
    private final String text;
    /**
     * Kept the same size as lineOffsets. Entry i of lineOffsets is the index in text where line i
     * starts.
     */
    private final Vector lines = new Vector();
    private final Vector lineOffsets = new Vector();

    private final Command quoteCommand = new Command("Начать цитату", Command.OK, 1);
    private final Command backCommand = new Command("Назад", Command.BACK, 2);

    private final TextFont font;
    private final int lineHeight;

    private int cursorLine;
    private int cursorColumn;
    private boolean selecting;
    /**
     * -1 means no anchor has been set.
     */
    private int selectStartLine = -1;
    private int selectStartColumn;
    /**
     * Index of the first wrapped line drawn at the top.
     */
    private int scrollTop;

    public QuoteCanvas(MainApp navigator, Displayable returnTo, String text, QuoteCallback callback) {
        this.navigator = navigator;
        this.returnTo = returnTo;
        this.callback = callback;
        this.text = UiUtils.stripMarkup(text);
        this.font = UiUtils.getNormalFont();
        lineHeight = font.getHeight() + UiUtils.themeIndex();

        addCommand(quoteCommand);
        addCommand(backCommand);
        setCommandListener(this);
        setTitle("Цитата из поста");
        layoutLines();
    }

    /**
     * Each wrapped line is searched for in text starting at the end of the previous one, so
     * repeated words map to the right place. For text "ab ab" wrapped as "ab","ab", the offsets
     * are 0 and 3. An empty line, or one not found, takes the previous end offset.
     */
    private void layoutLines() {
        int screenWidth = UiUtils.screenWidthOr(getWidth());
        lines.removeAllElements();
        lineOffsets.removeAllElements();
        Vector wrapped = UiUtils.wrapLines(text, font, screenWidth - 8);
        int from = 0;
        for (int i = 0; i < wrapped.size(); i++) {
            String line = (String) wrapped.elementAt(i);
            int start = line.length() == 0 ? from : text.indexOf(line, from);
            if (start < 0) start = from;
            lines.addElement(line);
            lineOffsets.addElement(new Integer(start));
            from = start + line.length();
        }
        if (cursorLine >= lines.size()) cursorLine = lines.size() - 1;
        if (cursorLine < 0) cursorLine = 0;
        cursorColumn = clamp(cursorColumn, getLine(cursorLine).length());
    }

    private String getLine(int index) {
        return index >= 0 && index < lines.size() ? (String) lines.elementAt(index) : "";
    }

    private int visibleHeight() {
        return getHeight() - UiUtils.getNormalFont().getHeight() - 8;
    }

    /**
     * At least 1, so the scroll arithmetic in ensureCursorVisible always has a window of one line
     * or more.
     */
    private int visibleLineCount() {
        int count = visibleHeight() / lineHeight;
        return count > 0 ? count : 1;
    }

    /**
     * Rewrapping changes which line and column a text position falls on. The anchor is therefore
     * saved as an absolute text offset before relayout and mapped back afterwards. The caret is
     * only clamped.
     */
    protected void sizeChanged(int width, int height) {
        int anchor = selecting && selectStartLine >= 0 && selectStartLine < lineOffsets.size()
                ? offsetOf(selectStartLine, selectStartColumn) : -1;
        layoutLines();
        if (anchor >= 0) setAnchorAt(anchor);
        repaint();
    }

    private void setAnchorAt(int offset) {
        if (lineOffsets.size() == 0) return;
        int line = 0;
        while (line + 1 < lineOffsets.size()
                && ((Integer) lineOffsets.elementAt(line + 1)).intValue() <= offset) line++;
        selectStartLine = line;
        selectStartColumn = offset - ((Integer) lineOffsets.elementAt(line)).intValue();
    }

    protected void keyRepeated(int keyCode) {
        if (KeyRepeatPolicy.allowsRepeat(this, keyCode)) keyPressed(keyCode);
    }

    protected void keyPressed(int keyCode) {
        int action;
        try {
            // getGameAction throws for key codes it does not accept. These are treated as no
            // action, so the number-key checks below still run.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
            action = 0;
        }
        if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            if (cursorLine > 0) {
                cursorLine--;
                cursorColumn = clamp(cursorColumn, getLine(cursorLine).length());
            }
        } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            if (cursorLine + 1 < lines.size()) {
                cursorLine++;
                cursorColumn = clamp(cursorColumn, getLine(cursorLine).length());
            }
        } else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            // Left at column 0 moves to the end of the previous line. Right at the end of a line
            // moves to column 0 of the next one.
            if (cursorColumn > 0) {
                cursorColumn--;
            } else if (cursorLine > 0) {
                cursorLine--;
                cursorColumn = getLine(cursorLine).length();
            }
        } else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            if (cursorColumn < getLine(cursorLine).length()) {
                cursorColumn++;
            } else if (cursorLine + 1 < lines.size()) {
                cursorLine++;
                cursorColumn = 0;
            }
        } else if (action == Canvas.FIRE) {
            toggleSelection();
        }
        // Every key, handled or not, ends with a scroll adjustment and a repaint.
        ensureCursorVisible();
        repaint();
    }

    private static int clamp(int value, int max) {
        if (value < 0) return 0;
        return value > max ? max : value;
    }

    private void ensureCursorVisible() {
        if (cursorLine < scrollTop) scrollTop = cursorLine;
        if (cursorLine >= scrollTop + visibleLineCount()) {
            scrollTop = cursorLine - visibleLineCount() + 1;
        }
    }

    /**
     * A selection that is empty or blank cancels instead of quoting. After appendQuote, the
     * selecting flag and anchor are left unchanged here.
     */
    private void toggleSelection() {
        if (!selecting) {
            selectStartLine = cursorLine;
            selectStartColumn = cursorColumn;
            selecting = true;
            repaint();
            return;
        }

        String selected = selectedText();
        if (selected.trim().length() == 0) {
            cancelSelection();
            return;
        }
        callback.appendQuote(quoteText(selected));
    }

    private void cancelSelection() {
        selecting = false;
        selectStartLine = -1;
        selectStartColumn = 0;
        repaint();
    }

    /**
     * Puts the anchor and caret in order, then takes text between their offsets, with the end
     * offset excluded. Spaces dropped at wrap points are included, because the substring comes
     * from the unwrapped text.
     */
    private String selectedText() {
        int startLine = selectStartLine;
        int startColumn = selectStartColumn;
        int endLine = cursorLine;
        int endColumn = cursorColumn;
        if (startLine > endLine
                || (startLine == endLine && startColumn > endColumn)) {
            int i = startLine; startLine = endLine; endLine = i;
            i = startColumn; startColumn = endColumn; endColumn = i;
        }
        int start = offsetOf(startLine, startColumn);
        int end = offsetOf(endLine, endColumn);
        if (end < start) {
            int i = start; start = end; end = i;
        }
        return text.substring(start, end);
    }

    /**
     * Line start offset plus the column clamped to the line's length.
     */
    private int offsetOf(int line, int column) {
        String current = getLine(line);
        return ((Integer) lineOffsets.elementAt(line)).intValue()
                + clamp(column, current.length());
    }

    /**
     * Splits on newlines, trims each piece and prefixes it with "> ". Each piece ends with a
     * newline. "a\n b" gives "> a\n> b\n". A trailing newline adds a final "> " line.
     */
    private static String quoteText(String source) {
        StringBuffer quote = new StringBuffer();
        int index = 0;
        while (index <= source.length()) {
            int line = source.indexOf('\n', index);
            if (line < 0) line = source.length();
            quote.append("> ").append(source.substring(index, line).trim()).append('\n');
            index = line + 1;
            if (line == source.length()) break;
        }
        return quote.toString();
    }

    /**
     * While a selection is active, Back only cancels it; leaving needs a second press. If returnTo
     * is null, Back does nothing once no selection is active.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == quoteCommand) {
            toggleSelection();
        } else if (c == backCommand) {
            if (selecting) cancelSelection();
            else if (returnTo != null) navigator.setScreen(returnTo);
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        UiUtils.fillBackground(g, w, h);
        int start = selectStartLine;
        int startColumn = selectStartColumn;
        int end = cursorLine;
        int endColumn = cursorColumn;
        // The same ordering as selectedText, so highlighting runs from the earlier end to the
        // later one whichever way the caret moved.
        if (selecting
                && (start > end || (start == end && startColumn > endColumn))) {
            int i = start; start = end; end = i;
            i = startColumn; startColumn = endColumn; endColumn = i;
        }
        int y = 2;
        int maxVisible = visibleLineCount();
        for (int visibleLine = 0; visibleLine < maxVisible
                && (scrollTop + visibleLine) < lines.size(); visibleLine++) {
            int index = scrollTop + visibleLine;
            String line = getLine(index);
            int yy = y + (visibleLine * lineHeight);
            // Rows between the two ends are fully highlighted. The first and last rows are
            // highlighted only from or up to their columns.
            if (selecting && index >= start && index <= end) {
                drawSelection(g, line,
                        index == start ? clamp(startColumn, line.length()) : 0,
                        index == end ? clamp(endColumn, line.length()) : line.length(),
                        yy);
            } else {
                g.setColor(0xE8E1E1);
                font.drawText(g, line, 4, yy,
                        Graphics.LEFT | Graphics.TOP);
            }

            // The caret is a vertical line at the pixel width of the text before its column.
            if (index == cursorLine) {
                int column = clamp(cursorColumn, line.length());
                int x = 4 + font.stringWidth(line.substring(0, column));
                g.setColor(0xD5AE96);
                g.drawLine(x, yy, x, yy + font.getHeight() - 1);
            }
        }
        UiUtils.drawStatusBar(g, w, h, selecting
                ? "джойстик — выделить · OK — конец цитаты"
                : "OK — начало цитаты · джойстик — курсор");
    }

    /**
     * Splits the line into before, marked and after parts. It fills a highlight box behind the
     * marked part, then draws all three parts left to right, with the marked text in a dark
     * colour.
     */
    private void drawSelection(Graphics g, String line, int start, int end, int y) {
        if (end < start) { int i = start; start = end; end = i; }
        String before = line.substring(0, start);
        String marked = line.substring(start, end);
        String after = line.substring(end);
        int x = 4 + font.stringWidth(before);
        int markedWidth = font.stringWidth(marked);

        g.setColor(0xD5AE96);
        g.fillRect(x, y - 1, markedWidth, font.getHeight());
        g.setColor(0xE8E1E1);
        font.drawText(g, before, 4, y, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x3A3852);
        font.drawText(g, marked, x, y, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xE8E1E1);
        font.drawText(g, after, x + markedWidth, y,
                Graphics.LEFT | Graphics.TOP);
    }
}
