package ej;

import ej.diag.PhoneLog;
import ej.net.NetWarmer;

import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. Creates and starts the {@link App} on first start and
 * resumes it afterwards; on pause it halts background networking, flushes the
 * diagnostic log and saves settings.
 */
public class EjMidlet extends MIDlet {
    /**
     * Created once on first start; later startApp calls after a pause resume this same instance.
     */
    private App app;

    protected void startApp() {
        if (app == null) {
            app = new App(this);
            app.start();
        } else {
            app.resume();
        }
    }

    protected void pauseApp() {
        // Background networking stops before the log flush and settings save.
        NetWarmer.setPaused(true);
        PhoneLog.flush();
        if (app != null) {
            app.saveSettings();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (app != null) {
            app.destroy();
            // Cleared so destroy runs at most once, from either the platform or exit().
            app = null;
        }
    }

    /** Destroys the app and tells the platform the MIDlet has ended. */
    public void exit() {
        // The platform does not call destroyApp after notifyDestroyed, so exit runs it first.
        destroyApp(true);
        notifyDestroyed();
    }
}
