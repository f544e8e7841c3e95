// Stand-in for the host platform's presigned-URLs response.
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;
import java.util.Map;

public class PresignedUrlSuccessResponse implements KnowledgeBaseFeatureResponse {
    private final List<PresignedUrl> presignedUrls;
    private final Map<String, String> headers;

    public PresignedUrlSuccessResponse(List<PresignedUrl> presignedUrls, Map<String, String> headers) {
        this.presignedUrls = presignedUrls;
        this.headers = headers;
    }

    public List<PresignedUrl> getPresignedUrls() {
        return presignedUrls;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
