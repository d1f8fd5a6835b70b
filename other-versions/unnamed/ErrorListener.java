package unnamed;

/**
 * Колбэк об ошибке.
 */
public interface ErrorListener {

    /**
     * Receives the failure directly. Nothing is returned to the caller.
     */
    void onError(Exception e);
}
