/*
 * Public-field holder with no logic; every numeric field reads zero and each string null until
 * set.
 */
package ej.model;

public final class ImageMeta {
    public String tim;
    public String filename;
    public String ext;        // ".jpg"
    public int w;
    public int h;
    public int tnW;
    public int tnH;
    public int fsize;
    public int kind;
}
