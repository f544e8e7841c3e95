// Stand-in for the host platform's S3ObjectMetadata: what a knowledge-base object belongs to.
package com.torneno.documentChat.models;

public abstract class S3ObjectMetadata {
    private final String recordTypeUuid;
    private final String recordIdentifier;

    protected S3ObjectMetadata(String recordTypeUuid, String recordIdentifier) {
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
