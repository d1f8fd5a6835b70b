/*
 * Error listener for the final save step: shows the described error under "Не сохранено" and
 * returns to the stored screen.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

final class SaveFailHandler implements ErrorListener {
    private final MainApp app;
    private final Displayable screen;

    SaveFailHandler(MainApp app, Displayable screen) {
        this.app = app;
        this.screen = screen;
    }

    public void onError(Exception error) {
        app.showError("Не сохранено", app.describeError(error), screen);
    }
}
