package com.torneno.semanticsearch.models.metadata;

/**
 * Names one field by its name alone; used in lists of fields to include or to use as content.
 */
public class FieldConfiguration {
    private final String fieldName;

    public FieldConfiguration(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
