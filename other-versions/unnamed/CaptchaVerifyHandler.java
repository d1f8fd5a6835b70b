/*
 * Success handler for captcha verification. It passes the returned string to the form's callback,
 * clears the answer field and shows a confirmation that returns to previous, or to the current
 * screen if previous is null.
 */
package unnamed;

class CaptchaVerifyHandler implements SuccessCallback {
   private final CaptchaForm form;

   CaptchaVerifyHandler(CaptchaForm form) {
      this.form = form;
   }

   public void onSuccess(Object o) {
      form.callback.onResult((String) o);
      form.answerField.setString("");
      form.host.showInfo("Капча", "Принята, можно отправлять.", form.previous == null ? form.host.getScreen() : form.previous);
   }
}
