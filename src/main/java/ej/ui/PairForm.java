/*
 * Pairing screen that gets a PairResult through the app's proxy, either by a numeric code or by a
 * pasted blob, and then applies it. Each command trims its field and rejects an empty value with
 * an error that returns to this form. Otherwise it runs the proxy call as a task through
 * app.runTask, whose done callback passes the result to finish. Back goes to the given screen, or
 * to settings when none was given.
 */
package ej.ui;

import ej.App;
import ej.model.PairResult;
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
 * Pairing screen: fetches cookies through the proxy by a one-time code or
 * from a pasted blob and applies them.
 * </p>
 */
public final class PairForm extends Form implements CommandListener {
	private final App app;
	private final Displayable back;
	private final TextField code;
	private final TextField blob;
	private final StringItem hint;
	private final Command byCode = new Command("Получить по коду", Command.OK, 1);
	private final Command byBlob = new Command("Вставить вручную", Command.SCREEN, 2);
	private final Command backCommand = new Command("Назад", Command.BACK, 3);

	public PairForm(App app, Displayable back) {
		super("Спаривание");
		this.app = app;
		this.back = back;
		code = new TextField("8-значный код", "", 12, TextField.NUMERIC);
		blob = new TextField("Или base64url-блоб", "", 24000, TextField.ANY);
		hint = new StringItem("", "Код одноразовый. Куки едут только в зашифрованном виде.");
		append(code);
		append(blob);
		append(hint);
		addCommand(byCode);
		addCommand(byBlob);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			if (back != null) app.show(back);
			else app.openSettings(null);
		} else if (c == byCode) {
			pairByCode();
		} else if (c == byBlob) {
			pairByBlob();
		}
	}

	private void pairByCode() {
		final String value = code.getString().trim();
		if (value.length() == 0) {
			app.showError("Спаривание", "Введи 8-значный код.", this);
			return;
		}
		// The proxy request runs inside the TaskBody given to runTask, and its ProxyException is
		// left to runTask; only a returned value reaches done, which casts it to PairResult.
		app.runTask("Получаю куки", new TaskBody() {
			public Object run() throws ProxyException {
				return app.proxy().pairGet(value);
			}
		}, new TaskDone() {
			public void done(Object r) {
				finish((PairResult) r);
			}
		});
	}

	private void pairByBlob() {
		final String value = blob.getString().trim();
		if (value.length() == 0) {
			app.showError("Спаривание", "Вставь блоб из provision.html.", this);
			return;
		}
		app.runTask("Расшифровываю блоб", new TaskBody() {
			public Object run() throws ProxyException {
				return app.proxy().pairManual(value);
			}
		}, new TaskDone() {
			public void done(Object r) {
				finish((PairResult) r);
			}
		});
	}

	/**
	 * The result is applied before the hint is updated, so the cookie count shown includes the new
	 * cookies. Both fields are cleared so the same code or blob is not resent. The alert then
	 * returns to back, or to the current screen when back is null.
	 */
	private void finish(PairResult r) {
		app.proxy().applyPair(r);
		code.setString("");
		blob.setString("");
		hint.setText("Куки обновлены: " + app.cookies().size() + ".");
		app.alertThen("Спаривание", "Куки обновлены.", back != null ? back : app.current());
	}
}
