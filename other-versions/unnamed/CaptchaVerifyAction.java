/*
 * Loader that sends the loaded captcha's title together with the typed answer for the form's
 * client label and captcha type. It runs only after submitAnswer has checked that captcha is set.
 */
package unnamed;

class CaptchaVerifyAction implements Loader {
   private final CaptchaForm form;
   private final String answer;

   CaptchaVerifyAction(CaptchaForm form, String answer) {
      this.form = form;
      this.answer = answer;
   }

   public Object load() throws ProxyException {
      return form.host.getRequestQueue().verifyCaptcha(form.client.label, form.captchaType, form.captcha.title, answer);
   }
}
