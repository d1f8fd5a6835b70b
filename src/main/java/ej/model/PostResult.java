/*
 * Plain holder; board stays null and both numbers read zero until assigned.
 */
package ej.model;

public final class PostResult {
    public String board;
    public int thread;
    public int postNo;
}
