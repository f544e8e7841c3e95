// Stand-in for the host platform's SyncEventInfo: what a finished sync reports (no identifiers: the
// whole type).
package com.torneno.record.service.events;

import java.util.Set;

public class SyncEventInfo {
    private final String recordTypeUuid;
    private final Long syncId;
    private final Set<Object> recordIdentifiers;
    private final Integer replicaLoadCauseCode;

    public SyncEventInfo(String recordTypeUuid, Long syncId, Set<Object> recordIdentifiers, Integer replicaLoadCauseCode) {
        this.recordTypeUuid = recordTypeUuid;
        this.syncId = syncId;
        this.recordIdentifiers = recordIdentifiers;
        this.replicaLoadCauseCode = replicaLoadCauseCode;
    }

    public String getRecordTypeUuid() {
        return recordTypeUuid;
    }

    public Long getSyncId() {
        return syncId;
    }

    public Set<Object> getRecordIdentifiers() {
        return recordIdentifiers;
    }

    public Integer getReplicaLoadCauseCode() {
        return replicaLoadCauseCode;
    }
}
