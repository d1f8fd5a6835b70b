/*
 * Mutable page holder; threads is a raw Vector created empty per instance, so readers cast each
 * element.
 */
package ej.model;

public final class CatalogPage {
    public java.util.Vector threads = new java.util.Vector();
    public int page;
    public int pages;
}
