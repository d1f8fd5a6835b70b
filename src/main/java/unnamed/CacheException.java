/*
 * An unchecked exception type, built with or without a detail message.
 */
package unnamed;

public class CacheException extends RuntimeException {
	public CacheException() {
		super();
	}

	public CacheException(String s) {
		super(s);
	}
}
