// Stand-in for the host platform's knowledge-base error response: the error that made a call fail.
package com.torneno.documentChat.models.knowledgeBase;

public class KnowledgeBaseFeatureErrorResponse implements KnowledgeBaseFeatureResponse {
    private final Exception error;

    public KnowledgeBaseFeatureErrorResponse(Exception error) {
        this.error = error;
    }

    public Exception getError() {
        return error;
    }
}
