/*
 * Text editor screen built on the platform TextBox. OK passes the text to a Done callback and then
 * returns to the back screen, while Cancel only returns. With formatting on, extra commands use
 * Markup to wrap the word at the caret in a marker pair or to quote the caret's line. Each of
 * these opens a new editor holding the result rather than changing this one. A probe command
 * reports the caret position and text length in an alert.
 */
package ej.ui;

import ej.App;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextEditor extends TextBox implements CommandListener {

    /**
     * Called with the final text when OK is chosen; Cancel never calls it.
     */
    public interface Done {
        void done(String text);
    }

    private final App app;
    private final Displayable back;
    private final Done callback;
    private final String title;
    /**
     * Caps both this box and every editor reopened after a formatting command.
     */
    private final int maxSize;
    /**
     * Decides whether the markup and probe commands are added, and is passed on so reopened
     * editors keep them.
     */
    private final boolean formatting;

    /**
     * MIDP treats lower priority numbers as more important, so OK and Cancel rank ahead of the
     * formatting commands numbered 3 to 9.
     */
    private final Command ok = new Command("Готово", Command.OK, 1);
    private final Command cancel = new Command("Отмена", Command.BACK, 2);

    // форматирование: обрамление слова у каретки или цитирование строки
    private final Command bold = new Command("Жирный **", Command.SCREEN, 3);
    private final Command italic = new Command("Курсив *", Command.SCREEN, 4);
    private final Command underline = new Command("Подчёркнутый __", Command.SCREEN, 5);
    private final Command strike = new Command("Зачёркнутый ~~", Command.SCREEN, 6);
    private final Command quote = new Command("Цитата >", Command.SCREEN, 7);
    private final Command spoiler = new Command("Спойлер %%", Command.SCREEN, 8);

    // Команда-диагностика: показывает позицию каретки и длину текста.
    private final Command probe = new Command("Проверка", Command.SCREEN, 9);

    public TextEditor(App app, Displayable back, String title, String text, int maxSize,
            Done callback, boolean formatting) {
        // A null text becomes an empty string before it reaches TextBox. NON_PREDICTIVE asks the
        // platform not to use predictive input, so markers are typed as entered.
        super(title, text == null ? "" : text, maxSize, TextField.NON_PREDICTIVE);
        this.app = app;
        this.back = back;
        this.callback = callback;
        this.title = title;
        this.maxSize = maxSize;
        this.formatting = formatting;
        addCommand(ok);
        addCommand(cancel);
        if (formatting) {
            addCommand(bold);
            addCommand(italic);
            addCommand(underline);
            addCommand(strike);
            addCommand(quote);
            addCommand(spoiler);
            addCommand(probe);
        }
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ok) {
            // The callback runs first, and then the back screen is shown regardless of what the
            // callback did.
            callback.done(getString());
            app.show(back);
        } else if (c == cancel) {
            app.show(back);
        } else if (c == bold) {
            // Each wrapping command passes the whole text, the caret offset and its marker, e.g.
            // "**" for bold, and gets the new text back from Markup.
            reopenAt(Markup.wrapWordAt(getString(), getCaretPosition(), "**"));
        } else if (c == italic) {
            reopenAt(Markup.wrapWordAt(getString(), getCaretPosition(), "*"));
        } else if (c == underline) {
            reopenAt(Markup.wrapWordAt(getString(), getCaretPosition(), "__"));
        } else if (c == strike) {
            reopenAt(Markup.wrapWordAt(getString(), getCaretPosition(), "~~"));
        } else if (c == quote) {
            // Quote acts on the caret's line rather than a word, so it takes no marker.
            reopenAt(Markup.quoteLineAt(getString(), getCaretPosition()));
        } else if (c == spoiler) {
            reopenAt(Markup.wrapWordAt(getString(), getCaretPosition(), "%%"));
        } else if (c == probe) {
            Alert a = new Alert("Редактор", "caret=" + getCaretPosition()
                    + "\nlen=" + getString().length(), null, AlertType.INFO);
            a.setTimeout(Alert.FOREVER);
            // The alert stays until dismissed and then returns to this editor, leaving the text
            // unchanged.
            app.display().setCurrent(a, this);
        }
    }

    // Открывает новый экран редактора с изменённым текстом.
    private void reopenAt(String newText) {
        // The new screen keeps the same title, limit, callback and back screen, so OK still
        // reports to the same caller. TextBox refuses text longer than maxSize, so text that would
        // not fit keeps the current editor.
        if (newText.length() > maxSize) return;
        // Passes back rather than this editor, so OK or Cancel on the new screen skips the
        // superseded one.
        app.show(new TextEditor(app, back, title, newText, maxSize, callback, formatting));
    }
}
