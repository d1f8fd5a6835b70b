/*
 * Runs the startup sequence, posting a status line to the splash before each stage. Settings are
 * prepared, the caches are set up from them and the settings are saved, and only then are temp
 * files cleaned. Without a configured request queue it hands ClearScreenTask to the display and
 * stops; otherwise it registers, loads cached boards and hands LoadTask to the display.
 */
package unnamed;

import java.util.Vector;

/** Фоновая загрузка при старте: настройки, кэши, очистка временных файлов, список досок. */
class StartupTask implements Runnable {
    private final SplashCanvas splash;
    private final MainApp app;

    StartupTask(MainApp mainApp, SplashCanvas splashCanvas) {
        app = mainApp;
        this.splash = splashCanvas;
    }

    public void run() {
        long t0 = System.currentTimeMillis();
        MainApp.postUpdate(app, splash, "Читаю настройки…");
        MainApp.postUpdate(app, splash, "Готовлю кэш миниатюр…");
        ImageCache2.open(MainApp.settingsOf(app));
        MainApp.settingsOf(app).prepare();
        CacheManager.initFromConfig(MainApp.settingsOf(app));
        MediaCache.init(MainApp.settingsOf(app));
        app.persistSettings();
        MainApp.postUpdate(app, splash, "Чищу временные файлы…");
        FileStorage.cleanTempFiles();
        // Both hand-offs go through callSerially and are each preceded by waitUntil with the start
        // time t0 and 350 ms.
        if (!MainApp.requestQueueOf(app).isConfigured()) {
            MainApp.postUpdate(app, splash, "Прокси не настроен.\nОткрываю настройки…");
            MainApp.waitUntil(t0, 350L);
            MainApp.displayOf(app).callSerially(new ClearScreenTask(this));
            return;
        }
        MainApp.ensureRegisteredOf(app, splash);
        MainApp.postUpdate(app, splash, "Загружаю список досок…");
        MainApp.setPendingOf(app, BoardCache.loadBoards());
        // An empty board list is stored as null rather than as an empty Vector.
        if (MainApp.pendingOf(app).size() > 0) {
            DiagLog.log("prefetch", new StringBuffer().append("boards-cache=").append(MainApp.pendingOf(app).size()).toString());
        } else {
            MainApp.setPendingOf(app, (Vector) null);
        }
        MainApp.waitUntil(t0, 350L);
        MainApp.displayOf(app).callSerially(new LoadTask(this));
        CacheManager.startAttach();
        // A non-empty pass code is applied on a separate thread, after LoadTask has been queued
        // and attach has started.
        if (MainApp.settingsOf(app).passCode.length() > 0) {
            new Thread(new PassApplyTask(this)).start();
        }
    }

    /** Приложение, которому принадлежит задача. */
    static MainApp ownerOf(StartupTask task) {
        return task.app;
    }
}
