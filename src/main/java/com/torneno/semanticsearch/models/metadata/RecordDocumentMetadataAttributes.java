package com.torneno.semanticsearch.models.metadata;

/**
 * Metadata attributes for one field of one record, identified by record type uuid, record
 * identifier and record field uuid. It adds a field uuid to the two values that
 * RecordsMetadataAttributes carries.
 */
public class RecordDocumentMetadataAttributes implements MetadataAttributes {
    private final String recordTypeUuid;
    private final String recordIdentifier;
    private final String recordFieldUuid;

    public RecordDocumentMetadataAttributes(String recordTypeUuid, String recordIdentifier, String recordFieldUuid) {
        this.recordTypeUuid = recordTypeUuid;
        this.recordIdentifier = recordIdentifier;
        this.recordFieldUuid = recordFieldUuid;
    }

    public String getRecordTypeUuid() {
        return recordTypeUuid;
    }

    public String getRecordIdentifier() {
        return recordIdentifier;
    }

    public String getRecordFieldUuid() {
        return recordFieldUuid;
    }
}
