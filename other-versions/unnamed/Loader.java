package unnamed;

// Интерфейс загрузки данных.
public interface Loader {

    /**
     * Выполняет загрузку данных.
     */
    Object load() throws ProxyException;
}
