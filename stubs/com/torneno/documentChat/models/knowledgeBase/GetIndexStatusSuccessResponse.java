// Stand-in for the host platform's index-status response.
package com.torneno.documentChat.models.knowledgeBase;

public class GetIndexStatusSuccessResponse implements KnowledgeBaseFeatureResponse {
    private final SyncInfo syncInfo;

    public GetIndexStatusSuccessResponse(SyncInfo syncInfo) {
        this.syncInfo = syncInfo;
    }

    public SyncInfo getSyncInfo() {
        return syncInfo;
    }
}
