// Stand-in for the host platform's ReplicaLoadEvent: one sync of a record type (its id is the sync id).
package com.torneno.record.replicaloadevent;

import com.torneno.record.recordindexevent.RecordIndexEvent;

public class ReplicaLoadEvent {
    private final Long id;
    private final String recordTypeUuid;
    private final Long totalSyncedRows;
    private volatile RecordIndexEvent recordIndexEvent;

    public ReplicaLoadEvent(Long id, String recordTypeUuid, Long totalSyncedRows) {
        this.id = id;
        this.recordTypeUuid = recordTypeUuid;
        this.totalSyncedRows = totalSyncedRows;
    }

    public Long getId() {
        return id;
    }

    public String getRecordTypeUuid() {
        return recordTypeUuid;
    }

    public Long getTotalSyncedRows() {
        return totalSyncedRows;
    }

    public RecordIndexEvent getRecordIndexEvent() {
        return recordIndexEvent;
    }

    public void setRecordIndexEvent(RecordIndexEvent recordIndexEvent) {
        this.recordIndexEvent = recordIndexEvent;
    }
}
