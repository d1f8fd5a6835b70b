/*
 * Text editor screen that hands its text to a TextListener and can insert markup at the caret.
 * Done passes the text to onDone and returns to the previous screen; Cancel returns without
 * calling it. Each formatting command builds new text with TextWrap. reopenWith then shows that
 * text in a fresh FormattingTextBox with the same host, previous screen, listener, title, limit
 * and formatting flag. The check command shows the caret position and text length in an alert.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class FormattingTextBox extends TextBox implements CommandListener {

    private final MainApp host;
    /**
     * Return target for Done and Cancel; every reopened box gets it too, so a chain of formatting
     * steps still returns to the original screen.
     */
    private final Displayable previous;
    private final TextListener onDone;
    private final String title;
    /**
     * Kept so reopenWith can check the length before constructing a box with the same limit.
     */
    private final int maxSize;
    private final boolean formatting;

    private final Command doneCommand = new Command("Готово", Command.OK, 1);
    private final Command cancelCommand = new Command("Отмена", Command.BACK, 2);

    /**
     * Added only when formatting is true; each label shows the marker passed to TextWrap.wrap,
     * e.g. "**" for bold.
     */
    private final Command boldCommand = new Command("Жирный **", Command.SCREEN, 3);
    private final Command italicCommand = new Command("Курсив *", Command.SCREEN, 4);
    private final Command underlineCommand = new Command("Подчёркнутый __", Command.SCREEN, 5);
    private final Command strikeCommand = new Command("Зачёркнутый ~~", Command.SCREEN, 6);
    private final Command quoteCommand = new Command("Цитата >", Command.SCREEN, 7);
    private final Command spoilerCommand = new Command("Спойлер %%", Command.SCREEN, 8);
    private final Command checkCommand = new Command("Проверка", Command.SCREEN, 9);

    public FormattingTextBox(MainApp host, Displayable previous, String title,
                             String initialText, int maxSize, TextListener onDone,
                             boolean formatting) {
        // A null initial text becomes empty. The TextBox constructor rejects text longer than
        // maxSize, so reopenWith keeps the current box when the new text would not fit.
        super(title, initialText == null ? "" : initialText, maxSize,
                TextField.NON_PREDICTIVE);
        this.host = host;
        this.previous = previous;
        this.onDone = onDone;
        this.title = title;
        this.maxSize = maxSize;
        this.formatting = formatting;
        addCommand(doneCommand);
        addCommand(cancelCommand);
        if (formatting) {
            addCommand(boldCommand);
            addCommand(italicCommand);
            addCommand(underlineCommand);
            addCommand(strikeCommand);
            addCommand(quoteCommand);
            addCommand(spoilerCommand);
            addCommand(checkCommand);
        }
        setCommandListener(this);
    }

    /**
     * Commands are matched by identity against this box's own Command objects.
     */
    public void commandAction(Command command, Displayable screen) {
        if (command == doneCommand) {
            // The listener gets the text before the previous screen is shown again.
            onDone.onText(getString());
            host.setScreen(previous);
        } else if (command == cancelCommand) {
            host.setScreen(previous);
        } else if (command == boldCommand) {
            // Text and caret are read from this box at the moment the command fires; the quote
            // command uses TextWrap.quote and takes no marker.
            reopenWith(unnamed.TextWrap.wrap(getString(), getCaretPosition(), "**"));
        } else if (command == italicCommand) {
            reopenWith(unnamed.TextWrap.wrap(getString(), getCaretPosition(), "*"));
        } else if (command == underlineCommand) {
            reopenWith(unnamed.TextWrap.wrap(getString(), getCaretPosition(), "__"));
        } else if (command == strikeCommand) {
            reopenWith(unnamed.TextWrap.wrap(getString(), getCaretPosition(), "~~"));
        } else if (command == quoteCommand) {
            reopenWith(unnamed.TextWrap.quote(getString(), getCaretPosition()));
        } else if (command == spoilerCommand) {
            reopenWith(unnamed.TextWrap.wrap(getString(), getCaretPosition(), "%%"));
        } else if (command == checkCommand) {
            // Diagnostic view; Alert.FOREVER keeps it up until dismissed, and setCurrent(alert,
            // this) then returns to this same box, text unchanged.
            Alert alert = new Alert("Редактор",
                    "caret=" + getCaretPosition() + "\nlen=" + getString().length(),
                    null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            host.getDisplay().setCurrent(alert, this);
        }
    }

    private void reopenWith(String text) {
        // The check is strict, so a result exactly maxSize long, e.g. 100 of 100, still opens a
        // new box.
        if (text.length() > maxSize) {
            return;
        }
        // The new box replaces this one as the screen; this instance is not shown again.
        host.setScreen(new FormattingTextBox(host, previous, title,
                text, maxSize, onDone, formatting));
    }
}
