package unnamed;

/**
 * Callback для проверки отмены задачи.
 */
public interface ProgressListener {
    /** Сообщает текущий прогресс задачи. */
    void setProgress(int current, int total);

    /** Сообщает, нужно ли прервать задачу. */
    boolean isCancelled();
}
