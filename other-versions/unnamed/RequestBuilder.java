package unnamed;

/**
 * Holds the data of one request to the proxy.
 */
final class RequestBuilder {

    /**
     * Plain holder with no checks; any field may be null or zero.
     */
    ProxyEndpoint endpoint;
    String name;
    String text;
    byte[] payload;
    int timeoutMs;
    int retries;

}
