/*
 * Loader that CaptchaForm runs through host.runWaitingTask. It asks the request queue for a
 * captcha using the form's client label and captcha type, and CaptchaLoadHandler is paired with it
 * for the result.
 */
package unnamed;

class CaptchaFetchAction implements Loader {
   private final CaptchaForm form;

   CaptchaFetchAction(CaptchaForm form) {
      this.form = form;
   }

   public Object load() throws ProxyException {
      return form.host.getRequestQueue().fetchCaptcha(form.client.label, form.captchaType);
   }
}
