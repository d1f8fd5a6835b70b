/*
 * Builds the persisted settings, cookie jar, nonce store and proxy client once at construction,
 * then runs a one-time startup in start(). Startup applies a settings migration, arms logging and
 * network warm-up, and then moves to a background thread. That thread initialises the media
 * caches, clears temp files, registers or rotates the device key and preloads cached boards before
 * handing the boards menu to the UI thread. Screens are opened through show(), which records them
 * in current so that resume(), alerts and deferred loads can tell which screen the user is on.
 * Blocking work goes through runTask, which shows a cancellable wait screen, runs the body on a
 * new thread and returns the result or error through callSerially.
 */
package ej;

import ej.diag.PhoneLog;
import ej.io.AttachmentCache;
import ej.io.MediaCache;
import ej.io.MediaFileCache;
import ej.io.Storage;
import ej.model.Board;
import ej.model.ImageMeta;
import ej.model.MediaTicket;
import ej.model.Post;
import ej.model.ThreadCard;
import ej.net.KeyManager;
import ej.net.NetWarmer;
import ej.net.ProxyClient;
import ej.net.ProxyException;
import ej.protocol.Protocol;
import ej.store.BoardsCache;
import ej.store.CookieJar;
import ej.store.DeviceKeys;
import ej.store.NonceStore;
import ej.store.Prefs;
import ej.store.Settings;
import ej.ui.AudioCanvas;
import ej.ui.BoardCanvas;
import ej.ui.CaptchaForm;
import ej.ui.CaptchaTicketListener;
import ej.ui.CatalogCanvas;
import ej.ui.ImageCanvas;
import ej.ui.PairForm;
import ej.ui.PasscodeForm;
import ej.ui.PostForm;
import ej.ui.SettingsForm;
import ej.ui.SiteTheme;
import ej.ui.SplashCanvas;
import ej.ui.ThreadCanvas;
import ej.ui.VideoCanvas;
import ej.ui.WaitScreen;
import ej.util.Progress;
import ej.util.TaskBody;
import ej.util.TaskDone;
import ej.util.TaskFail;
import ej.util.TextUtil;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** Application controller: owns settings and the proxy client, and opens screens. */
public final class App {

    private final MIDlet midlet;
    private final Display display;
    private final Prefs prefs;
    private final Settings settings;
    private final CookieJar cookies;
    private final NonceStore nonces;
    private final ProxyClient proxy;
    /**
     * The screen most recently made current by show() or by an alert's follow-up screen. resume()
     * reinstates it, alerts fall back to it when given no back screen, and deferred loads compare
     * against it to skip work once the user has moved on.
     */
    private Displayable current;
    /** Splash status line is shown at least this long before moving on. */
    private static final long SPLASH_MIN_MS = 350;
    /**
     * Set on the first start() call and never cleared, so the startup sequence and its threads run
     * at most once per App instance.
     */
    private boolean started;
    /**
     * Stays null when the disk cache returned an empty list, so the first menu can treat null as
     * "nothing preloaded".
     */
    private Vector preloadedBoards; // consumed by the first boards screen

    /**
     * Profile.init must run before defaultSettings(), because defaultSettings calls
     * Profile.tuneDefaults. The cookie jar and nonce store are loaded before the ProxyClient is
     * built around them.
     */
    public App(MIDlet midlet) {
        this.midlet = midlet;
        Profile.init(property("EJ-Profile"));
        this.display = Display.getDisplay(midlet);
        this.prefs = new Prefs();
        this.settings = prefs.load(defaultSettings());
        this.cookies = new CookieJar();
        cookies.load();
        this.nonces = new NonceStore();
        nonces.load();
        this.proxy = new ProxyClient(settings, cookies, nonces, prefs);
    }

    public void start() {
        // A duplicate startApp must not reset an in-flight splash.
        if (started) {
            return;
        }
        started = true;
        // Configure performance/diag state from settings before any fetch.
        Progress.enabled = settings.progressEnabled;
        SiteTheme.compact = settings.compactText; // before any screen is built
        // One-time migration: a scroll step of 1 becomes 4.
        if (!settings.scrollMigrated) {
            if (settings.scrollStep == 1) {
                settings.scrollStep = 4;
            }
            settings.scrollMigrated = true;
            saveSettings();
        }
        // Arm the diagnostic logger and warm the network paths.
        applyLogSetting();
        NetWarmer.start(proxy);
        // Per-model cache tuning.
        Profile.tuneCaches();
        PhoneLog.note("app", "proxy1=" + (settings.hasProxy(0) ? "да" : "нет")
                + " proxy2=" + (settings.hasProxy(1) ? "да" : "нет")
                + " cookies=" + cookies.size() + " lastGood=" + settings.lastGood);
        // The version is read raw from the MIDlet, not through property(), so it is not trimmed
        // and may be null.
        final SplashCanvas splash = new SplashCanvas(midlet.getAppProperty("MIDlet-Version"));
        show(splash);

        // Everything below runs off the UI thread. Splash text and screen changes are posted back
        // through callSerially rather than touching the display directly.
        new Thread(new Runnable() {
            public void run() {
                long t0 = System.currentTimeMillis();
                splashStatus(splash, "Читаю настройки…");
                splashStatus(splash, "Готовлю кэш миниатюр…");
                // MediaCache is initialised before applyMediaCacheDefaults, and the remaining
                // caches after it. The save that follows persists whatever the defaults step
                // changed in settings.
                MediaCache.init(settings);
                settings.applyMediaCacheDefaults();
                AttachmentCache.init(settings);
                MediaFileCache.init(settings);
                saveSettings();
                splashStatus(splash, "Чищу временные файлы…");
                Storage.clearTemp();

                // With no proxy configured, startup skips key registration, the board preload, the
                // attachment scan and the passcode login, and opens Settings with no back screen.
                if (!proxy.hasAnyProxy()) {
                    splashStatus(splash, "Прокси не настроен.\nОткрываю настройки…");
                    pauseRemaining(t0, SPLASH_MIN_MS);
                    display.callSerially(new Runnable() {
                        public void run() { openSettings(null); }
                    });
                    return;
                }
                // This call can block the startup thread for up to about 6 seconds while a first
                // registration runs.
                registerKeyOnStart(splash);
                splashStatus(splash, "Загружаю список досок…");
                // Prefetch the boards from the disk cache for the first menu.
                preloadedBoards = BoardsCache.load();
                if (preloadedBoards.size() > 0) {
                    PhoneLog.note("prefetch", "boards-cache=" + preloadedBoards.size());
                } else {
                    preloadedBoards = null;
                }
                // The boards screen is queued only after the minimum splash time has passed,
                // measured from t0 at thread start.
                pauseRemaining(t0, SPLASH_MIN_MS);
                display.callSerially(new Runnable() {
                    public void run() { openBoards(); }
                });
                // The background attachment scan starts after openBoards is queued, so it does not
                // delay the first menu.
                AttachmentCache.startBackgroundScan();
                // Re-apply the saved passcode session if any.
                if (settings.epass.length() > 0) {
                    new Thread(new Runnable() {
                        public void run() {
                            try { proxy.passLogin(settings.epass);
                                PhoneLog.note("epass", "applied"); }
                            catch (Throwable t) { PhoneLog.note("epass", "failed"); }
                        }
                    }).start();
                }
            }
        }).start();
    }

    /** Apply the saved logging flag (re-armable from Settings at runtime). */
    public void applyLogSetting() {
        // The header is rebuilt on every call, so re-enabling logging from Settings records the
        // current heap and key age.
        PhoneLog.setEnabled(settings.logEnabled, logHeader());
    }

    /**
     * Builds a single line describing version, profile, platform, heap in KB, device-key age in
     * days and proxy presence. It is passed to PhoneLog when logging is enabled.
     */
    private String logHeader() {
        Runtime rt = Runtime.getRuntime();
        long keyDays = -1;
        DeviceKeys.Record r = proxy.keys().current();
        if (r != null) {
            // Key age is in whole days. For example, 200000 seconds divided by 86400 gives 2. With
            // no key, keyDays stays at -1.
            keyDays = (proxy.keys().nowSeconds() - r.created) / 86400L;
        }
        return "version=" + property("MIDlet-Version")
                + " profile=" + Profile.name()
                + " platform=" + System.getProperty("microedition.platform")
                + " heap=" + (rt.totalMemory() / 1024) + "KB free="
                + (rt.freeMemory() / 1024) + "KB keyDays=" + keyDays
                + " proxy1=" + (settings.hasProxy(0) ? "yes" : "no")
                + " proxy2=" + (settings.hasProxy(1) ? "yes" : "no");
    }

    /**
     * On startup: if a device key exists, rotate it in the background when
     * due; otherwise register a new one, waiting a bounded time.
     */
    private void registerKeyOnStart(SplashCanvas splash) {
        // Nothing happens when keys are disabled or the first proxy is missing. Both rotation and
        // registration always target proxy1Url, never the second proxy.
        final KeyManager km = proxy.keys();
        if (!km.enabled() || !settings.hasProxy(0)) return;
        if (km.current() != null) {
            // Already keyed; re-register only if rotation is due.
            if (km.needsRotation(km.nowSeconds())) {
                new Thread(new Runnable() {
                    public void run() { km.replace(settings.proxy1Url); }
                }).start();
            }
            return;
        }
        splashStatus(splash, "Регистрация устройства…\n(можно понажимать клавиши)");
        // Register with a few delayed retries on a separate thread.
        Thread reg = new Thread(new Runnable() {
            public void run() {
                // Delays are applied before each attempt. Attempts start at roughly 0 s, 1 s, 4 s
                // and 14 s plus the time of each ensureNow call, so the 6-second wait below
                // usually covers only the first two or three.
                int[] delays = {0, 1000, 3000, 10000};
                for (int i = 0; i < delays.length; i++) {
                    if (delays[i] > 0) sleep(delays[i]);
                    if (km.ensureNow(settings.proxy1Url)) return; // registered
                    int st = km.status();
                    // UNSUPPORTED and REFUSED end the retries.
                    if (st == KeyManager.UNSUPPORTED || st == KeyManager.REFUSED) return;
                }
            }
        });
        reg.start();
        // Wait a bounded time so the splash shows, but never hang the user.
        long deadline = System.currentTimeMillis() + 6000;
        // Polls every 100 ms. If registration succeeds after 700 ms, the splash moves on after
        // about 700–800 ms. If it keeps retrying, the loop gives up at 6000 ms while the thread
        // continues.
        while (reg.isAlive() && System.currentTimeMillis() < deadline) {
            sleep(100);
        }
        // Either way the splash proceeds now; registration may still be running.
    }

    /**
     * Interrupts are swallowed, so a sleep may end early without any signal to the caller.
     */
    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

    /** Sleep only the portion of the minimum splash time still owed. */
    private static void pauseRemaining(long t0, long minMs) {
        // For example, with minMs 350 and 120 ms already elapsed, left is 230 and the thread
        // sleeps 230 ms. If 400 ms have elapsed, left is -50 and there is no sleep.
        long left = minMs - (System.currentTimeMillis() - t0);
        if (left > 0) sleep(left);
    }

    /** Safely update splash status from the background start thread. */
    private void splashStatus(final SplashCanvas splash, final String text) {
        // Each update is queued on the UI thread in call order, so quick successive statuses
        // appear in sequence, possibly too briefly to read.
        display.callSerially(new Runnable() {
            public void run() { splash.setStatus(text); }
        });
    }

    /**
     * Unpauses network warm-up and re-shows the last recorded screen, if any.
     */
    public void resume() {
        NetWarmer.setPaused(false);
        if (current != null) {
            display.setCurrent(current);
        }
    }

    /**
     * prefs is closed last because saveSettings writes through it. The log is flushed before
     * settings are saved, so buffered lines are kept even if saving fails.
     */
    public void destroy() {
        NetWarmer.stop();
        PhoneLog.flush(); // flush buffered log lines
        saveSettings();
        prefs.close();
    }

    public void exit() {
        destroy();
        midlet.notifyDestroyed();
    }

    public Display display() { return display; }

    public Settings settings() { return settings; }

    public CookieJar cookies() { return cookies; }

    public ProxyClient proxy() { return proxy; }

    /**
     * Writes the whole Settings object through prefs. It is called both from the startup thread
     * and from UI code.
     */
    public void saveSettings() {
        prefs.save(settings);
    }

    /**
     * Every screen change that should survive resume() or serve as an alert fallback must go
     * through here so that current stays accurate.
     */
    public void show(Displayable screen) {
        current = screen;
        display.setCurrent(screen);
    }

    public Displayable current() {
        return current;
    }

    /**
     * Apply a fresh board list to the board menu if it is the current
     * screen, without replacing the screen.
     */
    public void boardsUpdated(final Vector boards) {
        display.callSerially(new Runnable() {
            public void run() {
                if (current instanceof BoardCanvas) {
                    ((BoardCanvas) current).applyRefreshed(boards);
                }
            }
        });
    }

    /**
     * The canvas is shown before load() so that it is already current while loading. The same
     * show-then-load order is used by the catalog, thread, captcha and image screens below.
     */
    public void openBoards() {
        BoardCanvas c = new BoardCanvas(this);
        show(c);
        c.load();
    }

    /** Cached boards prefetched at startup, handed to the first menu once. */
    public Vector takePreloadedBoards() {
        Vector v = preloadedBoards;
        preloadedBoards = null;
        return v;
    }

    public void openCatalog(Board board, int sort, Displayable back) {
        CatalogCanvas c = new CatalogCanvas(this, board, sort, back);
        show(c);
        c.load();
    }

    public void openThread(Board board, int threadNo, Displayable back) {
        ThreadCanvas canvas = new ThreadCanvas(this, board, threadNo, back);
        show(canvas);
        canvas.load();
    }

    /**
     * Brief "sent" confirmation over the destination thread, which then
     * loads if it is still the current screen.
     */
    public void openThreadAfterPost(Board board, final int threadNo, Displayable back,
                                    String message, int lastKnownIdx) {
        final ThreadCanvas canvas = new ThreadCanvas(this, board, threadNo, back,
                true, lastKnownIdx);
        Alert a = new Alert("Отправлено", message, null, AlertType.INFO);
        a.setTimeout(1400);
        current = canvas;
        display.setCurrent(a, canvas);
        new Thread(new Runnable() {
            public void run() {
                try { Thread.sleep(1500); } catch (InterruptedException ignored) { }
                display.callSerially(new Runnable() {
                    public void run() {
                        if (current == canvas) {
                            canvas.load();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Overloads chain down to the five-argument form, with replyTo 0 and a null quote as defaults.
     */
    public void openPostForm(Board board, int threadNo, Displayable back) {
        openPostForm(board, threadNo, back, 0);
    }

    /** Open the composer without seed text. */
    public void openPostForm(Board board, int threadNo, Displayable back, int replyTo) {
        openPostForm(board, threadNo, back, replyTo, null);
    }

    /** Open the composer with a reply target and optional seed text. */
    public void openPostForm(Board board, int threadNo, Displayable back,
                             int replyTo, String quoteText) {
        show(new PostForm(this, board, threadNo, back, replyTo, quoteText));
    }

    public void openSettings(Displayable back) {
        show(new SettingsForm(this, back));
    }

    public void openPair(Displayable back) {
        show(new PairForm(this, back));
    }

    public void openPasscode(Displayable back) {
        show(new PasscodeForm(this, back));
    }

    /**
     * The listener is passed straight to the form, which is loaded right after it is shown.
     */
    public void openCaptcha(Displayable back, Board board, int threadNo, CaptchaTicketListener listener) {
        CaptchaForm form = new CaptchaForm(this, back, board, threadNo, listener);
        show(form);
        form.load();
    }

    /** View a single image. */
    public void openImage(Displayable back, Board board, ImageMeta image) {
        // A single image is wrapped into a one-element list at index 0, so the viewer has nothing
        // to step to.
        Vector single = new Vector();
        single.addElement(image);
        openImage(back, board, single, 0);
    }

    /** View images with prev/next navigation across the given list. */
    public void openImage(Displayable back, Board board, Vector images, int index) {
        ImageCanvas c = new ImageCanvas(this, back, board, images, index);
        show(c);
        c.load();
    }

    /** Prepare a media ticket, then open the audio/video player. */
    public void openMedia(final Displayable back, final Board board,
                          final ImageMeta image, final boolean video) {
        // The audio or video preset is chosen once and used both for the proxy request and for the
        // media-cache key, so the two stay consistent.
        final String preset = video ? settings.videoPreset : settings.audioPreset;
        runTask(video ? "Готовлю видео" : "Готовлю аудио",
                new TaskBody() {
                    public Object run() throws ProxyException {
                        return proxy.prepareMedia(board.code, image.tim, image.ext,
                                image.kind, preset);
                    }
                },
                new TaskDone() {
                    public void done(Object result) {
                        MediaTicket ticket = (MediaTicket) result;
                        // The stream URL is the proxy's stream base followed by the ticket's URL.
                        String streamUrl = proxy.streamBase() + ticket.url;
                        // Falls back to the image's tim when the filename is null or empty.
                        String name = (image.filename != null && image.filename.length() != 0)
                                ? image.filename : image.tim;
                        // The URL the media file cache keys this item under.
                        String cacheUrl = MediaFileCache.urlFor(settings, board.code,
                                image.tim, preset, video, ticket.mime);
                        if (video) {
                            VideoCanvas v = new VideoCanvas(App.this, back, streamUrl,
                                    ticket.mime, name, ticket.size, settings.videoMode,
                                    board, image);
                            v.setCacheUrl(cacheUrl);
                            show(v);
                            v.start();
                        } else {
                            AudioCanvas a = new AudioCanvas(App.this, back, streamUrl,
                                    ticket.mime, name, ticket.size, settings.audioMode,
                                    board, image);
                            a.setCacheUrl(cacheUrl);
                            show(a);
                            a.start();
                        }
                    }
                });
    }

    /**
     * Shows a 1.4-second info alert and then goes to back, or to current when back is null. With
     * neither available, only the alert is set and the device chooses what follows.
     */
    public void alertThen(String title, String text, Displayable back) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(1400);
        Displayable d = back != null ? back : current;
        if (d != null) {
            // Recording d as current keeps resume() and later fallbacks pointed at the screen
            // shown after the alert.
            current = d;
            display.setCurrent(alert, d);
        } else {
            display.setCurrent(alert);
        }
    }

    /**
     * The same fallback rules as alertThen, but the error alert stays up until the user dismisses
     * it.
     */
    public void showError(String title, String text, Displayable back) {
        Alert alert = new Alert(title, text, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Displayable d = back != null ? back : current;
        if (d != null) {
            current = d;
            display.setCurrent(alert, d);
        } else {
            display.setCurrent(alert);
        }
    }

    /** Run network/record work off the UI thread, then show the result. */
    public void runTask(String title, TaskBody body, TaskDone done) {
        runTask(title, body, done, null);
    }

    /** As {@link #runTask}, but a failure goes to {@code onFail} instead of a
     *  terminal alert. */
    public void runTask(final String title, final TaskBody body, final TaskDone done,
                        final TaskFail onFail) {
        // The screen showing when the task starts, not the current field, is used as the return
        // target for both cancel and errors.
        final Displayable back = display.getCurrent();
        // A one-element array acts as a mutable flag that the cancel action and the final callback
        // can both reach from their anonymous classes.
        final boolean[] cancelled = new boolean[1];
        final WaitScreen wait = new WaitScreen(title,
                "Подождите...", new Runnable() {
                    public void run() {
                        // The HTTP call may not unblock; just stop waiting and
                        // return to the screen the operation was started from.
                        cancelled[0] = true;
                        if (back != null) {
                            show(back);
                        }
                    }
                });
        display.setCurrent(wait);
        PhoneLog.note("task", title);

        // The body keeps running after a cancel. Its result is only discarded in the callback
        // below.
        new Thread(new Runnable() {
            public void run() {
                Object value = null;
                Exception error = null;
                try {
                    value = body.run();
                } catch (Exception ex) {
                    error = ex;
                } catch (OutOfMemoryError oom) {
                    // Surface an OOM as a normal error instead of silently
                    // killing the thread.
                    error = new ProxyException("Не хватило памяти.", 1, false);
                }
                final Object result = value;
                final Exception failure = error;
                // Failures are logged here on the worker thread even when the task was cancelled.
                if (failure != null) {
                    PhoneLog.error("task-fail", failure);
                }
                display.callSerially(new Runnable() {
                    public void run() {
                        // The op finished after the user cancelled: drop the
                        // result silently instead of popping a stray alert.
                        if (cancelled[0]) {
                            PhoneLog.note("task", "cancelled " + title);
                            // The UI switches back only if the wait screen is still showing, so a
                            // screen the user opened after cancelling is not replaced.
                            if (back != null && display.getCurrent() == wait) {
                                show(back);
                            }
                            return;
                        }
                        // Failures go to onFail when one is given. Otherwise the user sees a
                        // terminal error alert that returns to the starting screen.
                        if (failure != null) {
                            if (onFail != null) {
                                onFail.failed(failure);
                            } else {
                                showError("Ошибка", friendly(failure), back);
                            }
                        } else {
                            done.done(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Only a ProxyException with a non-empty message is shown to the user as is. Every other
     * exception, and an empty or null message, gets the generic text.
     */
    public String friendly(Exception e) {
        if (e instanceof ProxyException) {
            String msg = e.getMessage();
            if (msg != null && msg.length() > 0) {
                return msg;
            }
        }
        return "Не удалось выполнить операцию.";
    }

    /** Read a JAD property, trimmed (empty string if absent). */
    public String property(String name) {
        String value = midlet.getAppProperty(name);
        return value == null ? "" : value.trim();
    }

    /**
     * Builds the Settings that are passed to prefs.load, taking proxy URLs and keys, paired UA,
     * starting board and RSA values from JAD properties.
     */
    private Settings defaultSettings() {
        Settings s = new Settings();
        s.proxy1Url = property("EJ-Proxy-1");
        s.proxy1Key = property("EJ-Key-1");
        s.proxy2Url = property("EJ-Proxy-2");
        s.proxy2Key = property("EJ-Key-2");
        // Paired user agent from the JAD.
        s.pairedUA = property("EJ-UA");
        s.lastBoard = property("EJ-Board");
        s.rsaN = property("EJ-RSA-N");
        s.rsaE = property("EJ-RSA-E");
        if (s.rsaE.length() == 0) {
            s.rsaE = "AQAB"; // standard RSA public exponent 65537
        }
        // Per-profile default presets.
        Profile.tuneDefaults(s);
        // normalize runs after the profile defaults, so it also applies to values set by
        // tuneDefaults.
        s.normalize();
        return s;
    }

    /**
     * For code "b" and title "Random" this gives "b — Random (" plus modeLabel() plus ")". When
     * the title is null or empty, the dash part is omitted.
     */
    public static String boardLabel(Board board) {
        StringBuffer sb = new StringBuffer();
        sb.append(board.code);
        if (board.title != null && board.title.length() > 0) {
            sb.append(" — ").append(board.title);
        }
        sb.append(" (").append(board.modeLabel()).append(')');
        return sb.toString();
    }

    /**
     * A negative value means the flags are unknown. Zero yields an empty string. Labels always
     * appear in this fixed order regardless of bit positions.
     */
    public static String featureLabel(int flags) {
        if (flags < 0) {
            return "неизвестно";
        }
        StringBuffer sb = new StringBuffer();
        appendFlag(sb, flags, Protocol.F_BOARDS, "доски");
        appendFlag(sb, flags, Protocol.F_CATALOG, "каталог");
        appendFlag(sb, flags, Protocol.F_THREAD, "треды");
        appendFlag(sb, flags, Protocol.F_POST, "постинг");
        appendFlag(sb, flags, Protocol.F_IMG, "картинки");
        appendFlag(sb, flags, Protocol.F_PASSCODE, "пасскод");
        appendFlag(sb, flags, Protocol.F_PAIR, "спаривание");
        return sb.toString();
    }

    /**
     * The separator is added only before the second and later labels. For example, boards and
     * thread flags set gives "доски, треды".
     */
    private static void appendFlag(StringBuffer sb, int flags, int flag, String label) {
        if ((flags & flag) != 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(label);
        }
    }

    /**
     * For post 42 by "anon" with an image and no subject, this gives "#42 anon · " plus the
     * formatted date plus " [img]". A subject is cut to a 40-character preview.
     */
    public static String postLabel(Post post) {
        StringBuffer sb = new StringBuffer();
        sb.append('#').append(post.no);
        if (post.name != null && post.name.length() > 0) {
            sb.append(' ').append(post.name);
        }
        sb.append(" · ").append(TextUtil.date(post.time));
        if (post.subject != null && post.subject.length() > 0) {
            sb.append(" · ").append(TextUtil.preview(post.subject, 40));
        }
        if (post.image != null) {
            sb.append(" [img]");
        }
        return sb.toString();
    }

    /**
     * The marker prefixes come in a fixed order (OP, pinned, closed, sage), followed by a
     * 70-character preview of the text.
     */
    public static String postPreview(Post post) {
        StringBuffer sb = new StringBuffer();
        if (post.isOp()) {
            sb.append("[OP] ");
        }
        if (post.isSticky()) {
            sb.append("[закреп] ");
        }
        if (post.isLocked()) {
            sb.append("[закрыт] ");
        }
        if ((post.flags & Post.FLAG_SAGE) != 0) {
            sb.append("[sage] ");
        }
        sb.append(TextUtil.preview(post.text, 70));
        return sb.toString();
    }

    /**
     * For card 123, pinned, with no subject, 5 replies and 2 images, this gives "#123 [закреп]
     * (ответов 5, img 2)". A subject is shortened to a 45-character preview.
     */
    public static String cardLabel(ThreadCard card) {
        StringBuffer sb = new StringBuffer();
        sb.append('#').append(card.no);
        if (card.isSticky()) {
            sb.append(" [закреп]");
        }
        if (card.isLocked()) {
            sb.append(" [закрыт]");
        }
        if (card.subject != null && card.subject.length() > 0) {
            sb.append(' ').append(TextUtil.preview(card.subject, 45));
        }
        sb.append(" (ответов ").append(card.replies)
                .append(", img ").append(card.images).append(')');
        return sb.toString();
    }
}
