/*
 * Success callback: refreshes the form status, then shows the returned string in a dialog that
 * returns to the form.
 */
package unnamed;

class ProxyCheckHandler implements SuccessCallback {
    private final SettingsForm owner;

    ProxyCheckHandler(SettingsForm owner) {
        this.owner = owner;
    }

    public void onResult(Object result) {
        SettingsForm.refreshStatus(owner);
        SettingsForm.getApp(owner).showInfo("Проверка прокси", (String) result, owner);
    }
}
