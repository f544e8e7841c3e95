package com.torneno.semanticsearch.models.metadata;

/**
 * Metadata attributes for a whole record, identified by record type uuid and record identifier
 * only.
 */
public class RecordsMetadataAttributes implements MetadataAttributes {
    private final String recordTypeUuid;
    private final String recordIdentifier;

    public RecordsMetadataAttributes(String recordTypeUuid, String recordIdentifier) {
        this.recordTypeUuid = recordTypeUuid;
        this.recordIdentifier = recordIdentifier;
    }

    public String getRecordTypeUuid() {
        return recordTypeUuid;
    }

    public String getRecordIdentifier() {
        return recordIdentifier;
    }
}
