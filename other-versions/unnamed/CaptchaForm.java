/*
 * Form that collects a captcha answer in two background round trips. requestCaptcha runs
 * CaptchaFetchAction with CaptchaLoadHandler, which stores the loaded captcha, adds its image and
 * shows the form. The Check command runs CaptchaVerifyAction with CaptchaVerifyHandler, which
 * hands the verification result to callback. Those helper classes read the package-visible fields
 * directly, so captcha stays null until the load handler fills it in.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Показывает капчу и собирает ответ с клавиатуры.
 */
public final class CaptchaForm extends Form implements CommandListener {
 MainApp host;
 final Displayable previous;
 final AccessState client;
 final int captchaType;
 final Callback callback;

 final TextField answerField;
 final StringItem statusItem;
 private final Command checkCommand = new Command("Проверить", Command.OK, 1);
 private final Command backCommand = new Command("Назад", Command.BACK, 2);

 /**
  * Stays null until CaptchaLoadHandler stores the loaded item, and submitAnswer refuses to verify
  * before that.
  */
 MediaItem captcha;

 public CaptchaForm(MainApp host, Displayable previous, AccessState client, int captchaType, Callback callback) {
  super("Капча");
  this.host = host;
  this.previous = previous;
  this.client = client;
  this.captchaType = captchaType;
  this.callback = callback;

  // Accepts any characters, up to 64.
  answerField = new TextField("Ответ", "", 64, TextField.ANY);
  // Placeholder text that CaptchaLoadHandler replaces with a prompt or an error once the captcha
  // arrives.
  statusItem = new StringItem("", "Загружаю капчу...");
  append(statusItem);
  append(answerField);
  addCommand(checkCommand);
  addCommand(backCommand);
  setCommandListener(this);
 }

 public void requestCaptcha() {
  host.runWaitingTask("Загрузка капчи",
          new CaptchaFetchAction(this),
          new CaptchaLoadHandler(this));
 }

 public void commandAction(Command command, Displayable displayable) {
  if (command == backCommand) {
   // With no screen to return to, Back calls host.runBackgroundTask instead.
   if (previous != null) {
    host.setScreen(previous);
   } else {
    host.runBackgroundTask();
   }
  } else if (command == checkCommand) {
   submitAnswer();
  }
 }

 private void submitAnswer() {
  if (captcha == null) {
   host.showError("Капча", "Капча ещё не загрузилась.", this);
   return;
  }

  // Trimmed so that an answer made only of spaces is rejected as empty.
  String answer = answerField.getString().trim();
  if (answer.length() == 0) {
   host.showError("Капча", "Введи ответ.", this);
   return;
  }

  host.runWaitingTask("Проверка капчи",
          new CaptchaVerifyAction(this, answer),
          new CaptchaVerifyHandler(this));
 }
}
