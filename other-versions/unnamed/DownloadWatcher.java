package unnamed;

/**
 * Фоновый поток: до четырёх попыток (через 0, 1, 3 и 10 с) передать
 * ключ в регистрацию. Завершается, как только попытка удалась или
 * состояние регистрации стало 2 или 4.
 */
final class DownloadWatcher implements Runnable {
    private final TransferRegistration tr;
    private final MainApp midlet;

    DownloadWatcher(MainApp midlet, TransferRegistration tr) {
        this.midlet = midlet;
        this.tr = tr;
    }

    public void run() {
        // These are pauses before each attempt, so attempts happen at 0, 1, 4 and 14 seconds.
        final int delays[] = new int[]{0, 1000, 3000, 10000};
        for (int i = 0; i < delays.length; i++) {
            if (delays[i] > 0) MainApp.sleep((long) delays[i]);
            // Settings are read on every attempt, so a key changed meanwhile is used on the next
            // try.
            if (tr.ensureKey(MainApp.settingsOf(midlet).accessKey)) return;
            int s = tr.getState();
            if (s == 2 || s == 4) return;
        }
    }
}
