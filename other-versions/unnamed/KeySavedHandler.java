/*
 * Success callback for NewKeyTask: refreshes the form's key info first, then shows the loader's
 * message string in a dialog that returns to that form.
 */
package unnamed;

class KeySavedHandler implements SuccessCallback {
    private final NewKeyTask owner;

    KeySavedHandler(NewKeyTask owner) {
        this.owner = owner;
    }

    public void onResult(Object result) {
        SettingsForm.refreshKeyInfo(NewKeyTask.getOwner(owner));
        SettingsForm.getApp(NewKeyTask.getOwner(owner)).showInfo("Ключ", (String) result, NewKeyTask.getOwner(owner));
    }
}
