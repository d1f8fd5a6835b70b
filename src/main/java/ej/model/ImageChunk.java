/*
 * Plain public-field holder with no checks; data and mime stay null until assigned.
 */
package ej.model;

public final class ImageChunk {
    public int offset;
    public int total;
    public byte[] data;
    public String mime;
}
