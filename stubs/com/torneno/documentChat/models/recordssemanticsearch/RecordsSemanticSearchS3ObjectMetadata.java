// Stand-in for the host platform's metadata of a record's CSV object.
package com.torneno.documentChat.models.recordssemanticsearch;

import com.torneno.documentChat.models.S3ObjectMetadata;

public class RecordsSemanticSearchS3ObjectMetadata extends S3ObjectMetadata {
    public RecordsSemanticSearchS3ObjectMetadata(String recordTypeUuid, String recordIdentifier) {
        super(recordTypeUuid, recordIdentifier);
    }
}
