/*
 * Runs a loader's load call and hands its outcome to the UI thread. A normal Exception from load
 * is kept as the error. An OutOfMemoryError is turned into a ProxyException. Any error is logged,
 * and then an ErrorReporter2 holding this task, the error and the data is queued with
 * callSerially. On success the error is null.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Выполняет задание в фоне и передаёт результат или ошибку в UI-поток.
 */
class BackgroundTask implements Runnable {

    private final Loader task;
    private final boolean[] flags;
    private final String name;
    private final Displayable displayable;
    private final ProgressCanvas successCallback;
    private final ErrorListener resultCallback;
    private final SuccessCallback errorCallback;
    private final MainApp navigator;

    BackgroundTask(final MainApp initViewer, Loader loader, boolean[] taskSemaphore, String taskName,
                   Displayable nextScreen, ProgressCanvas initSuccess, ErrorListener errback, SuccessCallback initErrCallback) {
        navigator = initViewer;
        task = loader;
        flags = taskSemaphore;
        name = taskName;
        displayable = nextScreen;
        successCallback = initSuccess;
        resultCallback = errback;
        errorCallback = initErrCallback;
    }

    /** Получает данные, а затем отдает результат на обработку. */
    public void run() {
        Object result = null;
        Exception exception = null;
        try {
            result = task.load();
        } catch (Exception e) {
            exception = e;
        } catch (OutOfMemoryError e) {
            exception = new ProxyException("Не хватило памяти.",
                    1, false);
        }

        final Object data = result;
        final Exception error = exception;
        // Ошибку задания пишем в диагностический лог.
        if (error != null) DiagLog.logError("task-fail", error);
        // callSerially runs the reporter later on the display's event thread, so the result is
        // handled there and not on this background thread.
        navigator.display.callSerially(new ErrorReporter2(this, error, data));
    }

}
