/*
 * Passcode login screen whose field is prefilled from the saved settings value. Login sends the
 * trimmed code through the proxy as a runTask task. An applied result stores and saves the code,
 * clears the field and alerts back to the previous screen; otherwise an error is shown over this
 * form. Back returns to the given screen, or to the boards list when none was given.
 */
package ej.ui;

import ej.App;
import ej.model.PassResult;
import ej.net.ProxyException;
import ej.util.TaskBody;
import ej.util.TaskDone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * <p>
 * E-Passcode login: the code is checked through the proxy and, once accepted,
 * kept in the settings.
 * </p>
 */
public final class PasscodeForm extends Form implements CommandListener {
	private final App app;
	private final Displayable back;
	private final TextField code;
	private final StringItem hint;
	private final Command login = new Command("Войти", Command.OK, 1);
	private final Command backCommand = new Command("Назад", Command.BACK, 2);

	public PasscodeForm(App app, Displayable back) {
		super("\u0415-Пропуск");
		this.app = app;
		this.back = back;
		code = new TextField("Код", app.settings().epass, 64, TextField.PASSWORD);
		hint = new StringItem("", "Код сохраняется только в RMS телефона.");
		append(code);
		append(hint);
		addCommand(login);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			if (back != null) app.show(back);
			else app.openBoards();
		} else if (c == login) {
			final String value = code.getString().trim();
			if (value.length() == 0) {
				app.showError("Пасскод", "Введи код.", this);
				return;
			}
			app.runTask("Проверка пасскода", new TaskBody() {
				public Object run() throws ProxyException {
					return app.proxy().passLogin(value);
				}
			}, new TaskDone() {
				public void done(Object r) {
					PassResult res = (PassResult) r;
					// Settings change only when the proxy reports the code as applied, so a
					// rejected code never replaces the stored one.
					if (res.applied) {
						app.settings().epass = value;
						app.saveSettings();
						code.setString("");
						app.alertThen("Пасскод", "Принят. Кука обновлена.",
						              back != null ? back : app.current());
					} else {
						// A null or empty error falls back to a default message. PasscodeForm.this
						// is needed because inside the anonymous TaskDone, plain this would be the
						// callback.
						app.showError("Пасскод", res.error != null && res.error.length() != 0
						              ? res.error : "Код не принят.", PasscodeForm.this);
					}
				}
			});
		}
	}
}
