/*
 * Plain holder of two strings; both stay null until a caller assigns them.
 */
package ej.model;

public final class PairResult {
    public String cookies;
    public String userAgent;
}
