/*
 * Holds one upload to a presigned URL: the index event id, document and metadata file paths, the
 * URL, the request headers and a hash. Every field is final except the retry counter, which starts
 * at zero and is changed only through increment and decrement. The headers map is kept as the
 * reference that was passed in.
 */
package com.torneno.semanticsearch.models;

import com.torneno.documentChat.models.knowledgeBase.PresignedUrl;

import java.util.Map;

public class PresignedRecordUploadRequest {
    private final Long indexEventId;
    private final String documentPath;
    private final String metadataFilePath;
    private final PresignedUrl presignedUrl;
    private final Map<String, String> headers;
    private final String hash;
    /**
     * The only mutable state; there is no bound on it, so repeated decrements can go below zero.
     */
    private int retries;

    public PresignedRecordUploadRequest(Long indexEventId,
                                        String documentPath,
                                        String metadataFilePath,
                                        PresignedUrl presignedUrl,
                                        Map<String, String> headers,
                                        String hash) {
        this.indexEventId = indexEventId;
        this.documentPath = documentPath;
        this.metadataFilePath = metadataFilePath;
        this.presignedUrl = presignedUrl;
        this.headers = headers;
        this.hash = hash;
        retries = 0;
    }

    public Long getIndexEventId() {
        return indexEventId;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public String getMetadataFilePath() {
        return metadataFilePath;
    }

    public PresignedUrl getPresignedUrl() {
        return presignedUrl;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getHash() {
        return hash;
    }

    public int getRetries() {
        return retries;
    }

    /**
     * Callers track attempts through these two methods; nothing here caps the count.
     */
    public void incrementRetries() {
        retries++;
    }

    public void decrementRetries() {
        retries--;
    }
}
