/*
 * Deletes the local diagnostic logs, refreshes the settings form's journal info to match, then
 * shows a confirmation over the form.
 */
package unnamed;

class ClearLocalLogsTask implements Runnable {

    private final SettingsForm form;

    ClearLocalLogsTask(SettingsForm form) {
        this.form = form;
    }

    public void run() {
        DiagLog.clear();
        SettingsForm.refreshJournalInfo(form);
        SettingsForm.getApp(form).showInfo(
                "Журнал", "Локальные логи удалены.", form);
    }
}
