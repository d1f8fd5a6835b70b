/*
 * Implicit list of string choices that reports the selected index to a Listener. Any other
 * command, here only Cancel, returns to the back screen when one is set. Choosing an item does not
 * change screens, so the listener has to do that.
 */
package ej.ui;

import ej.App;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ChoiceMenu extends List implements CommandListener {
    public interface Listener {
        void chosen(int index);
    }

    private final App app;
    private final Displayable back;
    private final Listener listener;

    private final Command cancel = new Command("Отмена", Command.BACK, 1);

    public ChoiceMenu(App app, Displayable back, String title, String[] items,
            Listener listener) {
        super(title, List.IMPLICIT);
        this.app = app;
        this.back = back;
        this.listener = listener;
        for (int i = 0; i < items.length; i++) {
            append(items[i], null);
        }
        addCommand(cancel);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // An implicit list fires SELECT_COMMAND when an item is chosen; an index of -1, as on an
        // empty list, is ignored.
        if (c == List.SELECT_COMMAND) {
            int index = getSelectedIndex();
            if (index >= 0) {
                listener.chosen(index);
            }
        } else if (back != null) {
            app.show(back);
        }
    }
}
