// Stand-in for the host platform's PresignedUrl: where an object is to be uploaded, and its path.
package com.torneno.documentChat.models.knowledgeBase;

public class PresignedUrl {
    private final String url;
    private final String s3SubPath;

    public PresignedUrl(String url, String s3SubPath) {
        this.url = url;
        this.s3SubPath = s3SubPath;
    }

    public String getUrl() {
        return url;
    }

    public String getS3SubPath() {
        return s3SubPath;
    }
}
