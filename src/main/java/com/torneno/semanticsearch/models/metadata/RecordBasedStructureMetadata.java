package com.torneno.semanticsearch.models.metadata;

import java.util.List;

/**
 * Holds the list of content fields for a record-based structure; the list is kept as the reference
 * passed in.
 */
public class RecordBasedStructureMetadata {
    private final List<FieldConfiguration> contentFields;

    public RecordBasedStructureMetadata(List<FieldConfiguration> contentFields) {
        this.contentFields = contentFields;
    }

    public List<FieldConfiguration> getContentFields() {
        return contentFields;
    }
}
