// Stand-in for the host platform's SyncInfo: the knowledge base's status of one index event.
package com.torneno.documentChat.models.knowledgeBase;

public class SyncInfo {
    private final String status;
    private final Long updateTime;
    private final Integer successCount;
    private final Integer failedCount;
    private final Integer inProgressCount;

    public SyncInfo(String status, Long updateTime, Integer successCount, Integer failedCount, Integer inProgressCount) {
        this.status = status;
        this.updateTime = updateTime;
        this.successCount = successCount;
        this.failedCount = failedCount;
        this.inProgressCount = inProgressCount;
    }

    public String getStatus() {
        return status;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public Integer getFailedCount() {
        return failedCount;
    }

    public Integer getInProgressCount() {
        return inProgressCount;
    }
}
