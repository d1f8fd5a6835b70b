package ej.util;

/** Failure callback. */
public interface TaskFail {
    /**
     * Receives the exception that ended the background work.
     */
    void failed(Exception error);
}
