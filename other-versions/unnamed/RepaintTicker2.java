package unnamed;

// Перерисовывает оверлей раз в 350 мс, пока идёт загрузка.
// Работает, пока канвас запущен.
final class RepaintTicker2 implements Runnable {
    private final VideoCanvas parent;

    RepaintTicker2(VideoCanvas parent) {
        this.parent = parent;
    }

    public void run() {
        // Exits once Back clears started. It repaints only while downloading, so idle playback
        // causes no redraws.
        while (VideoCanvas.isStarted(parent)) {
            if (VideoCanvas.isBusy(parent)) {
                parent.repaint();
            }
            try {
                Thread.sleep(350);
            } catch (InterruptedException ignore) {
                return;
            }
        }
    }
}
