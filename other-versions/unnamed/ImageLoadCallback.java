/*
 * When an image load succeeds, this decodes the payload into the viewer's image, caches the
 * decoded image under the key, and puts the viewer back on screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

class ImageLoadCallback implements SuccessCallback {
    private final String key;

    private final ListTask viewer;

    ImageLoadCallback(ListTask viewer, String key) {
        this.viewer = viewer;
        this.key = key;
    }

    public void onSuccess(Object payload) {
        viewer.loading = false;
        viewer.placeholder = null;
        // The payload must be a byte array; the cast runs outside the try, so any other type fails
        // here.
        byte[] imageData = (byte[]) payload;
        try {
            viewer.image = Image.createImage(imageData, 0, imageData.length);
            ImageCache.putImage(key, viewer.image);
        } catch (RuntimeException e) {
            viewer.message = "Картинка повреждена или формат не поддерживается.";
        }
        viewer.repaint();

        viewer.app.setScreen(viewer);
    }
}
