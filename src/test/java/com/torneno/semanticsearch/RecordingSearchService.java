/*
 * Implements RecordsSemanticSearchService for tests: it reports itself enabled and the region
 * supported (with a null region), and index stores each request in slot 0 of a caller-supplied
 * array, returning true.
 */
package com.torneno.semanticsearch;

import com.torneno.semanticsearch.models.RecordsSemanticSearchIndex;

/**
 * Enabled; keeps the last index request in the given slot instead of queueing it.
 */
class RecordingSearchService implements RecordsSemanticSearchService {
    /**
     * One-element array shared with the test. Each index call overwrites slot 0, and the test
     * clears it to check for the absence of a request.
     */
    private final RecordsSemanticSearchIndex[] lastRequest;

    RecordingSearchService(RecordsSemanticSearchIndex[] lastRequest) {
        this.lastRequest = lastRequest;
    }

    @Override
    public boolean isRecordsSemanticSearchEnabled() {
        return true;
    }

    @Override
    public boolean index(RecordsSemanticSearchIndex index) {
        lastRequest[0] = index;
        return true;
    }

    @Override
    public String getKnowledgeBaseRegion() {
        return null;
    }

    @Override
    public boolean isKnowledgeBaseRegionSupported() {
        return true;
    }
}
