/*
 * Success handler for the captcha fetch. It either reports that no captcha is needed, or fills the
 * form with the image and a prompt and then shows the form.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

class CaptchaLoadHandler implements SuccessCallback {
   private final CaptchaForm form;

   CaptchaLoadHandler(CaptchaForm form) {
      this.form = form;
   }

   public void onSuccess(Object o) {
      form.captcha = (MediaItem) o;
      // An empty title together with no image data means no captcha is required. The callback gets
      // an empty string, and the info screen returns to previous, or to the current screen if
      // previous is null.
      if (form.captcha.title.length() == 0 && (form.captcha.data == null || form.captcha.data.length == 0)) {
         form.callback.onResult("");
         form.host.showInfo("Капча", "Капча не требуется.", form.previous == null ? form.host.getScreen() : form.previous);
         return;
      }
      if (form.captcha.data != null && form.captcha.data.length > 0) {
         try {
            // A decode failure is caught as a RuntimeException, so the form still opens and shows
            // a text error in place of the image.
            Image image = Image.createImage(form.captcha.data, 0, form.captcha.data.length);
            // Inserted at index 0 so the image appears above the status line and the answer field.
            form.insert(0, new ImageItem(null, image, ImageItem.LAYOUT_CENTER, "captcha"));
         } catch (RuntimeException e) {
            form.statusItem.setText("Картинку капчи не удалось открыть.");
         }
      }
      // An item whose height is 2 gets the unsupported-type message instead of a prompt.
      if (form.captcha.height == 2) {
         form.statusItem.setText("Капча-клик пока не поддерживается на телефоне. Попробуй открыть доску с текстовой капчей.");
      } else {
         // Uses mimeType as the prompt when it is non-empty; otherwise it shows the default
         // instruction.
         form.statusItem.setText(form.captcha.mimeType != null && form.captcha.mimeType.length() != 0 ? form.captcha.mimeType : "Введите текст с картинки.");
      }
      form.host.setScreen(form);
   }
}
