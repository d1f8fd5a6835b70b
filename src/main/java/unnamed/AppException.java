package unnamed;

// Исключение приложения на базе {@code CacheException}.
public class AppException extends CacheException {

    /**
     * Adds no state and only passes the two CacheException constructors through.
     */
    public AppException() {
        super();
    }

    public AppException(String s) {
        super(s);
    }
}
