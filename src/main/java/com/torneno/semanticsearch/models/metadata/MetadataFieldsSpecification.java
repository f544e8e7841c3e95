package com.torneno.semanticsearch.models.metadata;

import java.util.List;

/**
 * Wraps the list of fields to include in metadata; the list is stored as passed, not copied, and
 * may be null.
 */
public class MetadataFieldsSpecification {
    private final List<FieldConfiguration> fieldsToInclude;

    public MetadataFieldsSpecification(List<FieldConfiguration> fieldsToInclude) {
        this.fieldsToInclude = fieldsToInclude;
    }

    public List<FieldConfiguration> getFieldsToInclude() {
        return fieldsToInclude;
    }
}
