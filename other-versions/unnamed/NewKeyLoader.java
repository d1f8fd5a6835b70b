/*
 * Forces registration of a new key through the configured proxy address and returns the message
 * for KeySavedHandler. On failure the message includes the key's status text and says the old key
 * was kept.
 */
package unnamed;

class NewKeyLoader implements Loader {
    private final NewKeyTask owner;

    NewKeyLoader(NewKeyTask owner) {
        this.owner = owner;
    }

    public Object load() {
        boolean created = NewKeyTask.getKey(owner).forceRegister(SettingsForm.getApp(NewKeyTask.getOwner(owner)).getSettings().proxyAddress);
        return created ? "Новый ключ создан и сохранён на сервере."
                : "Не получилось: " + NewKeyTask.getKey(owner).getStatusText() +
                ". Старый ключ остался.";
    }
}
