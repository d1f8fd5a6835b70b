/*
 * Declares one query that reports whether the implementing work has been cancelled.
 */
package unnamed;

public interface Cancellable {
    public abstract boolean isCancelled();
}
