/*
 * Success callback for SaveTask: strips the file scheme from the returned location and shows the
 * rest in a dialog that returns to the stored screen.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

final class SavedHandler implements SuccessCallback {
    private final MainApp app;
    private final Displayable screen;

    SavedHandler(MainApp app, Displayable screen) {
        this.app = app;
        this.screen = screen;
    }

    public void onResult(Object result) {
        String path = FileStorage.stripFileScheme((String) result);
        app.showInfo("Сохранено", path, screen);
    }
}
