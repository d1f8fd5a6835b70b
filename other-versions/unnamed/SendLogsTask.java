/*
 * Starts sending logs by running SendFilesTask behind a waiting screen and reporting through
 * LogWriteCallback. Both helpers read the log list and the form through the static getters.
 */
package unnamed;

import java.util.Vector;

class SendLogsTask implements Runnable {
    private final Vector logs;
    private final SettingsForm owner;

    SendLogsTask(SettingsForm owner, Vector logs) {
        this.owner = owner;
        this.logs = logs;
    }

    public void run() {
        SettingsForm.getApp(owner).runWaitingTask("Отправка логов", new SendFilesTask(this), new LogWriteCallback(this));
    }

    static Vector getLogs(SendLogsTask task) {
        return task.logs;
    }

    static SettingsForm getOwner(SendLogsTask task) {
        return task.owner;
    }
}
