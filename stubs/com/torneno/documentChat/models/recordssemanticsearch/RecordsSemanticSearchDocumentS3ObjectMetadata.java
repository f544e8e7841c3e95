// Stand-in for the host platform's metadata of a record document field's copy.
package com.torneno.documentChat.models.recordssemanticsearch;

import com.torneno.documentChat.models.S3ObjectMetadata;

public class RecordsSemanticSearchDocumentS3ObjectMetadata extends S3ObjectMetadata {
    private final String recordFieldUuid;

    public RecordsSemanticSearchDocumentS3ObjectMetadata(String recordTypeUuid, String recordIdentifier,
            String recordFieldUuid) {
        super(recordTypeUuid, recordIdentifier);
        this.recordFieldUuid = recordFieldUuid;
    }

    public String getRecordFieldUuid() {
        return recordFieldUuid;
    }
}
