package unnamed;

// Запускается после скачивания в кэш: обслуживает кэш по текущим настройкам.
final class CacheFillTask2 implements Runnable {
    private final VideoCanvas parent;

    CacheFillTask2(VideoCanvas parent) {
        this.parent = parent;
    }

    public void run() {
        // Pruning runs on its own thread, so it never holds up the player.
        MediaCache.prune(VideoCanvas.getNavigator(parent).getSettings());
    }
}
