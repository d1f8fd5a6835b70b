/*
 * Runnable that gives a thread to Log's periodic flush loop until logging is disabled.
 */
package unnamed;

final class FlushTask implements Runnable {
    public void run() { Log.runFlushLoop(); }
}
