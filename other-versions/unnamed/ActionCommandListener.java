/*
 * Listener for a SettingsForm that brings the form back on any command, and runs the stored action
 * only when the fired command is the one it was built with.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class ActionCommandListener implements CommandListener {
    private final Command command;
    private final Runnable action;
    private final SettingsForm owner;

    ActionCommandListener(SettingsForm owner, Command command, Runnable action) {
        this.owner = owner;
        this.command = command;
        this.action = action;
    }

    public void commandAction(Command c, Displayable d) {
        // The form is shown before the action runs, so an action that sets its own screen still
        // ends up on top.
        SettingsForm.getApp(owner).setScreen(owner);
        if (c == this.command) {
            this.action.run();
        }
    }
}
