/*
 * Listener on a SettingsForm: the matching command clears the app's cookie jar, returns to the
 * form and refreshes its status, while any other command only returns to the form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class CommandHandler implements CommandListener {
	private final Command command;
	private final SettingsForm owner;

	CommandHandler(SettingsForm owner, Command command) {
		this.owner = owner;
		this.command = command;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == this.command) {
			SettingsForm.getApp(owner).getCookieJar().clear();
			SettingsForm.getApp(owner).setScreen(owner);
			SettingsForm.refreshStatus(owner);
		} else {
			SettingsForm.getApp(owner).setScreen(owner);
		}
	}
}
