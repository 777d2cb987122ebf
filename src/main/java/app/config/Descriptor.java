/*
 * Immutable record of nine values: name, path, key, label, category, author, version, license and
 * size. The constructor copies each argument into a public final field without checking it, so
 * null strings and any int size are kept as given.
 */
package app.config;

import category.Category;

public final class Descriptor {

    public final String name;

    public final String path;

    public final String key;

    public final String label;

    public final Category category;

    public final String author;

    public final String version;

    public final String license;
    public final int size;

    public Descriptor(String name, String path, String key, String label, Category category, String author, String version, String license, int size) {
        this.name = name;
        this.path = path;
        this.key = key;
        this.label = label;
        this.category = category;
        this.author = author;
        this.version = version;
        this.license = license;
        this.size = size;
    }
}
