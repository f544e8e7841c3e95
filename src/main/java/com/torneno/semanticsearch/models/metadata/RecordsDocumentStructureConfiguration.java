package com.torneno.semanticsearch.models.metadata;

/**
 * A document structure configuration whose type is always the fixed constant below. It combines
 * the content fields of a record-based structure with the specification of metadata fields to
 * include.
 */
public class RecordsDocumentStructureConfiguration implements DocumentStructureConfiguration {
    /**
     * Fixed for every instance; there is no constructor argument or setter that changes it.
     */
    private final String type = "RECORD_BASED_STRUCTURE_METADATA";
    private final RecordBasedStructureMetadata recordBasedStructureMetadata;
    private final MetadataFieldsSpecification metadataFieldsSpecification;

    public RecordsDocumentStructureConfiguration(
            RecordBasedStructureMetadata recordBasedStructureMetadata,
            MetadataFieldsSpecification metadataFieldsSpecification
    ) {
        this.recordBasedStructureMetadata = recordBasedStructureMetadata;
        this.metadataFieldsSpecification = metadataFieldsSpecification;
    }

    @Override
    public String getType() {
        return type;
    }

    public RecordBasedStructureMetadata getRecordBasedStructureMetadata() {
        return recordBasedStructureMetadata;
    }

    @Override
    public MetadataFieldsSpecification getMetadataFieldsSpecification() {
        return metadataFieldsSpecification;
    }
}
