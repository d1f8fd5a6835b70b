/*
 * Checked exception carrying a kind code plus either an HTTP status or a protocol status from the
 * proxy; fields the chosen constructor does not set hold httpStatus 0 and status -1.
 */
package ej.net;

import ej.protocol.Protocol;

public class ProxyException extends Exception {

    public static final int KIND_CONFIG = 1;
    public static final int KIND_TRANSPORT = 2;
    public static final int KIND_HTTP = 3;
    public static final int KIND_PROTOCOL = 4;

    public final int kind;
    public final int httpStatus;
    public final int status;
    public final boolean retryable;

    public ProxyException(String message, int kind, boolean retryable) {
        super(message);
        this.kind = kind;
        this.httpStatus = 0;
        // With status fixed at -1 here, isProtocolStatus can only match a request for -1.
        this.status = -1;
        this.retryable = retryable;
    }

    public ProxyException(String message, int kind, int httpStatus, boolean retryable) {
        super(message);
        this.kind = kind;
        this.httpStatus = httpStatus;
        this.status = -1;
        this.retryable = retryable;
    }

    /** A protocol status from the proxy; only status 6 is worth retrying. */
    public ProxyException(String message, int kind, int status) {
        super(message);
        this.kind = kind;
        this.httpStatus = 0;
        this.status = status;
        // This constructor derives retryable from the status instead of taking it from the caller.
        this.retryable = status == Protocol.ST_NOT_IMPLEMENTED;
    }

    /**
     * Kind and status must both agree, and kind comes from the caller, so an exception built with
     * KIND_HTTP never matches whatever status it holds.
     */
    public boolean isProtocolStatus(int statusToMatch) {
        return kind == KIND_PROTOCOL && status == statusToMatch;
    }

}
