/*
 * Named byte-file store: read, write and delete by name, list names, query size and modification
 * time.
 */
package unnamed;

/**
 * Абстракция файлового хранилища.
 */
public interface Storage {
    byte[] read(String name);

    void write(String name, byte[] data);

    void delete(String name);

    String[] list();

    long size(String name);

    long lastModified(String name);
}
