/*
 * Declares how an item source becomes a value, how a value binds to a holder, and metadata-reader
 * creation.
 */
package app.callback;

import app.text.span.MetadataReader;

import widget.ItemSource;

import holder.ItemHolder;

public interface ResultMapper {

    Object convert(ItemSource itemSource);

    void bindItem(ItemHolder iViewHolder, Object value);

    MetadataReader createSource();
}
