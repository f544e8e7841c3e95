// Stand-in for the host platform's RecordIndexEvent: one indexing run, its status and counts, and
// the replica load (sync) it belongs to.
package com.torneno.record.recordindexevent;

import com.torneno.record.replicaloadevent.ReplicaLoadEvent;

public class RecordIndexEvent {
    private final Long id;
    private final Long startTimeMs;
    private volatile Long endTimeMs;
    private volatile RecordIndexEventStatus status = RecordIndexEventStatus.RUNNING;
    private volatile Integer successCount;
    private volatile Integer failedCount;
    private volatile Integer inProgressCount;
    private volatile ReplicaLoadEvent replicaLoadEvent;

    public RecordIndexEvent(Long id, Long startTimeMs) {
        this.id = id;
        this.startTimeMs = startTimeMs;
    }

    public Long getId() {
        return id;
    }

    public Long getStartTimeMs() {
        return startTimeMs;
    }

    public Long getEndTimeMs() {
        return endTimeMs;
    }

    public void setEndTimeMs(Long endTimeMs) {
        this.endTimeMs = endTimeMs;
    }

    public RecordIndexEventStatus getStatus() {
        return status;
    }

    public void setStatus(RecordIndexEventStatus status) {
        this.status = status;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Integer successCount) {
        this.successCount = successCount;
    }

    public Integer getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(Integer failedCount) {
        this.failedCount = failedCount;
    }

    public Integer getInProgressCount() {
        return inProgressCount;
    }

    public void setInProgressCount(Integer inProgressCount) {
        this.inProgressCount = inProgressCount;
    }

    public ReplicaLoadEvent getReplicaLoadEvent() {
        return replicaLoadEvent;
    }

    public void setReplicaLoadEvent(ReplicaLoadEvent replicaLoadEvent) {
        this.replicaLoadEvent = replicaLoadEvent;
    }
}
