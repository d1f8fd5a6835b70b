/*
 * Makes the proxy registration register again, forcibly, using the config held in the app's
 * settings.
 */
package unnamed;

class CloseTask implements Runnable {

    private final ProxyRegistration registration;

    private final MainApp app;

    CloseTask(MainApp app, ProxyRegistration registration) {
        this.app = app;
        this.registration = registration;
    }

    public void run() {
        registration.forceRegister(
                MainApp.settingsOf(app).config);
    }
}
