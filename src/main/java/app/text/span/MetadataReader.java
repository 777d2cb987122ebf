/*
 * Query-only interface: indexed children, item lists and strings, a name-to-index lookup, flag
 * tests, a count, a base ParcelWriter, and validity and dirty checks.
 */
package app.text.span;

import parcel.ParcelWriter;

import java.util.List;

public interface MetadataReader {
    MetadataReader getChild(int i);

    ParcelWriter getBase();

    List getAnnotations();

    int getCount();

    String getName();

    List getItems(int i);

    String getStringAt(int i);

    boolean isDirty();

    boolean isValid();

    int findIndex(String name);

    boolean hasFlag(int i);
}
