/*
 * Decoded proxy reply: status, cookies, error, payload and the proxy that produced it.
 */
package ej.net;

final class ProxyResponse {
    ProxyConfig config;
    int index;
    int status;
    String setCookies;
    String error;
    byte[] payload;

    ProxyResponse() {
    }
}
