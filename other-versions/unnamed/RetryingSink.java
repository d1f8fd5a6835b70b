/*
 * Sits between the response parser and a RequestSink. offset counts the folders and bodies
 * delivered and is passed to the delegate as the running index, in place of the caller's value.
 * After resetWindow, a repeated response has its already-delivered leading bodies skipped, based
 * on the header's start. The delegate is opened only once, a false from it latches failed, and
 * close or closeOnce close it at most once.
 */
package unnamed;

import java.util.Vector;

/**
 * Wraps a sink: numbers the items passed on, skips the ones already delivered
 * after a window reset and remembers a failure of the delegate.
 */
final class RetryingSink implements RequestSink {

    private final RequestSink delegate;
    private final boolean windowed;
    private int offset;
    private int window;
    private int skipCount;
    private boolean opened;
    private int limit;
    private boolean lastFlag;
    private boolean failed;
    private boolean finished;
    private boolean vectorsSent;

    RetryingSink(RequestSink delegate, boolean windowed, int offset) {
        this.delegate = delegate;
        this.windowed = windowed;
        this.offset = offset;
    }

    /** Start a new window at the current offset when windowed; returns it. */
    int resetWindow() {
        // When windowed, the window begins at the current offset; otherwise it is 0 and nothing is
        // skipped.
        this.window = windowed ? offset : 0;
        this.skipCount = 0;
        return window;
    }

    int getOffset() {
        return offset;
    }

    boolean isOpened() {
        return opened;
    }

    boolean isFailed() {
        return failed;
    }

    boolean isFinished() {
        return finished;
    }

    boolean isVectorsSent() {
        return vectorsSent;
    }

    /** True once the offset has reached the limit taken from the header. */
    boolean isLimitReached() {
        return opened && offset >= limit;
    }

    boolean acceptCount(int max) {
        if (failed) return false;
        if (!delegate.canAccept(max)) {
            failed = true;
            return false;
        }
        return true;
    }

    /** Close the delegate once, unless it is already closed or failed. */
    void closeOnce() {
        // Unlike close, this does nothing after a failure. It takes its flag from the header's
        // last bit rather than from a caller.
        if (finished || failed) return;
        finished = true;
        delegate.close(lastFlag
                ? RequestSink.FLAG_BEFORE_LAST : RequestSink.FLAG_NONE);
    }

    public boolean open(Header header) {
        if (windowed) {
            // This runs before the opened check, so every repeated response recomputes the skip.
            // For example, with window 30 and header start 25, the first 5 bodies are skipped.
            int start = header.start > 0 ? header.start : 0;
            skipCount = window > start ? window - start : 0;
        }
        if (opened) {
            return !failed;
        }
        opened = true;
        int recordStart = header.start > 0 ? header.start : 0;
        // When windowed, the limit is absolute: start 25 and length 10 give 35. Otherwise it is
        // just the length.
        limit = windowed ? recordStart + header.length : header.length;
        lastFlag = header.last;
        if (!delegate.open(header)) {
            failed = true;
            return false;
        }
        return true;
    }

    public boolean sendHeader(Folder folder, int level) {
        // The caller's level is ignored and offset is passed instead. Headers are never skipped.
        if (!delegate.sendHeader(folder, offset)) {
            failed = true;
            return false;
        }
        ++offset;
        return true;
    }

    public boolean sendBody(BodyData data, int flags) {
        // A skipped body leaves offset unchanged and still reports any earlier failure.
        if (skipCount > 0) {
            --skipCount;
            return !failed;
        }
        if (!delegate.sendBody(data, offset)) {
            failed = true;
            return false;
        }
        ++offset;
        return true;
    }

    public boolean sendVectors(Vector user, Vector callers,
            Vector labels, Vector folders) {
        vectorsSent = true;
        if (!delegate.sendVectors(user, callers, labels, folders)) {
            failed = true;
            return false;
        }
        return true;
    }

    public void close(int flags) {
        if (finished) return;
        finished = true;
        delegate.close(flags);
    }

    /**
     * Passes straight through and, unlike acceptCount, never latches failed.
     */
    public boolean canAccept(int numBytes) {
        return delegate.canAccept(numBytes);
    }
}
