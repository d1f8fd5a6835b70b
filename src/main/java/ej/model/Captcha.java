/*
 * Plain mutable record with public fields and no checks, so image, hint and mime stay null until
 * assigned.
 */
package ej.model;

public final class Captcha {
    public String id;
    public int mode;
    public int width;
    public int height;
    public int ttl;
    public String hint;
    public byte[] image;
    public String mime;
}
