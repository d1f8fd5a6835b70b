/*
 * Plain holder; size reads zero and url and mime null unless a caller assigns them.
 */
package ej.model;

public final class MediaTicket {
    public String url;
    public int size;
    public String mime;
}
