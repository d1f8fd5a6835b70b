/*
 * Success callback for sending logs. It refreshes the owning settings form's journal info, then
 * shows the payload over that form, cast to a String message.
 */
package unnamed;

class LogWriteCallback implements SuccessCallback {

    private final SendLogsTask task;

    LogWriteCallback(SendLogsTask task) {
        this.task = task;
    }

    public void onSuccess(Object payload) {
        SettingsForm.refreshJournalInfo(SendLogsTask.getOwner(task));
        SettingsForm.getApp(SendLogsTask.getOwner(task)).showInfo(
                "Журнал",
                (String) payload,
                SendLogsTask.getOwner(task));
    }
}
