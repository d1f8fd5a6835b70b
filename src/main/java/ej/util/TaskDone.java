package ej.util;

/** Success callback. */
public interface TaskDone {
    /**
     * Receives the object returned by TaskBody.run.
     */
    void done(Object result);
}
