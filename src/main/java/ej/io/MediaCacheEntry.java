package ej.io;

/** Запись индекса кэша медиа (в index.txt по строкам). */
final class MediaCacheEntry {
	String key;     // ключ записи
	String file;    // имя файла в папке cache
	int size;       // размер байт
	/**
	 * Feeds the eviction score in prune; set by get and put.
	 */
	long lastUsed;  // System.currentTimeMillis()
	String type;    // "thumb"/"preview"
}
