package unnamed;

/**
 * Базовый интерфейс хеш-функции.
 */
public interface Digest {

    /** Имя алгоритма. */
    String getAlgorithmName();

    /** Размер выхода в байтах. */
    int getDigestSize();

    /** Добавляет в хеш 1 байт. */
    void update(byte input);

    /** Добавляет <code>length</code> байт из <code>input</code>, начиная с <code>offset</code>. */
    void update(byte[] input, int offset, int length);

    /**
     * Финализирует хеш и копирует результат в <code>out</code>, начиная
     * с <code>outOff</code>.
     */
    int doFinal(byte[] out, int outOff);

    /** Сбрасывает внутреннее состояние. */
    void reset();
}
