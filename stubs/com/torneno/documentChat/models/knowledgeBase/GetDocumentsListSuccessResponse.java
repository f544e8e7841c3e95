// Stand-in for the host platform's documents-list page: the object paths and the token of the next
// page (null on the last page).
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;

public class GetDocumentsListSuccessResponse implements KnowledgeBaseFeatureResponse {
    private final String paginationToken;
    private final List<String> documentObjectIds;

    public GetDocumentsListSuccessResponse(String paginationToken, List<String> documentObjectIds) {
        this.paginationToken = paginationToken;
        this.documentObjectIds = documentObjectIds;
    }

    public String getPaginationToken() {
        return paginationToken;
    }

    public List<String> getDocumentObjectIds() {
        return documentObjectIds;
    }
}
