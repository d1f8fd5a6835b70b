package unnamed;

/**
 * Источник байтов, который может бросить прокси-исключение.
 */
public interface BytesSource {
    /** Возвращает массив байтов. */
    byte[] load() throws ProxyException;
}
