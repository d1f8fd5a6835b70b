/*
 * Starts the new-key flow by running NewKeyLoader behind a waiting screen and handing its result
 * to KeySavedHandler. The static getters let both helpers read this task's form and key.
 */
package unnamed;

class NewKeyTask implements Runnable {
    private final ProxyRegistration key;
    private final SettingsForm owner;

    NewKeyTask(SettingsForm owner, ProxyRegistration key) {
        this.owner = owner;
        this.key = key;
    }

    public void run() {
        SettingsForm.getApp(owner).runWaitingTask("Новый ключ", new NewKeyLoader(this), new KeySavedHandler(this));
    }

    static SettingsForm getOwner(NewKeyTask task) {
        return task.owner;
    }

    static ProxyRegistration getKey(NewKeyTask task) {
        return task.key;
    }
}
