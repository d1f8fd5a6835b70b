/*
 * Error listener for the size step of saving: shows the described error under "Сохранить" and
 * returns to the stored screen.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

final class SaveErrorHandler implements ErrorListener {
    private final MainApp app;
    private final Displayable screen;

    SaveErrorHandler(MainApp app, Displayable screen) {
        this.app = app;
        this.screen = screen;
    }

    public void onError(Exception error) {
        app.showError("Сохранить", app.describeError(error), screen);
    }
}
