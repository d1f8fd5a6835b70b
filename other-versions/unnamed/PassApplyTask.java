/*
 * Runnable that takes the pass from the settings of the StartupTask owner's app and applies it to
 * that app's request queue, logging 'applied' on success or 'failed' on any error.
 */
package unnamed;

class PassApplyTask implements Runnable {
    private final StartupTask owner;

    PassApplyTask(StartupTask owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            MainApp.requestQueueOf(StartupTask.getOwner(owner)).applyPass(MainApp.settingsOf(StartupTask.getOwner(owner)).pass);
            DiagLog.logMessage("epass", "applied");
        } catch (Throwable t) {
            DiagLog.logMessage("epass", "failed");
        }
    }
}
