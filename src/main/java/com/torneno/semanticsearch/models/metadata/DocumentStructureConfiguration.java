/*
 * Defines a document structure configuration: a type string plus a metadata fields specification.
 */
package com.torneno.semanticsearch.models.metadata;

public interface DocumentStructureConfiguration {
    String getType();

    MetadataFieldsSpecification getMetadataFieldsSpecification();
}
