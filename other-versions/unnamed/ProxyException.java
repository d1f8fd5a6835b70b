/*
 * Carries a kind code, an optional HTTP status, an optional reason code and a retryable flag. Each
 * constructor fills the fields it does not take with 0 or -1.
 */
package unnamed;

/**
 * Error while talking to the proxy.
 */
public class ProxyException extends Exception {

    public final int kind;
    public final int httpStatus;
    public final int reason;
    public final boolean retryable;

    public ProxyException(String message, int kind, boolean retryable) {
        super(message);
        this.kind = kind;
        this.httpStatus = 0;
        this.reason = -1;
        this.retryable = retryable;
    }

    public ProxyException(String message, int kind, int httpStatus,
            boolean retryable) {
        super(message);
        this.kind = kind;
        this.httpStatus = httpStatus;
        this.reason = -1;
        this.retryable = retryable;
    }

    public ProxyException(String message, int kind, int reason) {
        super(message);
        this.kind = kind;
        this.httpStatus = 0;
        this.reason = reason;
        // The flag is derived here: only reason 6 is retryable.
        this.retryable = reason == 6;
    }

    public boolean matchesReason(int expectedReason) {
        // True only for kind 4 together with the given reason.
        return kind == 4 && reason == expectedReason;
    }
}
