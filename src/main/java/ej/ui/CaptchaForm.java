/*
 * Fetches a captcha for a board and thread, shows its image above a hint, and sends the typed
 * answer to the proxy. The ticket returned for an accepted answer goes to the listener, and the
 * user returns to the back screen. load must be called to fetch; until it finishes, captcha is
 * null and the Check command only shows an error. A response with an empty id and no image means
 * no captcha is needed, so the listener gets an empty ticket right away.
 */
package ej.ui;

import ej.App;
import ej.model.Board;
import ej.model.Captcha;
import ej.net.ProxyException;
import ej.util.TaskBody;
import ej.util.TaskDone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class CaptchaForm extends Form implements CommandListener {
    private final App app;
    /**
     * The screen to return to; when it is null, Back opens the board list, and the alerts return
     * to whatever is currently shown.
     */
    private final Displayable back;
    private final Board board;
    /**
     * Passed to the proxy in both captchaGet and captchaSolve.
     */
    private final int thread;
    private final CaptchaTicketListener listener;
    private final TextField answer;
    private final StringItem hint;

    private final Command solve = new Command("Проверить", Command.OK, 1);
    private final Command backCommand = new Command("Назад", Command.BACK, 2);

    /**
     * Null until load completes; solveCaptcha checks this before sending.
     */
    private Captcha captcha;

    public CaptchaForm(App app, Displayable back, Board board, int thread,
            CaptchaTicketListener listener) {
        super("Капча");
        this.app = app;
        this.back = back;
        this.board = board;
        this.thread = thread;
        this.listener = listener;

        answer = new TextField("Ответ", "", 64, TextField.ANY);
        // The hint is appended first, so the image later inserted at index 0 ends up above it.
        hint = new StringItem("", "Загружаю капчу...");
        append(hint);
        append(answer);

        addCommand(solve);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void load() {
        app.runTask("Загрузка капчи", new TaskBody() {
            public Object run() throws ProxyException {
                return app.proxy().captchaGet(board.code, thread);
            }
        }, new TaskDone() {
            public void done(Object result) {
                captcha = (Captcha) result;
                // Both conditions must hold: an empty id and a missing or empty image mean no
                // captcha is required.
                if (captcha.id.length() == 0 && (captcha.image == null || captcha.image.length == 0)) {
                    listener.captchaTicket("");
                    app.alertThen("Капча", "Капча не требуется.",
                            back == null ? app.current() : back);
                    return;
                }
                if (captcha.image != null && captcha.image.length > 0) {
                    try {
                        Image img = Image.createImage(captcha.image, 0, captcha.image.length);
                        insert(0, new ImageItem(null, img, ImageItem.LAYOUT_CENTER, "captcha"));
                    } catch (RuntimeException e) {
                        hint.setText("Картинку капчи не удалось открыть.");
                    }
                }
                // Mode 2 only changes the hint; the answer field and the Check command stay
                // available.
                if (captcha.mode == 2) {
                    hint.setText(
                            "Капча-клик пока не поддерживается на телефоне. Попробуй открыть доску с текстовой капчей.");
                } else {
                    hint.setText(captcha.hint != null && captcha.hint.length() != 0
                            ? captcha.hint
                            : "Введите текст с картинки.");
                }
                app.show(CaptchaForm.this);
            }
        });
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            if (back != null) {
                app.show(back);
            } else {
                app.openBoards();
            }
        } else if (c == solve) {
            solveCaptcha();
        }
    }

    private void solveCaptcha() {
        if (captcha == null) {
            app.showError("Капча", "Капча ещё не загрузилась.", this);
            return;
        }
        // The answer is trimmed, and a blank answer is rejected before any network call.
        final String text = answer.getString().trim();
        if (text.length() == 0) {
            app.showError("Капча", "Введи ответ.", this);
            return;
        }
        app.runTask("Проверка капчи", new TaskBody() {
            public Object run() throws ProxyException {
                return app.proxy().captchaSolve(board.code, thread, captcha.id, text);
            }
        }, new TaskDone() {
            public void done(Object result) {
                // The task result is the ticket string; the field is cleared so the same answer is
                // not sent again.
                listener.captchaTicket((String) result);
                answer.setString("");
                app.alertThen("Капча", "Принята, можно отправлять.",
                        back == null ? app.current() : back);
            }
        });
    }
}
