/*
 * Runs the MIDlet's application. It builds settings, cookies, nonces and a proxy client, starts
 * up, and routes every screen change through one display. The constructor loads settings (defaults
 * from JAD attributes), cookies and nonce state before creating the ProxyClient that shares them.
 * start runs once: it applies settings to global flags, shows a splash and hands the rest of
 * startup to a background thread. Other methods open forms and canvases, remember the current
 * screen for resume, show alerts, and run slow work on worker threads behind a progress canvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class MainApp {
    private final MIDlet midlet;

    private final Display display;

    private final PrefsStore manager;

    private final CookieJar cookieJar;

    private final NonceGenerator dataStore;

    private final ProxyClient requestQueue;

    /**
     * Handed out once through takePendingItems, which clears it.
     */
    private Vector pendingItems;

    /**
     * Set by the first start call so later calls return at once.
     */
    private boolean started;

    /**
     * The last screen chosen here. resume shows it again, and alerts without a target return to
     * it.
     */
    private Displayable screen;

    private final Settings settings;

    public MainApp(MIDlet midlet) {
        this.midlet = midlet;
        // The device profile is set before anything else, so settings defaults and heap tuning
        // below can use it.
        DeviceProfile.setProfile(getProperty("EJ-Profile"));
        display = Display.getDisplay(midlet);
        manager = new PrefsStore();
        // Stored settings are loaded with createSettings supplying the defaults.
        settings = manager.load(createSettings());
        cookieJar = new CookieJar();
        cookieJar.load();
        dataStore = new NonceGenerator();
        dataStore.load();
        // The proxy client shares the same settings, cookie jar, nonce generator and prefs store,
        // so changes made through it are saved by persistSettings.
        requestQueue = new ProxyClient(settings, cookieJar, dataStore, manager);
    }

    public void start() {
        if (started) return;
        started = true;
        TransferStatus.enabled = settings.sound;
        UiUtils.dark = settings.compact;

        // Runs only while tracking is false, then sets it and saves, so this change happens once
        // per stored settings. A retries value of 1 becomes 4; other values are kept.
        if (!settings.tracking) {
            if (settings.retries == 1) settings.retries = 4;
            settings.tracking = true;
            persistSettings();
        }
        logStatus();
        IdleWatchdog.start(requestQueue);
        DeviceProfile.applyHeapTuning();
        DiagLog.log("app", new StringBuffer().append("proxy1=").append(settings.hasCredentials(0) ? "да" : "нет")
            .append(" proxy2=").append(settings.hasCredentials(1) ? "да" : "нет")
            .append(" cookies=").append(cookieJar.count())
            .append(" lastGood=").append(settings.mode).toString());

        SplashCanvas splash = new SplashCanvas(midlet.getAppProperty("MIDlet-Version"));
        setScreen(splash);
        // Startup continues on its own thread, so start returns while the splash is shown.
        new Thread(new StartupTask(this, splash)).start();
    }

    public void logStatus() {
        DiagLog.setEnabled(settings.debug, describeState());
    }

    private String describeState() {
        Runtime runtime = Runtime.getRuntime();
        long keyDays = -1;
        KeyRecord keyRecord = requestQueue.getProxyPool().loadKey();
        // keyDays is the server time minus the key expiry, divided by 86400, which counts whole
        // days when both are seconds. For example 1,000,000 minus 827,200 gives 172,800, or 2. The
        // value stays -1 when no key is stored.
        if (keyRecord != null) keyDays = (requestQueue.getProxyPool().getServerTime() - keyRecord.expires) / 86400L;
        return new StringBuffer().append("version=").append(getProperty("MIDlet-Version"))
            .append(" profile=").append(DeviceProfile.getProfile())
            .append(" platform=").append(System.getProperty("microedition.platform"))
            .append(" heap=").append(runtime.totalMemory() / 1024L)
            .append("KB free=").append(runtime.freeMemory() / 1024L)
            .append("KB keyDays=").append(keyDays)
            .append(" proxy1=").append(settings.hasCredentials(0) ? "yes" : "no")
            .append(" proxy2=").append(settings.hasCredentials(1) ? "yes" : "no").toString();
    }

    /**
     * Does nothing unless registration is configured and the first proxy has credentials. With a
     * stored key it only starts a background CloseTask when the key has expired, without waiting.
     * With no key it shows a status on the splash, starts a DownloadWatcher and polls every 100 ms
     * for up to 6 seconds. The watcher thread may still be running when this returns.
     */
    private void ensureRegistered(SplashCanvas splash) {
        ProxyRegistration registration = requestQueue.getProxyPool();
        if (!registration.isConfigured() || !settings.hasCredentials(0)) return;
        if (registration.loadKey() != null) {
            if (registration.isKeyExpired(registration.getServerTime())) {
                new Thread(new CloseTask(this, registration)).start();
            }
            return;
        }
        updateScreen(splash, "Регистрация устройства…\n(можно понажимать клавиши)");
        Thread thread = new Thread(new DownloadWatcher(this, registration));
        thread.start();
        long deadline = System.currentTimeMillis() + 6000;
        while (thread.isAlive() && System.currentTimeMillis() < deadline) {
            sleepQuietly(100L);
        }
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Sleeps for whatever part of durationMs has not yet passed since startTime. For example, with
     * 1500 ms asked and 1000 ms elapsed it sleeps 500 ms. If the time has already passed it does
     * not sleep.
     */
    private static void sleepUntil(long startTime, long durationMs) {
        long remaining = durationMs - (System.currentTimeMillis() - startTime);
        if (remaining > 0L) sleepQuietly(remaining);
    }

    private void updateScreen(final SplashCanvas splash, final String status) {
        // callSerially runs the splash update on the UI thread instead of the calling worker
        // thread.
        display.callSerially(new ConnectTask(this, splash, status));
    }

    public void resume() {
        IdleWatchdog.setPaused(false);
        if (screen != null) display.setCurrent(screen);
    }

    /**
     * Settings are saved before the prefs store is closed, and the watchdog stops before that.
     */
    public void stop() {
        IdleWatchdog.stop();
        DiagLog.flush();
        persistSettings();
        manager.close();
    }

    public void exit() {
        stop();
        midlet.notifyDestroyed();
    }

    public Display getDisplay() {
        return display;
    }

    public Settings getSettings() {
        return settings;
    }

    public CookieJar getCookieJar() {
        return cookieJar;
    }

    public ProxyClient getRequestQueue() {
        return requestQueue;
    }

    public void persistSettings() {
        manager.save(settings);
    }

    /**
     * Keep both in step: screen is what resume and alerts return to.
     */
    public void setScreen(Displayable displayable) {
        screen = displayable;
        display.setCurrent(displayable);
    }

    public Displayable getScreen() {
        return screen;
    }

    public void showItems(final Vector items) {
        display.callSerially(new VectorDispatch(this, items));
    }

    public void runBackgroundTask() {
        BoardListCanvas boardList = new BoardListCanvas(this);
        setScreen(boardList);
        boardList.reload();
    }

    /**
     * Returns the vector and clears the field, so a second call returns null.
     */
    public Vector takePendingItems() {
        Vector items = pendingItems;
        pendingItems = null;
        return items;
    }

    public void openEntry(AccessState state, int entryId, Displayable displayable) {
        OpenEntryTask task = new OpenEntryTask(this, state, entryId, displayable);
        setScreen(task);
        task.start();
    }

    public void openPreview(AccessState state, int entryId, Displayable displayable) {
        ThreadCanvas canvas = new ThreadCanvas(this, state, entryId, displayable);
        setScreen(canvas);
        canvas.reload();
    }

    public void sendAndConfirm(AccessState state, int entryId, Displayable displayable,
                               final String message, int flags) {
        ThreadCanvas canvas = new ThreadCanvas(this, state, entryId, displayable, true, flags);
        Alert alert = new Alert("Отправлено", message, null, AlertType.INFO);
        alert.setTimeout(1400);
        // The field is set directly because setCurrent(alert, canvas) shows the alert first and
        // then the canvas.
        screen = canvas;
        display.setCurrent(alert, canvas);
        // DelayedCheck gets the new canvas and runs on its own thread.
        new Thread(new DelayedCheck(this, canvas)).start();
    }

    public void sendSilently(final AccessState state, final int entryId, final Displayable displayable) {
        queueSend(state, entryId, displayable, 0, null);
    }

    public void sendWithFlags(final AccessState state, final int entryId, final Displayable displayable, final int flags) {
        queueSend(state, entryId, displayable, flags, null);
    }

    /**
     * sendSilently and sendWithFlags call this with a null message and flags 0 or the given flags.
     */
    public void queueSend(final AccessState state, final int entryId, final Displayable displayable,
                          final int flags, final String message) {
        setScreen(new ReplyForm(this, state, entryId, displayable, flags, message));
    }

    public void openMainMenu(Displayable displayable) {
        setScreen(new SettingsForm(this, displayable));
    }

    public void openAccount(Displayable displayable) {
        setScreen(new AccountScreen(this, displayable));
    }

    public void openHistory(Displayable displayable) {
        setScreen(new HistoryScreen(this, displayable));
    }

    public void openWithCallback(Displayable displayable, AccessState state, int kind, Callback callback) {
        CaptchaForm captchaForm = new CaptchaForm(this, displayable, state, kind, callback);
        setScreen(captchaForm);
        captchaForm.requestCaptcha();
    }

    public void openList(Displayable displayable, AccessState state, Vector items, int mode) {
        ListTask task = new ListTask(this, displayable, state, items, mode);
        setScreen(task);
        task.start();
    }

    public void prepareMedia(final Displayable displayable, final AccessState state, final FileInfo media, boolean video) {
        final AccessState stateCopy = state;
        final Displayable displayableCopy = displayable;
        // Video uses settings.videoSize and audio uses settings.mp3Quality. The same value goes to
        // both the loader and the result handler.
        final String quality = video ? settings.videoSize : settings.mp3Quality;
        final boolean videoMode = video;
        runWaitingTask(video ? "Готовлю видео" : "Готовлю аудио",
            new FetchCallable(this, stateCopy, media, quality),
            new ResultHandler(this, media, stateCopy, quality, videoMode, displayableCopy));
    }

    public void showInfo(String title, String text, Displayable displayable) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(1400);
        // With no target given, the current screen is used. If that is also null the alert is
        // shown alone.
        Displayable target = displayable == null ? screen : displayable;
        if (target != null) {
            screen = target;
            display.setCurrent(alert, target);
        } else {
            display.setCurrent(alert);
        }
    }

    public void showError(String title, String text, Displayable displayable) {
        Alert alert = new Alert(title, text, null, AlertType.ERROR);
        // A timeout of -2 is Alert.FOREVER, so the error stays until the user dismisses it, unlike
        // the 1400 ms info alert.
        alert.setTimeout(-2);
        Displayable target = displayable == null ? screen : displayable;
        if (target != null) {
            screen = target;
            display.setCurrent(alert, target);
        } else {
            display.setCurrent(alert);
        }
    }

    public void runWaitingTask(String text, Loader loader, SuccessCallback successCallback) {
        runWaitingTaskCallback(text, loader, successCallback, null);
    }

    /**
     * The screen current before the progress canvas is captured so FlagRunnable and BackgroundTask
     * can return to it. The one-element done array is shared between them as a flag. errorListener
     * may be null, as runWaitingTask passes it.
     */
    public void runWaitingTaskCallback(final String text, final Loader loader,
                                       final SuccessCallback successCallback, ErrorListener errorListener) {
        final Displayable current = display.getCurrent();
        final boolean[] done = new boolean[1];
        ProgressCanvas progress = new ProgressCanvas(text, "Подождите...", new FlagRunnable(this, done, current));
        display.setCurrent(progress);
        DiagLog.log("task", text);
        new Thread(new BackgroundTask(this, loader, done, text, current, progress, errorListener, successCallback)).start();
    }

    /**
     * Only a ProxyException with a non-empty message is shown as is. Any other exception gets the
     * fixed generic text.
     */
    public String describeError(Exception e) {
        if (e instanceof ProxyException) {
            String message = e.getMessage();
            if (message != null && message.length() > 0) return message;
        }
        return "Не удалось выполнить операцию.";
    }

    public String getProperty(String name) {
        String value = midlet.getAppProperty(name);
        // A missing attribute becomes "" and values are trimmed, so callers test length rather
        // than null.
        return value == null ? "" : value.trim();
    }

    /**
     * Builds default settings from JAD attributes. An empty RSA exponent gets a fixed default.
     * Low-memory limits are applied before normalize, so normalize sees the limited values.
     */
    private Settings createSettings() {
        Settings created = new Settings();
        created.user = getProperty("EJ-Proxy-1");
        created.userHash = getProperty("EJ-Key-1");
        created.guest = getProperty("EJ-Proxy-2");
        created.guestHash = getProperty("EJ-Key-2");
        created.token = getProperty("EJ-UA");
        created.secret = getProperty("EJ-Board");
        created.license = getProperty("EJ-RSA-N");
        String exponent = getProperty("EJ-RSA-E");
        created.exponent = exponent.length() > 0 ? exponent : "AQAB";
        DeviceProfile.applyLowMemoryLimits(created);
        created.normalize();
        return created;
    }

    /**
     * A negative value gives "неизвестно". Otherwise each known bit adds its label in a fixed
     * order, and bit 32 has no label. For example, flags 9 (bits 1 and 8) gives "доски, постинг",
     * and 0 gives an empty string.
     */
    public static String describePermissions(int flags) {
        if (flags < 0) return "неизвестно";
        StringBuffer buffer = new StringBuffer();
        appendFlag(buffer, flags, 1, "доски");
        appendFlag(buffer, flags, 2, "каталог");
        appendFlag(buffer, flags, 4, "треды");
        appendFlag(buffer, flags, 8, "постинг");
        appendFlag(buffer, flags, 16, "картинки");
        appendFlag(buffer, flags, 64, "пасскод");
        appendFlag(buffer, flags, 128, "спаривание");
        return buffer.toString();
    }

    private static void appendFlag(StringBuffer buffer, int flags, int bit, String label) {
        if ((flags & bit) != 0) {
            // A comma goes in only after the first label, so there is no leading separator.
            if (buffer.length() > 0) buffer.append(", ");
            buffer.append(label);
        }
    }
}
