/*
 * Implicit list of text options: picking one passes its index to the listener, and Cancel returns
 * to the previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Список вариантов: выбранный пункт передаётся слушателю, «Отмена»
 * возвращает на предыдущий экран.
 */
public final class SelectionList extends List implements CommandListener {
 private final MainApp host;
 private final Displayable previous;
 private final ItemListener listener;

 private final Command cancelCommand = new Command("Отмена", Command.BACK, 1);

 public SelectionList(MainApp host, Displayable previous, String title, String[] options, ItemListener listener) {
  super(title, List.IMPLICIT);
  this.host = host;
  this.previous = previous;
  this.listener = listener;
  // Options are appended in array order without images, so each list index matches its array
  // index.
  for (int i = 0; i < options.length; i++) {
   append(options[i], null);
  }
  addCommand(cancelCommand);
  setCommandListener(this);
 }

 public void commandAction(Command command, Displayable displayable) {
  // An IMPLICIT list delivers SELECT_COMMAND when an item is picked.
  if (command == List.SELECT_COMMAND) {
   int index = getSelectedIndex();
   // The index is -1 when the list has no items, so in that case the listener is not called.
   if (index >= 0) {
    listener.onItemSelected(index);
   }
  } else if (previous != null) {
   host.setScreen(previous);
  }
 }
}
