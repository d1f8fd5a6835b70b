/*
 * Plain holder; id and filename stay null and size zero until assigned.
 */
package ej.model;

public final class UploadResult {
    public String id;
    public int size;
    public String filename;
}
